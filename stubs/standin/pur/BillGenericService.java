package standin.pur;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MemoryStore;

/**
 * Stand-in of the purchase module's bill service (scm / pur / IBillGenericService), working on
 * the stand-in store: its receipts are the objects of entity pur_receipt.
 */
public class BillGenericService {
    public static final String RECEIPT = "pur_receipt";

    /** Writes each id's values onto the stored receipt with that id. */
    public Map<String, Object> updatePurModulereceiptDownStreamData(Map<Object, Map<String, Object>> param) {
        List<Object> missing = new ArrayList<>();
        for (Map.Entry<Object, Map<String, Object>> entry : param.entrySet()) {
            DynamicObject receipt = MemoryStore.find(RECEIPT, entry.getKey());
            if (receipt == null) {
                missing.add(entry.getKey());
                continue;
            }
            entry.getValue().forEach(receipt::set);
            MemoryStore.put(receipt);
        }
        return answer(missing);
    }

    /** Deletes the bills of the entity with those ids; the stand-in keeps no audit state to undo first. */
    public Map<String, Object> unAuditAndDeleteBill(Map<String, Object> param) {
        String entityName = (String) param.get("entityName");
        List<Object> missing = new ArrayList<>();
        for (Object id : (List<?>) param.get("ids")) {
            if (!MemoryStore.remove(entityName, id)) {
                missing.add(id);
            }
        }
        return answer(missing);
    }

    private static Map<String, Object> answer(List<Object> missing) {
        Map<String, Object> result = new HashMap<>(2);
        result.put("success", missing.isEmpty());
        result.put("message", missing.isEmpty() ? "" : "bills not found: " + missing);
        return result;
    }
}
