package kd.bos.servicehelper.operation;

import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MemoryStore;

/** Stand-in of the host platform's delete: takes the objects out of the stand-in store. */
public class DeleteServiceHelper {

    public static int delete(MainEntityType type, Object[] pks) {
        int count = 0;
        for (Object pk : pks) {
            count += MemoryStore.remove(type.getName(), pk) ? 1 : 0;
        }
        return count;
    }
}
