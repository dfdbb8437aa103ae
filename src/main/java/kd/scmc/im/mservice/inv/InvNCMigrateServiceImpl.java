/*
 * Converts a batch of base-unit quantities into each entry's own unit. A first pass gathers every
 * material id and both unit ids, so materials and measure units are each loaded from cache in a
 * single call. A second pass looks up each entry's records and asks the unit helper for the
 * quantity. Results are keyed by the entry id as text, and zero is returned for any entry lacking
 * the data to convert.
 */
package kd.scmc.im.mservice.inv;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.business.helper.BillUnitAndQtytHelper;
import kd.scmc.im.mservice.api.inv.InvNCMigrateService;

public class InvNCMigrateServiceImpl implements InvNCMigrateService {

    @Override
    public Map<String, BigDecimal> batchBaseQtyCalQty(List<Map<String, Object>> paramList) {
        // Null or empty input yields an immutable empty map.
        if (paramList == null || paramList.isEmpty()) {
            return Collections.emptyMap();
        }
        // The sets drop duplicate ids, so entries sharing a material or unit cause only one load
        // each. Ids are parsed from their text form, so a non-numeric id throws
        // NumberFormatException before anything is loaded.
        Set<Long> materialIdSet = new HashSet<>(paramList.size());
        Set<Long> unitIdSet = new HashSet<>(paramList.size());
        for (Map<String, Object> paramMap : paramList) {
            Object materialIdObj = paramMap.get("materialId");
            if (materialIdObj != null) {
                long materialId = Long.parseLong(materialIdObj.toString());
                materialIdSet.add(materialId);
            }
            Object unitIdObj = paramMap.get("unitId");
            if (unitIdObj != null) {
                long unitId = Long.parseLong(unitIdObj.toString());
                unitIdSet.add(unitId);
            }
            // Base unit ids go into the same set as unit ids because both are read from the
            // measure unit table.
            Object baseUnitIdObj = paramMap.get("baseUnitId");
            if (baseUnitIdObj != null) {
                long baseUnitId = Long.parseLong(baseUnitIdObj.toString());
                unitIdSet.add(baseUnitId);
            }

        }
        
        Map<Object, DynamicObject> materialMap = BusinessDataServiceHelper.loadFromCache(materialIdSet.toArray(), "bd_material");
        Map<Object, DynamicObject> unitMap = BusinessDataServiceHelper.loadFromCache(unitIdSet.toArray(), "bd_measureunits");
        
        Map<String, BigDecimal> resultMap = new HashMap<>(paramList.size());
        
        for (Map<String, Object> paramMap : paramList) {
            Object entryIdObj = paramMap.get("entryId");
            if (entryIdObj == null) {
                // key都没有，返回的map不知道对应哪一条明细，所以continue;
                continue;
            }
            // If two entries share an entry id, the later entry overwrites the earlier result.
            String entryId = entryIdObj.toString();
            
            Object baseQtyObj = paramMap.get("baseQty");
            if (baseQtyObj == null) {
                resultMap.put(entryId, BigDecimal.ZERO);
                continue;
            }
            // The quantity is parsed from its text form, so numeric or string values both work. A
            // quantity of 0 or -3 gives zero without calling the helper.
            BigDecimal baseQty = new BigDecimal(baseQtyObj.toString());
            if (baseQty.compareTo(BigDecimal.ZERO) <= 0) {
                resultMap.put(entryId, BigDecimal.ZERO);
                continue;
            }
            Object materialIdObj = paramMap.get("materialId");
            if (materialIdObj == null) {
                resultMap.put(entryId, BigDecimal.ZERO);
                continue;
            }
            long materialId = Long.parseLong(materialIdObj.toString());
            Object unitIdObj = paramMap.get("unitId");
            if (unitIdObj == null) {
                resultMap.put(entryId, BigDecimal.ZERO);
                continue;
            }
            long unitId = Long.parseLong(unitIdObj.toString());
            Object baseUnitIdObj = paramMap.get("baseUnitId");
            if (baseUnitIdObj == null) {
                resultMap.put(entryId, BigDecimal.ZERO);
                continue;
            }
            long baseUnitId = Long.parseLong(baseUnitIdObj.toString());
            // A material or unit absent from the loaded maps reaches the helper as null. The
            // helper receives the material, the base unit, the base quantity and the target unit,
            // in that order.
            DynamicObject material = materialMap.get(materialId);
            DynamicObject baseUnit = unitMap.get(baseUnitId);
            DynamicObject unit = unitMap.get(unitId);
            
            BigDecimal qty = BillUnitAndQtytHelper.getDesQtyConv(material, baseUnit, baseQty, unit);
            resultMap.put(entryId, qty);
        }
        return resultMap;
    }

}
