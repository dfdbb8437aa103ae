/*
 * Unaudits and deletes bills in the purchase collaboration module as an eventual-consistency step.
 * It reads a nested "param" map holding ids and an entity name, and narrows the ids to bills that
 * still exist. It then passes the same map to unAuditAndDeleteBill of the scm/pur generic bill
 * service. A result whose success is false raises a KDBizException; every other path returns null.
 */
package kd.scmc.im.mservice.bill;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ScmPurBillUnAduitAndDeleteService extends EventualConsistencyService {

    private static final Log logger = LogFactory.getLog(ScmPurBillUnAduitAndDeleteService.class);

    @Override
    public DtxResponse execute(Object commonParam, Object lastreturn) throws Exception {
        //获取传入参数
        Map<String, Object> param = (Map) ((CommonParam) commonParam).get("param");

        List<Object> ids = (List<Object>) param.get("ids");

        String entityName = (String) param.get("entityName");
        // 查询仍存在的单据
        DynamicObjectCollection queryExistIds
                = QueryServiceHelper.query(entityName, "id", new QFilter("id", "in", ids).toArray());
        // When none of the bills still exist there is nothing to delete, so the remote service is
        // not called.
        if (queryExistIds.isEmpty()){
            return null;
        }

        // Example: ids [1,2,3] with only 1 and 3 found gives existIds [1,3], which replaces "ids"
        // in the map sent to the remote service.
        if (ids.size() != queryExistIds.size()){
            List<Object> existIds = new ArrayList<>(16);
            for (DynamicObject dynamicObject : queryExistIds) {
                existIds.add(dynamicObject.get("id"));
            }
            param.put("ids",existIds);
            logger.info("协同部分单据已删除。剩余单据ids:"+existIds);
        }

        logger.info("开始调用供应商协同提供的删除组件发货单的接口。");

        Map<String, Object> result = (Map<String, Object>)DispatchServiceHelper.invokeBizService("scm","pur",
                "IBillGenericService", "unAuditAndDeleteBill", new Object[] { param });

        logger.info("调用供应商协同提供的删除组件发货单的接口的结果 --> " + result);

        // A null or empty result counts as success.
        if(Objects.nonNull(result) && !result.isEmpty()){

            Boolean success = (Boolean)result.get("success");

            // Boolean.FALSE.equals also treats a missing or null "success" entry as success; only
            // an explicit false fails the step.
            if(Boolean.FALSE.equals(success)) {
                logger.info("调用供应商协同提供的删除组件发货单的接口失败");
                String message = (String)result.get("message");
                throw new KDBizException(message);
            }
        }

        return null;
    }

}
