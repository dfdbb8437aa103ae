package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.MemoryStore;

/** Stand-in of the host platform's save: stores the objects in the stand-in store. */
public class SaveServiceHelper {

    public static Object[] save(DynamicObject... objs) {
        Object[] pks = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            MemoryStore.put(objs[i]);
            pks[i] = objs[i].getPkValue();
        }
        return pks;
    }

    public static void update(DynamicObject... objs) {
        save(objs);
    }

    public static OperationResult saveOperate(String entityName, DynamicObject[] objs) {
        OperationResult result = new OperationResult();
        save(objs);
        // Always reports success and ignores entityName; the platform's save operation runs its
        // validations and can fail.
        result.setSuccess(true);
        return result;
    }
}
