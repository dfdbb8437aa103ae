/*
 * Tests matching rules that split sales-out rows across stock lots. Seed stores one organisation
 * and warehouse, materials m1 and m2 with box worth 2 pcs, and a rule for submitting im_saloutbill
 * that takes balances by producedate ascending. m1 holds L1 with 3 and L2 with 5, and m2 holds L3
 * with 10 and an older L0 with 0. bill stores rows in box with a pcs base quantity, and match
 * reloads the bills and passes them to the service together, then rows reads the stored result.
 */
package kd.scmc.im.mservice.matchruleout;

import static kd.scmc.im.Seed.date;
import static kd.scmc.im.Seed.row;
import static kd.scmc.im.Seed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class MatchRuleOutServiceImplTest {
    private DynamicObject org;
    private DynamicObject warehouse;
    private DynamicObject m1;
    private DynamicObject m2;
    private DynamicObject pcs;
    private DynamicObject box;

    @BeforeEach
    void seed() {
        MemoryStore.clear();
        org = save("bos_org");
        warehouse = save("bd_warehouse");
        m1 = save("bd_material");
        m2 = save("bd_material");
        pcs = save("bd_measureunits", "precision", 0);
        box = save("bd_measureunits", "precision", 1);
        for (DynamicObject material : new DynamicObject[]{m1, m2}) {
            save("bd_measureunitconv", "material", material, "srcunit", box, "desunit", pcs, "numerator", 2, "denominator", 1);
        }
        save("im_matchingrule", "formid", "im_saloutbill", "operatekey", "submit", "balancefield", "producedate", "direction", "asc");
        balance(m1, "L2", "2025-02-01", "5");
        balance(m1, "L1", "2025-01-01", "3");
        balance(m2, "L3", "2025-01-01", "10");
        balance(m2, "L0", "2024-01-01", "0");
    }

    private void balance(DynamicObject material, String lot, String produceDate, String baseQty) {
        // Each lot gets the location LOC- followed by its lot, so a row shows both lot and
        // location as matched.
        save("im_inv_realbalance", "org", org, "warehouse", warehouse, "material", material, "lot", lot,
                "location", "LOC-" + lot, "producedate", date(produceDate), "baseqty", new BigDecimal(baseQty));
    }

    /**
     * Arguments alternate material and base quantity as a String; rows get no lot, location or qty
     * of their own.
     */
    private DynamicObject bill(Object... materialAndBaseQty) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("im_saloutbill");
        bill.set("org", org);
        for (int i = 0; i < materialAndBaseQty.length; i += 2) {
            row(bill, "billentry", "material", materialAndBaseQty[i], "warehouse", warehouse, "unit", box, "baseunit", pcs,
                    "price", new BigDecimal("9.5"), "baseqty", new BigDecimal((String) materialAndBaseQty[i + 1]));
        }
        SaveServiceHelper.save(bill);
        return bill;
    }

    /** The stored bill's rows as lot@location:baseqty:qty; each keeps its own id and the price of the bill's row. */
    private static String rows(DynamicObject bill) {
        List<String> rows = new ArrayList<>();
        Set<Object> ids = new HashSet<>();
        for (DynamicObject row : BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "im_saloutbill")
                .getDynamicObjectCollection("billentry")) {
            assertEquals(new BigDecimal("9.5"), row.get("price"));
            assertTrue(ids.add(row.getPkValue()));
            rows.add(row.get("lot") + "@" + row.get("location") + ":" + row.get("baseqty") + ":" + row.get("qty"));
        }
        return rows.toString();
    }

    private static void match(String operateKey, DynamicObject... bills) {
        DynamicObject[] loaded = new DynamicObject[bills.length];
        for (int i = 0; i < bills.length; i++) {
            loaded[i] = BusinessDataServiceHelper.loadSingle(bills[i].getPkValue(), "im_saloutbill");
        }
        new MatchRuleOutServiceImpl().matchRuleOutForDynamicObj("im_saloutbill", "billentry", operateKey, loaded);
    }

    @Test
    void rowsTakeTheirLotsInTheRulesOrderSplittingWhereOneBalanceIsShort() {
        DynamicObject first = bill(m1, "6");
        DynamicObject second = bill(m2, "4", m1, "10");
        DynamicObject shared = bill(m1, "2", m1, "4");
        // Each bill is matched against the full balances: the second bill again takes all 3 of L1,
        // which the first already took.
        match("submit", first, second, shared);

        // L1, produced earlier, comes first: 6 becomes 3 from L1 and 3 from L2, and each qty is
        // baseqty / 2 at box precision 1, so 3 becomes 1.5.
        assertEquals("[L1@LOC-L1:3:1.5, L2@LOC-L2:3:1.5]", rows(first));
        // m2's L0 is the earliest lot but holds 0, so the row of 4 takes L3; m1's 10 becomes 3 on
        // L1 and the remaining 7 on L2.
        assertEquals("[L3@LOC-L3:4:2.0, L1@LOC-L1:3:1.5, L2@LOC-L2:7:3.5]", rows(second));
        // the second row is offered only what the first left of L1
        assertEquals("[L1@LOC-L1:2:1.0, L1@LOC-L1:1:0.5, L2@LOC-L2:3:1.5]", rows(shared));
    }

    @Test
    void withNoRuleTheBillIsLeftAsItIs() {
        DynamicObject bill = bill(m1, "6");
        match("audit", bill);
        // No rule exists for the audit key, so the row keeps its base quantity of 6 and no lot,
        // location or qty.
        assertEquals("[null@null:6:null]", rows(bill));
    }
}
