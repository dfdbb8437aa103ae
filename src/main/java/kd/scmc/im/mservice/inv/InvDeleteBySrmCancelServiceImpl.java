/*
 * Deletes purchase receipt bills and purchase inbound bills linked to given source bill numbers
 * and source-system entry ids. deleteSrmDownInvBill queries the entry rows of both entities that
 * match, and passes each set to checkBill. checkBill deletes a bill only when all of its entries
 * matched and its status is A. Bills that are only partly covered, or in another status, are
 * reported instead. Messages from both entities are concatenated into one result map that holds
 * success and message.
 */
package kd.scmc.im.mservice.inv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scmc.im.mservice.api.inv.InvDeleteBySrmCancelService;

public class InvDeleteBySrmCancelServiceImpl implements InvDeleteBySrmCancelService {

    private static final Log logger = LogFactory.getLog(InvDeleteBySrmCancelServiceImpl.class);


    /**
     * 删除组件下游的采购收货单及采购入库单
     *
     * @param param
     *
     * <h2>param示例数据</h2>
     * <p> 
     * "srcbillnumbers":[1,2,3], // 来源单据编号<br>
     * "srcsysbillentryids":[4,5,6] // 来源系统单据行id
     *
     * </p>
     */
    @Override
    public Map<String, Object> deleteSrmDownInvBill(Map<String,Object> param) {

        List<String> srcBillNumbers = (List<String>) param.get("srcbillnumbers");
        List<String> srcSysBillEntryIds = (List<String>) param.get("srcsysbillentryids");

        Map<String, Object> resultMap = new HashMap<>(8);
        StringBuilder message = new StringBuilder();
        boolean success = true;
        // Both lists must be non-null and non-empty. Otherwise nothing is queried, and the result
        // is success true with an empty message.
        if (Objects.nonNull(srcBillNumbers) && Objects.nonNull(srcSysBillEntryIds)
                && !srcBillNumbers.isEmpty() && !srcSysBillEntryIds.isEmpty()) {

            // Both conditions must hold on the same entry row, so the query returns one row per
            // matching entry. A bill with three matching entries appears three times.
            QFilter dataFilter = new QFilter("billentry.srcbillnumber", "in", srcBillNumbers);
            dataFilter.and(new QFilter("billentry.srcsysbillentryid", "in", srcSysBillEntryIds));

            // Any exception from a query or a delete sets success to false and appends its
            // message. If the receipt step throws, the inbound step is skipped.
            try {

                // 删除采购收货单
                DynamicObjectCollection purRecCollections = QueryServiceHelper.query("im_purreceivebill",
                            "id,billno,billstatus,billentry.srcsysbillentryid", dataFilter.toArray());

                if (Objects.isNull(purRecCollections) || purRecCollections.isEmpty()) {
                    logger.info("并未查询到下游采购收货单，查询条件为 --> 来源单据编号：" + srcBillNumbers
                            + "来源系统单据行id：" + srcSysBillEntryIds);
                } else {
                    // checkBill both checks and deletes. A non-empty return marks the call failed,
                    // but the inbound bills are still processed afterwards.
                    String checkMessage = checkBill("im_purreceivebill", purRecCollections);
                    if (!checkMessage.isEmpty()) {
                        success = false;
                        message.append(checkMessage);
                    }
                }

                // 删除采购入库单
                DynamicObjectCollection purInCollections = QueryServiceHelper.query("im_purinbill",
                        "id,billno,billstatus,billentry.srcsysbillentryid", dataFilter.toArray());

                if (Objects.isNull(purInCollections) || purInCollections.isEmpty()) {
                    logger.info("并未查询到下游采购入库单，查询条件为 --> 来源单据编号：" + srcBillNumbers
                            + "来源系统单据行id：" + srcSysBillEntryIds);
                } else {
                    String checkMessage = checkBill("im_purinbill", purInCollections);
                    if (!checkMessage.isEmpty()) {
                        success = false;
                        message.append(checkMessage);
                    }
                }
            } catch (Exception e) {

                success = false;
                message.append(e.getMessage()).append('\n');
                logger.error("删除单据失败: " + e.getMessage(), e);
            }
        } else {
            logger.info("未传入来源单据编号或来源系统单据行id，查询条件为 --> 来源单据编号：" + srcBillNumbers
                    + "来源系统单据行id：" + srcSysBillEntryIds);
        }
        // success stays true only if both checkBill calls returned empty strings and nothing
        // threw.
        resultMap.put("success", success);
        resultMap.put("message", message.toString());
        return resultMap;
    }

