/*
 * Forwards a row close or reopen on a requisition bill to the reserve service as an
 * eventual-consistency step. It reads entry ids, row operation, operation key and entity name from
 * the CommonParam, picks the remote method by the row operation, and calls it through
 * DispatchServiceHelper. A failed result becomes a KDBizException; otherwise the result's success
 * flag and message are returned.
 */
package kd.scmc.im.mservice.bill;

import java.util.Set;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 申请单行关闭打开
 * 	调用预留释放接口
 *
 */
@SuppressWarnings("all")
public class BillRowOpReserveReleaseDataService extends EventualConsistencyService {

	private static final Log logger = LogFactory.getLog(BillRowOpReserveReleaseDataService.class);

	@Override
	public DtxResponse execute(Object param, Object lastreturn) throws Exception {
		CommonParam commonParam = (CommonParam) param;
		// 申请单行操作传参处理
		Set<Object> entryIds = (Set<Object>) commonParam.get("entryIds");
		// 行操作类型：ROWCLOSE/ROWUNCLOSE
		String rowOp = (String) commonParam.get("rowOp");
		String opKey = (String) commonParam.get("opKey");
		String entityName = (String) commonParam.get("entityName");
		String methodName = "";
		// The match ignores case, so "ROWCLOSE" and "rowclose" both select the release method.
		if ("rowclose".equalsIgnoreCase(rowOp)) {
			methodName = "doReleaseReserveByEntryIds";
		} else if ("rowunclose".equalsIgnoreCase(rowOp)) {
			methodName = "unDoReleaseReserveByEntryIds";
		}
		logger.info("领料申请单行操作{}，开始调用预留{}接口，参数：{}。", rowOp, methodName, entryIds);
		// The second argument is the literal "rowclose" for both operations; only the method name
		// tells close and reopen apart.
		OperationResult operationResult = (OperationResult) DispatchServiceHelper.invokeBizService("mpscmm",
				"mscommon", "MpsReserveService", methodName,
				new Object[]{entityName, "rowclose", opKey, entryIds});
		// Because a failure throws here, the response below is built only on success, so its
		// "success" entry is always true.
		if(!operationResult.isSuccess()){
			throw new KDBizException(operationResult.getMessage());
		}
		// 组织返回结果
		CommonDtxResponse dtxResponse = new CommonDtxResponse();
		dtxResponse.put("success",operationResult.isSuccess());
		dtxResponse.put("message",operationResult.getMessage());
		return dtxResponse;
	}
}
