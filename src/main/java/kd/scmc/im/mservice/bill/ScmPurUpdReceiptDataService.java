/*
 * Writes downstream receipt data back to the purchase collaboration module as an
 * eventual-consistency step. It passes the "param" map from the CommonParam unchanged to
 * updatePurModulereceiptDownStreamData of the scm/pur generic bill service. It throws a
 * KDBizException with the returned message when the result's success is false; otherwise it
 * returns null.
 */
package kd.scmc.im.mservice.bill;

import java.util.Map;
import java.util.Objects;

import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

public class ScmPurUpdReceiptDataService extends EventualConsistencyService {

    private static final Log logger = LogFactory.getLog(ScmPurUpdReceiptDataService.class);

    @Override
    public DtxResponse execute(Object commonParam, Object lastreturn) throws Exception {

        //获取传入参数
        Map<Long, Map<String, Object>> param = (Map) ((CommonParam) commonParam).get("param");

        logger.info("开始调用供应商协同提供的反写数据到组件收货接口");

        Map<String, Object> result = (Map<String, Object>)DispatchServiceHelper.invokeBizService("scm","pur",
                "IBillGenericService", "updatePurModulereceiptDownStreamData", new Object[] { param });

        logger.info("调用供应商协同提供的反写数据到组件收货接口的结果 --> " + result);

        // A null or empty result, or a missing "success" entry, counts as success; only an
        // explicit false throws.
        if(Objects.nonNull(result) && !result.isEmpty()){

            Boolean success = (Boolean)result.get("success");

            if(Boolean.FALSE.equals(success)) {

                String message = (String)result.get("message");

                throw new KDBizException(message);
            }
        }

        return null;
    }

}
