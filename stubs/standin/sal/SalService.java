package standin.sal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MemoryStore;

/**
 * Stand-in of the sales module's service (scmc / sm / SalService), working on the stand-in store.
 * A source entry (billentry of the given bill) holds material, baseqty, outbaseqty and
 * returnbaseqty; a kit is a bd_material with iskit and kitentry rows (material, baseqty per kit).
 */
public class SalService {

    /** Each source entry's kit expansion, as JSON text keyed by billEntryId. */
    public String expandKitStructure(List<Map<String, Object>> params) {
        Map<Object, Map<String, Object>> result = new HashMap<>();
        for (Map<String, Object> param : params) {
            DynamicObject bill = MemoryStore.find((String) param.get("billEntity"), param.get("billId"));
            Object entryId = param.get("billEntryId");
            if (bill == null || entryId == null) {
                continue;
            }
            for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
                if (MemoryStore.key(entryId).equals(MemoryStore.key(entry.getPkValue()))) {
                    result.put(entryId, expand(entry));
                }
            }
        }
        return JSON.toJSONString(result);
    }

    private static Map<String, Object> expand(DynamicObject entry) {
        Map<String, Object> expansion = new HashMap<>();
        DynamicObject material = MemoryStore.find("bd_material", entry.getDynamicObject("material").getPkValue());
        boolean isKit = material != null && material.getBoolean("iskit");
        expansion.put("isKit", isKit);
        if (!isKit) {
            return expansion;
        }
        BigDecimal baseQty = entry.getBigDecimal("baseqty");
        expansion.put("baseQty", baseQty);
        expansion.put("outBaseQty", entry.getBigDecimal("outbaseqty"));
        expansion.put("returnBaseQty", entry.getBigDecimal("returnbaseqty"));
        List<Map<String, Object>> children = new ArrayList<>();
        for (DynamicObject kitRow : material.getDynamicObjectCollection("kitentry")) {
            Map<String, Object> child = new HashMap<>();
            child.put("material", kitRow.getDynamicObject("material").getPkValue());
            child.put("baseQty", kitRow.getBigDecimal("baseqty").multiply(baseQty));
            children.add(child);
        }
        expansion.put("children", children);
        return expansion;
    }
}
