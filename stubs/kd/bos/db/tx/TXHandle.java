package kd.bos.db.tx;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MemoryStore;

/** Stand-in of the host platform's transaction: one marked for rollback puts the stand-in store back as it was. */
public class TXHandle implements AutoCloseable {
    private final Map<String, Map<Object, DynamicObject>> before = MemoryStore.snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            MemoryStore.restore(before);
        }
    }
}