    /**
     * 校验单据以及删除
     */
    private String checkBill(String entityName, DynamicObjectCollection partCollections){

        // The returned text holds the partial and status tips, followed by any delete errors. It
        // is empty when every bill was deleted cleanly.
        StringBuilder checkMessage = new StringBuilder();

        // Matched entry rows are grouped by bill id, and each group's size is the number of that
        // bill's entries that matched the source filter.
        Map<Long, List<DynamicObject>> partBillMap = partCollections.stream()
                .collect(Collectors.groupingBy(item -> item.getLong("id")));

        Set<Long> idSet = partCollections.stream().map(p->p.getLong("id")).collect(Collectors.toSet());

        QFilter filter = new QFilter("id", "in", idSet);

        // The same bills are queried again without the source filter to get all of their entry
        // rows, for comparison with the matched rows.
        DynamicObjectCollection billCollections = QueryServiceHelper.query(entityName,
                                    "id,billentry.srcsysbillentryid", filter.toArray());

        Map<Long, List<DynamicObject>> allBillMap = billCollections.stream()
                .collect(Collectors.groupingBy(item -> item.getLong("id")));

        Set<Long> tempIdSet = new HashSet<>(16);
        List<String> partialBillNo = new ArrayList<>(16);
        List<String> notTempBillMsg = new ArrayList<>(16);

        for (Map.Entry<Long, List<DynamicObject>> longListEntry : partBillMap.entrySet()) {

            Long id = longListEntry.getKey();
            List<DynamicObject> partIdList = longListEntry.getValue();
            List<DynamicObject> allIdList = allBillMap.get(id);
            // billno and billstatus are header fields, so any row of the group carries them; the
            // first row is used.
            DynamicObject bill = partIdList.get(0);
            String billNo = bill.getString("billno");
            String billStatus = bill.getString("billstatus");

            // Example: bill 10 has entries e1, e2 and e3, but only e1 and e2 matched. The sizes
            // are 2 and 3, so the bill is listed as partial and not deleted. A fully matched bill
            // in status A is collected for deletion.
            if (partIdList.size() != allIdList.size()) {
                partialBillNo.add(billNo);
            } else if ("A".equals(billStatus)) {
                tempIdSet.add(id);
            }
            // This check is separate from the partial one, so a partial bill that is not in status
            // A gets both messages. For a status other than B or C, getStatusTips returns an empty
            // string, and that string is still added.
            if (!"A".equals(billStatus)) {
                notTempBillMsg.add(getStatusTips(entityName, billNo, billStatus));
            }
        }

        checkMessage.append(buildTips(entityName, partialBillNo, notTempBillMsg));

        // Only fully matched bills in status A are deleted, all in one delete call with the
        // options from buildOperation.
        if (!tempIdSet.isEmpty()) {
            Long[] ids = tempIdSet.toArray(new Long[0]);
            OperationResult result = OperationServiceHelper.executeOperate("delete", entityName,
                                                                                    ids, buildOperation());
            if (!result.isSuccess()) {
                checkMessage.append(buildErrorMessage(result));
            }
        }

        return checkMessage.toString();
    }

    /**
     * Returns a localized line with the bill number and status. Any entity other than
     * im_purreceivebill is worded as an inbound bill, and statuses other than B or C give an empty
     * string.
     */
    private String getStatusTips(String entityName, String billNo, String billStatus) {

        StringBuilder message = new StringBuilder();

        if ("im_purreceivebill".equals(entityName)) {

            switch (billStatus) {
                case "B":
                    message.append(ResManager.loadKDString("收货单号：{0}；单据状态：已提交",
                            "IM-E-455634", "scmc-im-mservice", billNo));
                    break;
                case "C":
                    message.append(ResManager.loadKDString("收货单号：{0}；单据状态：已审核",
                            "IM-E-536728", "scmc-im-mservice", billNo));
                    break;
                default:
                    break;
            }
        } else {

            switch (billStatus) {
                case "B":
                    message.append(ResManager.loadKDString("入库单号：{0}；单据状态：已提交",
                            "IM-E-381485", "scmc-im-mservice", billNo));
                    break;
                case "C":
                    message.append(ResManager.loadKDString("入库单号：{0}；单据状态：已审核",
                            "IM-E-574311", "scmc-im-mservice", billNo));
                    break;
                default:
                    break;
            }
        }

        return message.toString();
    }

    /**
     * Joins the partial bill numbers and the status tips with full-width commas into at most two
     * localized messages. Each message ends in a newline and is worded for the given entity.
     */
    private String buildTips(String entityName, List<String> partialBillNo, List<String> notTempBillMsg) {

        StringBuilder message = new StringBuilder();

        if (!partialBillNo.isEmpty()) {
            String partialBillNoStr = String.join("，", partialBillNo);

            if ("im_purreceivebill".equals(entityName)) {

                message.append(ResManager.loadKDString("采购收货单存在多发货单合并下推的情况，"
                                + "且未对所有的发货单同时操作，删除失败。（单据编号：{0}）",
                        "IM-E-544243", "scmc-im-mservice", partialBillNoStr)).append('\n');

            } else {

                message.append(ResManager.loadKDString("采购入库单存在多发货单合并下推的情况，"
                                + "且未对所有的发货单同时操作，删除失败。（单据编号：{0}）",
                        "IM-E-321165", "scmc-im-mservice", partialBillNoStr)).append('\n');
            }
        }
        if (!notTempBillMsg.isEmpty()) {

            String notTempBillNoStr = String.join("，", notTempBillMsg);

            if ("im_purreceivebill".equals(entityName)) {

                message.append(ResManager.loadKDString("已生成采购收货单（{0}），不允许撤销发货。"
                                + "如需撤销请联系采购员。",
                        "IM-E-104642", "scmc-im-mservice", notTempBillNoStr)).append('\n');
            } else {
                message.append(ResManager.loadKDString("已生成采购入库单（{0}），不允许撤销发货。"
                                + "如需撤销请联系采购员。",
                        "IM-E-725806", "scmc-im-mservice", notTempBillNoStr)).append('\n');
            }
        }
        return message.toString();
    }

    /**
     * The delete runs with the operation variables "ishasright" and "ignoreValidation" both set to
     * "true".
     */
    private OperateOption buildOperation() {
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", "true");
        operateOption.setVariableValue("ignoreValidation", "true");
        return operateOption;
    }

    /**
     * Puts each error or validation message on its own line. If there are none, it falls back to
     * the result's overall message, so a failed delete still adds text.
     */
    private String buildErrorMessage(OperationResult result) {

        StringBuilder stringBuilder = new StringBuilder();

        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            String message = info.getMessage();
            stringBuilder.append(message);
            stringBuilder.append('\n');
        }

        if (stringBuilder.length() == 0) {
            stringBuilder.append(result.getMessage());
            stringBuilder.append('\n');
        }
        return stringBuilder.toString();
    }
}
