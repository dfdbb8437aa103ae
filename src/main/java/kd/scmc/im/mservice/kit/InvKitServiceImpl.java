/*
 * Works out the maximum returnable base quantity for kit items on sales outbound entries. The
 * given outbound bill and entry ids are queried to find each entry's source bill entry. That query
 * also sorts source entries into red or blue by business direction and charge-off flag. The source
 * entries are then sent to the sales service for kit expansion. The expansion and the red and blue
 * lists go to the kit helper, and its per-source-entry results are re-keyed by outbound entry id.
 */
package kd.scmc.im.mservice.kit;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.business.helper.KitManagementHelper;
import kd.scmc.im.mservice.api.kit.InvKitService;

public class InvKitServiceImpl implements InvKitService {
	private static final Log log = LogFactory.getLog(InvKitServiceImpl.class);
	
	private final static String BIZDIRECTION_FORWARD = "0";// 正向
	private final static String BIZDIRECTION_INVERSE = "1";// 逆向

	@Override
	public Map<Long, Map<String, Object>> getMaxBaseQty(List<Map<String, Object>> parameters) {
		// 调用销售出库单的展开来获取套件展开数据
		List<Map<String, Object>> mainBillParams = new ArrayList<>(16);// 执行展开服务的参数
		List<Long> salOutBillIds = new ArrayList<>(16);
		List<Long> salOutBillEntryIds = new ArrayList<>(16);
		Map<Long, Long> billEntryIdMap = new HashMap<>(16);// 出库单明细id-->源单id
		for (Map<String, Object> parameter : parameters) {
			Object salOutBillId = parameter.get("salOutBillId");
			Object salOutBillEntryId = parameter.get("salOutBillEntryId");
			// Entries lacking either id are skipped. Ids must already be Long, because the cast
			// throws ClassCastException for an Integer or a String.
			if (salOutBillId == null || salOutBillEntryId == null) {
				continue;
			}
			salOutBillIds.add((Long) salOutBillId);
			salOutBillEntryIds.add((Long) salOutBillEntryId);
		}

		List<Long> bluePids = new ArrayList<>(16);
		List<Long> redPids = new ArrayList<>(16);
		if (!salOutBillIds.isEmpty() && !salOutBillEntryIds.isEmpty()) {
			String selectProperties = "invscheme.bizdirection, ischargeoff, billentry.id, billentry.mainbillentity, billentry.mainbillid, billentry.mainbillentryid";
			// Bill ids and entry ids are filtered as two independent lists, so any listed entry
			// found under any listed bill is returned.
			QFilter filter = new QFilter("id", "in", salOutBillIds).and("billentry.id", "in", salOutBillEntryIds);
			try (DataSet mainDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_saloutbill", selectProperties,
					filter.toArray(), null)) {
				for (Row row : mainDataSet) {
					Map<String, Object> mainParam = new HashMap<>(3);
					String mainBillEntity = row.getString("billentry.mainbillentity");
					Long mainBillId = row.getLong("billentry.mainbillid");
					Long mainBillEntryId = row.getLong("billentry.mainbillentryid");
					Long salOutEntryId = row.getLong("billentry.id");
					mainParam.put("billEntity", mainBillEntity);
					mainParam.put("billId", mainBillId);
					mainParam.put("billEntryId", mainBillEntryId);
					mainBillParams.add(mainParam);
					// Only rows with both ids are mapped. The final re-keying walks this map, so
					// an outbound entry missing here gets no result.
					if (mainBillEntryId != null && salOutEntryId != null) {
						billEntryIdMap.put(salOutEntryId, mainBillEntryId);
					}

					// 根据业务方向和是否冲销，区分添加红蓝pids
					String bizDirection = row.getString("invscheme.bizdirection");
					Boolean isChargeOff = row.getBoolean("ischargeoff");
					// 逆向&未冲销 or 正向&已冲销--->红字
					boolean redBill = (BIZDIRECTION_INVERSE.equalsIgnoreCase(bizDirection) && Boolean.FALSE.equals(isChargeOff))
							|| (BIZDIRECTION_FORWARD.equals(bizDirection) && Boolean.TRUE.equals(isChargeOff));
					// 正向&未冲销 or 逆向&已冲销--->蓝字
					boolean blueBill = (BIZDIRECTION_FORWARD.equalsIgnoreCase(bizDirection) && Boolean.FALSE.equals(isChargeOff))
							|| (BIZDIRECTION_INVERSE.equals(bizDirection) && Boolean.TRUE.equals(isChargeOff));
					// Direction "1" with ischargeoff false, or "0" with true, is red. Direction
					// "0" with false, or "1" with true, is blue. Any other direction, or a null
					// flag, lands in neither list.
					if (redBill) {
						redPids.add(mainBillEntryId);
					} else if (blueBill) {
						bluePids.add(mainBillEntryId);
					}
				}
			}
		}
		// No rows matched the given ids, so the expansion service is not called.
		if (mainBillParams.isEmpty()) {
			return new HashMap<>(1);
		}
		// 执行销售下的套件展开的服务，获取子项基本单位数量信息的map：key:主单明细id(一笔销售单明细对应父项套件的展开信息) value:是/否展开,子数量等信息
		String expandKitStructures = (String) DispatchServiceHelper.invokeBizService("scmc", "sm", "SalService",
				"expandKitStructure", new Object[] { mainBillParams });
		// The service returns JSON text that is parsed into a map. A null or empty result ends the
		// method with an empty map.
		Map<Long, Map<String, Object>> kitResult = JSON.parseObject(expandKitStructures, Map.class);
		if(kitResult == null || kitResult.isEmpty()) {
			return new HashMap<>(1);
		}
		// 执行展开获取展开数据后 ，调用KitManagementHelper.calMaxBaseQty方法获取最大可退数量
		Map<Long, Map<String, Object>> calMaxBaseQtyMap = KitManagementHelper.calMaxBaseQty(kitResult, bluePids, redPids);
		// 以上是按主单明细获取的最大可退基本数量等信息，因为需要和出库单明细进行一一对应，所以map还需要重新整理下
		Map<Long, Map<String, Object>> maxBaseQtyMap = new HashMap<>(16);
		for (Map.Entry<Long, Long> billEntryIdMapEntry : billEntryIdMap.entrySet()) {
			Long salOutBillEntryId = billEntryIdMapEntry.getKey();
			Long mainBillEntryId = billEntryIdMapEntry.getValue();
			Map<String, Object> calEntryMaxBaseQtyMap = calMaxBaseQtyMap.get(mainBillEntryId);
			if (salOutBillEntryId == null || calEntryMaxBaseQtyMap == null) {
				continue;
			}
			// The helper's map is copied before mainBillEntryId is added. This leaves the helper's
			// result unchanged and gives each outbound entry that shares one source entry its own
			// map.
			Map<String, Object> entryMaxBaseQtyMap = new HashMap<>(calEntryMaxBaseQtyMap);
			entryMaxBaseQtyMap.put("mainBillEntryId", mainBillEntryId);
			maxBaseQtyMap.put(salOutBillEntryId, entryMaxBaseQtyMap);
		}

		return maxBaseQtyMap;
	}

}
