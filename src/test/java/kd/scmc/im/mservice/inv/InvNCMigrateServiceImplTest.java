/*
 * Tests batch conversion of base quantities into each entry's own unit. Seed stores units pcs, box
 * and kg with precisions 0, 2 and 3, and conversions for material M1 from box to pcs at 12/1 and
 * from pcs to kg at 1/4. entry appends one request map per entry, always with pcs as base unit,
 * and the result maps entry id to quantity.
 */
package kd.scmc.im.mservice.inv;

import static kd.scmc.im.Seed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.MemoryStore;

class InvNCMigrateServiceImplTest {
    private final List<Map<String, Object>> params = new ArrayList<>();
    private DynamicObject material;
    private DynamicObject pcs;
    private DynamicObject box;
    private DynamicObject kg;

    @BeforeEach
    void seed() {
        MemoryStore.clear();
        material = save("bd_material", "number", "M1");
        pcs = save("bd_measureunits", "name", "pcs", "precision", 0);
        box = save("bd_measureunits", "name", "box", "precision", 2);
        kg = save("bd_measureunits", "name", "kg", "precision", 3);
        save("bd_measureunitconv", "material", material, "srcunit", box, "desunit", pcs, "numerator", 12, "denominator", 1);
        save("bd_measureunitconv", "material", material, "srcunit", pcs, "desunit", kg, "numerator", 1, "denominator", 4);
    }

    /**
     * A null unit is stored as a null unitId rather than being left out of the map.
     */
    private void entry(Object entryId, Object baseQty, DynamicObject unit) {
        Map<String, Object> param = new HashMap<>();
        param.put("entryId", entryId);
        param.put("baseQty", baseQty);
        param.put("materialId", material.getPkValue());
        param.put("unitId", unit == null ? null : unit.getPkValue());
        param.put("baseUnitId", pcs.getPkValue());
        params.add(param);
    }

    @Test
    void baseQuantitiesAreConvertedIntoEachEntrysUnit() {
        // 30 pcs is 30 / 12 = 2.5 box, shown as 2.50 at box precision 2, so a box-to-pcs
        // conversion also serves pcs to box.
        entry("1", "30", box);
        // 10 pcs times 1/4 is 2.5 kg, shown as 2.500 at kg precision 3.
        entry("2", "10", kg);
        entry("3", "7", pcs);
        // A null base quantity or a null unit gives 0, and the entry with a null id gets no result
        // at all.
        entry("4", null, box);
        entry("5", "10", null);
        entry(null, "10", box);

        Map<String, BigDecimal> result = new InvNCMigrateServiceImpl().batchBaseQtyCalQty(params);

        assertEquals("{1=2.50, 2=2.500, 3=7, 4=0, 5=0}", new TreeMap<>(result).toString());
    }

    @Test
    void aUnitWithNoConversionThrows() {
        // bag has no conversion from pcs, so the batch throws with a message naming the material
        // number and both unit names.
        entry("1", "30", save("bd_measureunits", "name", "bag", "precision", 0));
        KDBizException failed = assertThrows(KDBizException.class, () -> new InvNCMigrateServiceImpl().batchBaseQtyCalQty(params));
        assertEquals("物料“M1”没有从“pcs”到“bag”的单位换算关系。", failed.getMessage());
    }
}
