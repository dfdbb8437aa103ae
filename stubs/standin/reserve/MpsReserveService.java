package standin.reserve;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MemoryStore;

/**
 * Stand-in of the reservation service (mpscmm / mscommon / MpsReserveService), working on the
 * stand-in store: reserve records are objects of entity msmod_reserverecord (billentity,
 * billentryid, released).
 */
public class MpsReserveService {
    public static final String RECORD = "msmod_reserverecord";

    public OperationResult doReleaseReserveByEntryIds(String entityName, String opType, String opKey, Collection<Object> entryIds) {
        return markReleased(entityName, entryIds, true);
    }

    public OperationResult unDoReleaseReserveByEntryIds(String entityName, String opType, String opKey, Collection<Object> entryIds) {
        return markReleased(entityName, entryIds, false);
    }

    private static OperationResult markReleased(String entityName, Collection<Object> entryIds, boolean released) {
        OperationResult result = new OperationResult();
        List<DynamicObject> records = MemoryStore.select(RECORD,
                new QFilter("billentity", "=", entityName).and("billentryid", "in", entryIds).toArray());
        Set<Object> reserved = new HashSet<>();
        records.forEach(record -> reserved.add(MemoryStore.key(record.get("billentryid"))));
        for (Object entryId : entryIds) {
            if (!reserved.contains(MemoryStore.key(entryId))) {
                result.setMessage("no reserve record for entry " + entryId);
                return result;
            }
        }
        for (DynamicObject record : records) {
            record.set("released", released);
            MemoryStore.put(record);
        }
        result.setSuccess(true);
        return result;
    }
}
