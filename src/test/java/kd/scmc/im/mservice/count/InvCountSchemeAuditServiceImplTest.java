/*
 * Tests that auditing a stock count scheme creates count bills from current balances. Seed stores
 * balances of 3 and 4 in WH1 and 5 in WH2 for the test organisation, 0 in WH3, and 9 in WH1 for a
 * second organisation. audit runs the service on one scheme id and returns the scheme's reloaded
 * gencountstatus, and countBills summarises every stored count bill by warehouse number and entry
 * quantities.
 */
package kd.scmc.im.mservice.count;

import static kd.scmc.im.Seed.row;
import static kd.scmc.im.Seed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class InvCountSchemeAuditServiceImplTest {
    private DynamicObject org;
    private DynamicObject wh1;
    private DynamicObject wh2;

    @BeforeEach
    void seed() {
        MemoryStore.clear();
        org = save("bos_org");
        wh1 = save("bd_warehouse", "number", "WH1");
        wh2 = save("bd_warehouse", "number", "WH2");
        DynamicObject wh3 = save("bd_warehouse", "number", "WH3");
        // Each balance gets its own new material, so each one becomes its own count entry.
        balance(org, wh1, "3");
        balance(org, wh1, "4");
        balance(org, wh2, "5");
        balance(org, wh3, "0");
        // This balance belongs to another organisation and must never appear in the test scheme's
        // count bills.
        balance(save("bos_org"), wh1, "9");
    }

    private static void balance(DynamicObject org, DynamicObject warehouse, String baseQty) {
        save("im_inv_realbalance", "org", org, "warehouse", warehouse, "material", save("bd_material"), "baseqty", new BigDecimal(baseQty));
    }

    /**
     * Each warehouse passed adds one warehouseentry row; with none, the scheme has no range rows.
     */
    private DynamicObject scheme(String billStatus, String genCountStatus, DynamicObject... range) {
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("im_invcountscheme");
        scheme.set("billno", "PD-1");
        scheme.set("org", org);
        scheme.set("billstatus", billStatus);
        scheme.set("gencountstatus", genCountStatus);
        for (DynamicObject warehouse : range) {
            row(scheme, "warehouseentry", "warehouse", warehouse);
        }
        SaveServiceHelper.save(scheme);
        return scheme;
    }

    /**
     * Only the scheme id is passed; the result is read back from the store, not from the scheme
     * object.
     */
    private static String audit(DynamicObject scheme) throws Exception {
        CommonParam param = new CommonParam();
        param.put("id", scheme.getPkValue());
        new InvCountSchemeAuditServiceImpl().execute(param, null);
        return BusinessDataServiceHelper.loadSingle(scheme.getPkValue(), "im_invcountscheme").getString("gencountstatus");
    }

    /** Each count bill's warehouse number and its entries' book quantities. */
    private static List<String> countBills() {
        // Bills appear in store order, giving strings such as WH1[3, 4].
        List<String> bills = new ArrayList<>();
        for (DynamicObject bill : MemoryStore.all("im_invcountbill")) {
            List<Object> qtys = new ArrayList<>();
            bill.getDynamicObjectCollection("billentry").forEach(e -> qtys.add(e.get("bookbaseqty")));
            bills.add(bill.getDynamicObject("warehouse").getString("number") + qtys);
        }
        return bills;
    }

    @Test
    void anAuditedSchemeGetsOneCountBillPerWarehouseHoldingStock() throws Exception {
        // An audited scheme (C) not yet generated (A) moves to B, and with no range rows it yields
        // WH1 with 3 and 4 and WH2 with 5; WH3's zero and the other organisation's 9 are left out.
        assertEquals("B", audit(scheme("C", "A")));
        assertEquals("[WH1[3, 4], WH2[5]]", countBills().toString());
    }

    @Test
    void aSchemeNotAuditedOrAlreadyGeneratedIsLeftAlone() throws Exception {
        // A scheme in status B stays at A, and a scheme already at B produces no new bills.
        assertEquals("A", audit(scheme("B", "A")));
        audit(scheme("C", "B"));
        assertEquals(0, countBills().size());
    }

    @Test
    void aRangeWithNothingToCountFailsAndLeavesTheSchemeUngenerated() throws Exception {
        // A range holding only a warehouse with no balances leaves nothing to count, so audit
        // throws and gencountstatus stays A.
        DynamicObject scheme = scheme("C", "A", save("bd_warehouse"));
        KDBizException failed = assertThrows(KDBizException.class, () -> audit(scheme));
        assertEquals("盘点方案PD-1没有需要盘点的库存。", failed.getMessage());
        assertEquals("A", BusinessDataServiceHelper.loadSingle(scheme.getPkValue(), "im_invcountscheme").getString("gencountstatus"));
    }
}
