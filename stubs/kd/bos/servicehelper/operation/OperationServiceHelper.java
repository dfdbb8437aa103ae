package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.MemoryStore;

/** Stand-in of the host platform's operations on stored bills: only "delete" is there. */
public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityName, Object[] pks, OperateOption option) {
        OperationResult result = new OperationResult();
        // Any key other than "delete" only sets a message here, while the platform runs whatever
        // operation the key names.
        if (!"delete".equals(operationKey)) {
            result.setMessage("operation " + operationKey + " is not in the stand-in");
            return result;
        }
        for (Object pk : pks) {
            if (!MemoryStore.remove(entityName, pk)) {
                result.addErrorInfo(entityName + " " + pk + " does not exist");
            }
        }
        result.setSuccess(result.getAllErrorOrValidateInfo().isEmpty());
        return result;
    }
}
