/*
 * Tests the maximum base quantities allowed on sales-out rows linked to kit rows of a sales order.
 * salOut saves a sales-out bill under an inventory scheme with the given bizdirection, links each
 * row to one order row, and appends one request per saved row to parameters. getMaxBaseQty then
 * answers per sales-out entry id with the kit maximum, each component's maximum and the order
 * entry.
 */
package kd.scmc.im.mservice.kit;

import static kd.scmc.im.Seed.row;
import static kd.scmc.im.Seed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class InvKitServiceImplTest {
    private final List<Map<String, Object>> parameters = new ArrayList<>();

    /**
     * Rows must be saved before their ids are read into the requests; parameters accumulates
     * across calls, so one service call covers every sales-out bill built in the test.
     */
    private DynamicObject salOut(String bizDirection, DynamicObject order, DynamicObject... orderEntries) {
        DynamicObject salOut = save("im_saloutbill", "ischargeoff", false,
                "invscheme", save("im_invscheme", "bizdirection", bizDirection));
        for (DynamicObject orderEntry : orderEntries) {
            row(salOut, "billentry", "mainbillentity", "sm_salorder", "mainbillid", order.getPkValue(),
                    "mainbillentryid", orderEntry.getPkValue());
        }
        SaveServiceHelper.save(salOut);
        for (DynamicObject entry : salOut.getDynamicObjectCollection("billentry")) {
            Map<String, Object> parameter = new HashMap<>();
            parameter.put("salOutBillId", salOut.getPkValue());
            parameter.put("salOutBillEntryId", entry.getPkValue());
            parameters.add(parameter);
        }
        return salOut;
    }

    /** The sales order: a kit row (10 ordered, 6 out, 2 back), a plain row, a kit row (4, 4 out, 1 back). */
    private static DynamicObject order(DynamicObject kit, DynamicObject plain) {
        DynamicObject order = save("sm_salorder");
        row(order, "billentry", "material", kit, "baseqty", new BigDecimal("10"), "outbaseqty", new BigDecimal("6"),
                "returnbaseqty", new BigDecimal("2"));
        row(order, "billentry", "material", plain, "baseqty", new BigDecimal("5"));
        row(order, "billentry", "material", kit, "baseqty", new BigDecimal("4"), "outbaseqty", new BigDecimal("4"),
                "returnbaseqty", BigDecimal.ONE);
        SaveServiceHelper.save(order);
        return order;
    }

    @Test
    void maxBaseQtyOfBlueAndRedKitRowsAndNoneForAPlainMaterial() {
        MemoryStore.clear();
        DynamicObject kit = save("bd_material", "iskit", true);
        // Each kit needs 2 of the first component and 1 of the second.
        row(kit, "kitentry", "material", save("bd_material"), "baseqty", new BigDecimal("2"));
        row(kit, "kitentry", "material", save("bd_material"), "baseqty", BigDecimal.ONE);
        SaveServiceHelper.save(kit);
        DynamicObject order = order(kit, save("bd_material", "iskit", false));
        // The bill with bizdirection 0 links to the first kit row and the plain row, and the bill
        // with bizdirection 1 links to the second kit row.
        DynamicObject blue = salOut("0", order, order.getDynamicObjectCollection("billentry").get(0),
                order.getDynamicObjectCollection("billentry").get(1));
        DynamicObject red = salOut("1", order, order.getDynamicObjectCollection("billentry").get(2));

        Map<Long, Map<String, Object>> result = new InvKitServiceImpl().getMaxBaseQty(parameters);

        // Only the two kit rows get answers; the plain row has none.
        assertEquals(2, result.size());
        Map<String, Object> blueMax = result.get((Long) blue.getDynamicObjectCollection("billentry").get(0).getPkValue());
        // For bizdirection 0 the maximum is ordered minus out plus returned: 10 - 6 + 2 = 6, so
        // the components get 6 × 2 = 12 and 6 × 1 = 6.
        assertEquals("6", blueMax.get("maxBaseQty").toString());
        assertEquals("[12, 6]", childMax(blueMax));
        Map<String, Object> redMax = result.get((Long) red.getDynamicObjectCollection("billentry").get(0).getPkValue());
        // For bizdirection 1 the maximum is out minus returned: 4 - 1 = 3, giving components of 6
        // and 3.
        assertEquals("3", redMax.get("maxBaseQty").toString());
        assertEquals("[6, 3]", childMax(redMax));
        assertEquals(order.getDynamicObjectCollection("billentry").get(2).getPkValue(), redMax.get("mainBillEntryId"));
    }

    @SuppressWarnings("unchecked")
    private static String childMax(Map<String, Object> max) {
        List<Object> values = new ArrayList<>();
        ((List<Map<String, Object>>) max.get("children")).forEach(child -> values.add(child.get("maxBaseQty")));
        return values.toString();
    }
}
