/*
 * Tests the service that removes inventory bills pushed down from delivery notes being cancelled.
 * Each stored bill's billentry rows record a source bill number and a source entry id, and the
 * request names the source bills and entry ids being cancelled. Bills are deleted or kept
 * according to status and match, and each kept bill adds one line to the returned message.
 */
package kd.scmc.im.mservice.inv;

import static kd.scmc.im.Seed.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class InvDeleteBySrmCancelServiceImplTest {

    private static DynamicObject bill(String form, String billNo, String status, String... srcEntryIds) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(form);
        bill.set("billno", billNo);
        bill.set("billstatus", status);
        for (String srcEntryId : srcEntryIds) {
            // Source entry ids starting with 1 come from SRC1 and the rest from SRC2.
            row(bill, "billentry", "srcbillnumber", srcEntryId.startsWith("1") ? "SRC1" : "SRC2", "srcsysbillentryid", srcEntryId);
        }
        SaveServiceHelper.save(bill);
        return bill;
    }

    private static boolean exists(DynamicObject bill) {
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDataEntityType().getName()) != null;
    }

    @Test
    void deletesOnlyFullyMatchedSavedBillsAndReportsTheRest() {
        MemoryStore.clear();
        DynamicObject whole = bill("im_purreceivebill", "R1", "A", "101", "102");
        // R2 also carries entry 201 from SRC2, which is not being cancelled, so it is refused as a
        // partial merge.
        DynamicObject partial = bill("im_purreceivebill", "R2", "A", "103", "201");
        DynamicObject audited = bill("im_purreceivebill", "R3", "C", "101");
        DynamicObject submitted = bill("im_purinbill", "I1", "B", "102");
        Map<String, Object> param = new HashMap<>();
        param.put("srcbillnumbers", Arrays.asList("SRC1"));
        param.put("srcsysbillentryids", Arrays.asList("101", "102", "103"));

        // R1 is saved and all its rows are cancelled, so it is deleted; R3 is audited and I1
        // submitted, so both are refused.
        Map<String, Object> result = new InvDeleteBySrmCancelServiceImpl().deleteSrmDownInvBill(param);

        // Success is false while any bill is refused, even though R1 was deleted; the message has
        // one newline-ended line per refused bill, in the order R2, R3, I1.
        assertEquals(false, result.get("success"));
        assertEquals("采购收货单存在多发货单合并下推的情况，且未对所有的发货单同时操作，删除失败。（单据编号：R2）\n"
                + "已生成采购收货单（收货单号：R3；单据状态：已审核），不允许撤销发货。如需撤销请联系采购员。\n"
                + "已生成采购入库单（入库单号：I1；单据状态：已提交），不允许撤销发货。如需撤销请联系采购员。\n", result.get("message"));
        assertEquals(false, exists(whole));
        assertEquals(true, exists(partial) && exists(audited) && exists(submitted));
    }
}
