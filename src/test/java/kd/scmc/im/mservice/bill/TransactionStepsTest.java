/*
 * Tests three transaction-step services by seeding records with Seed.save, building a CommonParam
 * through param, calling execute with a null second argument, and reading the outcome back with
 * BusinessDataServiceHelper or MemoryStore. MemoryStore is emptied before each test, so records
 * and ids from one test never reach another.
 */
package kd.scmc.im.mservice.bill;

import static kd.scmc.im.Seed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;

class TransactionStepsTest {

    @BeforeEach
    void clear() {
        MemoryStore.clear();
    }

    /**
     * Arguments alternate name and value; an odd count throws ArrayIndexOutOfBoundsException on
     * the missing value, and a non-String name throws ClassCastException.
     */
    private static CommonParam param(Object... nameValues) {
        CommonParam param = new CommonParam();
        for (int i = 0; i < nameValues.length; i += 2) {
            param.put((String) nameValues[i], nameValues[i + 1]);
        }
        return param;
    }

    @Test
    void receiptDataIsWrittenBackAndARefusalThrows() throws Exception {
        DynamicObject receipt = save("pur_receipt", "billno", "PR-1", "invbaseqty", BigDecimal.ZERO);
        Map<Object, Map<String, Object>> data = new HashMap<>();
        // The payload maps each receipt's primary key to the fields to overwrite on it, here
        // invbaseqty from 0 to 5.
        data.put(receipt.getPkValue(), Collections.singletonMap("invbaseqty", new BigDecimal("5")));

        // A successful write-back returns null, and the stored receipt now holds 5.
        assertNull(new ScmPurUpdReceiptDataService().execute(param("param", data), null));
        assertEquals(new BigDecimal("5"), BusinessDataServiceHelper.loadSingle(receipt.getPkValue(), "pur_receipt").get("invbaseqty"));

        // The same payload now also names id 999, which has no receipt, so the whole call is
        // refused with a message listing the missing ids.
        data.put(999L, Collections.singletonMap("invbaseqty", BigDecimal.ONE));
        KDBizException refused = assertThrows(KDBizException.class,
                () -> new ScmPurUpdReceiptDataService().execute(param("param", data), null));
        assertEquals("bills not found: [999]", refused.getMessage());
    }

    @Test
    void billsStillExistingAreUnauditedAndDeletedOnce() throws Exception {
        DynamicObject first = save("pur_deliver", "billstatus", "C");
        DynamicObject second = save("pur_deliver", "billstatus", "C");
        Map<String, Object> data = new HashMap<>();
        // The id list is a mutable ArrayList because the call leaves only the ids of stored bills
        // under "ids": [first, 999, second] becomes [first, second].
        data.put("ids", new ArrayList<>(Arrays.asList(first.getPkValue(), 999L, second.getPkValue())));
        data.put("entityName", "pur_deliver");

        new ScmPurBillUnAduitAndDeleteService().execute(param("param", data), null);
        assertEquals(Arrays.asList(first.getPkValue(), second.getPkValue()), data.get("ids"));
        // Both existing bills are gone once they have been unaudited and deleted.
        assertEquals(0, MemoryStore.all("pur_deliver").size());

        // none left: the other module is not called again, so its refusal of unknown ids never comes
        data.put("ids", Arrays.asList(first.getPkValue(), 999L));
        assertNull(new ScmPurBillUnAduitAndDeleteService().execute(param("param", data), null));
    }

    /**
     * Collects the released flag of each reserve record in store order, one per seeded entry.
     */
    private static List<Object> released() {
        List<Object> flags = new ArrayList<>();
        MemoryStore.all("msmod_reserverecord").forEach(r -> flags.add(r.get("released")));
        return flags;
    }

    @Test
    void reservationsAreReleasedOnRowCloseAndRestoredOnRowUnclose() throws Exception {
        // Two unreleased reserve records on the material requisition bill, for entries 1 and 2.
        for (long entryId = 1; entryId <= 2; entryId++) {
            save("msmod_reserverecord", "billentity", "im_materialreqbill", "billentryid", entryId, "released", false);
        }
        // rowOp is given in lower case here and in upper case for the unclose call, and both are
        // acted on.
        CommonParam close = param("entryIds", new HashSet<Object>(Arrays.asList(1L, 2L)), "rowOp", "rowclose",
                "opKey", "rowclose", "entityName", "im_materialreqbill");
        // The response is a CommonDtxResponse whose success flag is true, and both records are now
        // released.
        CommonDtxResponse response = (CommonDtxResponse) new BillRowOpReserveReleaseDataService().execute(close, null);
        assertEquals(true, response.get("success"));
        assertEquals(Arrays.asList(true, true), released());

        close.put("rowOp", "ROWUNCLOSE");
        new BillRowOpReserveReleaseDataService().execute(close, null);
        assertEquals(Arrays.asList(false, false), released());

        // Entry 3 has no reserve record, so the call throws, and entry 1 still reads false:
        // nothing is written when any entry lacks a record.
        close.put("entryIds", new HashSet<Object>(Arrays.asList(1L, 3L)));
        KDBizException refused = assertThrows(KDBizException.class,
                () -> new BillRowOpReserveReleaseDataService().execute(close, null));
        assertEquals("no reserve record for entry 3", refused.getMessage());
        assertEquals(Arrays.asList(false, false), released());
    }
}
