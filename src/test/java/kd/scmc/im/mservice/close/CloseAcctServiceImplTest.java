/*
 * Tests closing and reopening stock accounts per organisation and warehouse pair. Each test starts
 * with one organisation and two warehouses, each with an enabled warehouse setup whose
 * lastclosedate is null. The close helper always sends wh1 then wh2, so returndata key 0 answers
 * wh1 and key 1 answers wh2. A row's result is A when it closed, B when it failed with a
 * failreason, and C when it was reopened. Outcomes are checked on the returned rows and on the
 * setups reloaded from MemoryStore.
 */
package kd.scmc.im.mservice.close;

import static kd.scmc.im.Seed.date;
import static kd.scmc.im.Seed.row;
import static kd.scmc.im.Seed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import kd.bos.dlock.DLock;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.AppLogService;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.mservice.upgrade.CloseAcctDateUpgradeServiceImpl;

@SuppressWarnings("unchecked")
class CloseAcctServiceImplTest {
    private final CloseAcctServiceImpl service = new CloseAcctServiceImpl();
    private DynamicObject org;
    private DynamicObject wh1;
    private DynamicObject wh2;
    private DynamicObject setup1;
    private DynamicObject setup2;

    @BeforeEach
    void seed() {
        // Clearing before seeding keeps each test's organisation and warehouses the only ones in
        // the store.
        MemoryStore.clear();
        org = save("bos_org", "number", "ORG1", "name", "Org one");
        wh1 = save("bd_warehouse", "number", "WH1", "name", "Warehouse one", "enable", true);
        wh2 = save("bd_warehouse", "number", "WH2", "name", "Warehouse two", "enable", true);
        setup1 = setup(wh1);
        setup2 = setup(wh2);
    }

    /**
     * With lastclosedate null there is no earlier close for the first close date to be compared
     * against.
     */
    private DynamicObject setup(DynamicObject warehouse) {
        return save("im_warehousesetup", "org", org, "warehouse", warehouse, "enable", true,
                "startstatus", "B", "initstatus", "B", "lastclosedate", null);
    }

    /**
     * Extra name/value pairs go on the header before the single billentry row is added, and the
     * bill is saved only after the row exists, so the row is stored with it.
     */
    private DynamicObject bill(String billNo, String status, String bookDate, DynamicObject warehouse, Object... more) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("im_saloutbill");
        bill.set("billno", billNo);
        bill.set("org", org);
        bill.set("billstatus", status);
        bill.set("bookdate", date(bookDate));
        for (int i = 0; i < more.length; i += 2) {
            bill.set((String) more[i], more[i + 1]);
        }
        row(bill, "billentry", "warehouse", warehouse);
        SaveServiceHelper.save(bill);
        return bill;
    }

    /**
     * dates[i] is the close date of warehouses[i], so dates needs at least one element per
     * warehouse.
     */
    private List<Map<String, Object>> rows(String[] dates, DynamicObject... warehouses) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = 0; i < warehouses.length; i++) {
            Map<String, Object> row = new HashMap<>();
            row.put("org", org.getPkValue());
            row.put("warehouse", warehouses[i].getPkValue());
            row.put("closedate", date(dates[i]));
            rows.add(row);
        }
        return rows;
    }

    /**
     * checks names the checks to run on each row; an empty call runs none. The returned map keeps
     * the per-row answers under returndata, keyed by row index.
     */
    private Map<Integer, Map<String, Object>> close(String[] dates, String... checks) {
        Map<String, Object> res = service.closeDate(rows(dates, wh1, wh2), new HashSet<>(Arrays.asList(checks)), false);
        return (Map<Integer, Map<String, Object>>) res.get("returndata");
    }

    /**
     * The setup is reloaded because the service writes to the stored record, not to the object
     * kept in the test.
     */
    private Object lastCloseDate(DynamicObject setup) {
        return BusinessDataServiceHelper.loadSingle(setup.getPkValue(), "im_warehousesetup").getDate("lastclosedate");
    }

    @Test
    void closeDateClosesTheCleanRowAndFailsTheRowWithASavedBill() {
        // An unaudited sales-out bill in wh1 dated before the close date blocks wh1 under the
        // checkboxsave check.
        bill("SO-1", "A", "2025-01-20", wh1);
        Map<Integer, Map<String, Object>> data = close(new String[]{"2025-01-31", "2025-01-31"}, "checkboxsave");

        // Row 0 fails and names the blocking bill in unauditbill_tag as a JSON object from entity
        // to bill number; row 1 closes, and only setup2 gets the new date.
        assertEquals("B", data.get(0).get("result").toString());
        assertEquals("存在暂存或已提交的库存单据", data.get(0).get("failreason").toString());
        assertEquals("{\"im_saloutbill\":\"SO-1\"}", data.get(0).get("unauditbill_tag"));
        assertEquals("A", data.get(1).get("result").toString());
        assertEquals(date("2025-01-31"), data.get(1).get("lastclosedate"));
        assertNull(lastCloseDate(setup1));
        assertEquals(date("2025-01-31"), lastCloseDate(setup2));
        // Only the successful row writes a close record, so there is exactly one.
        assertEquals(1, QueryServiceHelper.query("im_closeaccountrecord", "id", null).size());
        List<AppLogInfo> logs = ((AppLogService) ServiceFactory.getService(ILogService.class)).getLines();
        assertEquals("库存组织“Org one”+仓库“Warehouse two”关账成功，关账日期2025-01-31。",
                logs.get(logs.size() - 1).getOpDescription());
    }

    @Test
    void rowsOfDifferentDatesAreCheckedOneByOneAndUncheckedBillsMoveOn() {
        // Under checksettlestatus alone the unaudited SO-1 does not block wh1, while SO-2, audited
        // but with settlestatus A and dated 2025-02-10, fails wh2's close at 2025-02-28.
        DynamicObject saved = bill("SO-1", "A", "2025-01-20", wh1);
        bill("SO-2", "C", "2025-02-10", wh2, "settlestatus", "A");
        Map<Integer, Map<String, Object>> data = close(new String[]{"2025-01-31", "2025-02-28"}, "checksettlestatus");

        assertEquals("A", data.get(0).get("result").toString());
        assertEquals("B", data.get(1).get("result").toString());
        assertEquals("存在未结算的库存单据", data.get(1).get("failreason").toString());
        // SO-1 is moved forward to the day after wh1's close date: 2025-01-31 plus one day is
        // 2025-02-01.
        assertEquals(date("2025-02-01"),
                BusinessDataServiceHelper.loadSingle(saved.getPkValue(), "im_saloutbill").getDate("bookdate"));
    }

    @Test
    void aDateBeforeTheLastCloseFailsTheWholeBatch() {
        close(new String[]{"2025-01-31", "2025-01-31"});
        // wh1's 2025-01-15 is earlier than its last close of 2025-01-31, so the whole batch stops:
        // row 1 gets no answer and setup2 stays at 2025-01-31 instead of moving to 2025-02-28.
        Map<Integer, Map<String, Object>> data = close(new String[]{"2025-01-15", "2025-02-28"});

        assertEquals("关账日期不能早于最后一次关账日期2025-01-31。", data.get(0).get("failreason"));
        assertNull(data.get(1));
        assertEquals(date("2025-01-31"), lastCloseDate(setup2));
    }

    @Test
    void unCloseDateDeletesTheLatestRecordAndRestoresThePreviousDate() {
        close(new String[]{"2025-01-31", "2025-01-31"});
        // Two closes of both warehouses leave four close records and both setups at 2025-02-28.
        close(new String[]{"2025-02-28", "2025-02-28"});
        // Reopening only wh1 deletes its latest record, so four records become three and setup1
        // falls back to 2025-01-31; the row's own date of 2025-01-01 is not the one restored.
        Map<String, Object> res = service.unCloseDate(rows(new String[]{"2025-01-01"}, wh1));
        Map<String, Object> row = ((Map<Integer, Map<String, Object>>) res.get("returndata")).get(0);

        assertEquals("C", row.get("result").toString());
        assertEquals(date("2025-01-31"), row.get("lastclosedate"));
        assertEquals(date("2025-01-31"), lastCloseDate(setup1));
        assertEquals(date("2025-02-28"), lastCloseDate(setup2));
        assertEquals(3, QueryServiceHelper.query("im_closeaccountrecord", "id", null).size());
    }

    @Test
    void aLockAlreadyHeldReportsEveryRowBusy() {
        // The lock key is scmc/im/closeaccount/ followed by organisation id, underscore and
        // warehouse id; holding wh2's lock fails wh1's row with the busy message as well, and
        // setup1 is not closed.
        DLock held = DLock.create("scmc/im/closeaccount/" + org.getPkValue() + "_" + wh2.getPkValue());
        assertTrue(held.tryLock());
        try {
            Map<Integer, Map<String, Object>> data = close(new String[]{"2025-01-31", "2025-01-31"});
            assertEquals("正在执行关账/反关账，请稍候。", data.get(0).get("failreason"));
            assertEquals("B", data.get(1).get("result").toString());
        } finally {
            held.unlock();
        }
        assertNull(lastCloseDate(setup1));
    }

    @Test
    void theSamePairTwiceIsAnsweredRowByRowAndClosesNothing() {
        // The pair wh1/wh1 appears twice, and both rows still get an answer at keys 0 and 1, but
        // wh1 is not closed.
        Map<String, Object> res = service.closeDate(rows(new String[]{"2025-01-31", "2025-01-31"}, wh1, wh1),
                new HashSet<>(), false);
        Map<Integer, Map<String, Object>> data = (Map<Integer, Map<String, Object>>) res.get("returndata");

        assertEquals("[0, 1]", data.keySet().toString());
        assertEquals("B", data.get(1).get("result").toString());
        assertNull(lastCloseDate(setup1));
    }

    /**
     * bizData carries the organisation number and an end date in yyyy-MM-dd form; warehouses lists
     * warehouse numbers, here only WH1.
     */
    private Map<String, Object> byOrg(String orgNumber, String endDate) {
        Map<String, Object> bizData = new HashMap<>();
        bizData.put("bizOrg", orgNumber);
        bizData.put("endDate", endDate);
        Map<String, Object> params = new HashMap<>();
        params.put("bizData", bizData);
        params.put("warehouses", Collections.singletonList("WH1"));
        return params;
    }

    @Test
    void closeAndReopenByOrganisationNumber() {
        // Status S with only WH1's setup closed, since WH2 was not listed.
        Map<String, Object> closed = service.closeDateByOrg(byOrg("ORG1", "2025-01-31"));
        assertEquals("S", closed.get("status"));
        assertEquals(date("2025-01-31"), lastCloseDate(setup1));
        assertNull(lastCloseDate(setup2));

        // A null endDate reopens WH1, and with no earlier close record its lastclosedate returns
        // to null.
        Map<String, Object> reopened = service.unCloseDateByOrg(byOrg("ORG1", null));
        assertEquals("S", reopened.get("status"));
        assertNull(lastCloseDate(setup1));
    }

    @Test
    void closeDateByOrgWithAnUnknownOrganisationOrWarehouse() {
        // An organisation number with no match gives status E and the empty-organisation message.
        Map<String, Object> res = service.closeDateByOrg(byOrg("NONE", "2025-01-31"));
        assertEquals("E", res.get("status"));
        assertEquals("库存组织不能为空。", res.get("message"));

        Map<String, Object> params = byOrg("ORG1", "2025-01-31");
        // An unknown warehouse number is reported against row 1, counted from one, and neither
        // setup is closed.
        params.put("warehouses", Collections.singletonList("NONE"));
        res = service.closeDateByOrg(params);
        assertEquals("第1行：没有可用的仓库设置，请检查。", res.get("message"));
        assertNull(lastCloseDate(setup1));
        assertNull(lastCloseDate(setup2));
    }

    @Test
    void upgradeFillsTheLastCloseDateFromTheLatestRecord() {
        // Two records for setup1; the upgrade sets lastclosedate from the one with the latest
        // closedate, 2025-03-31, and leaves setup2, which has none, at null.
        save("im_closeaccountrecord", "org", org, "warehouse", wh1, "warehousesetup", setup1, "closedate", date("2025-01-31"));
        save("im_closeaccountrecord", "org", org, "warehouse", wh1, "warehousesetup", setup1, "closedate", date("2025-03-31"));
        new CloseAcctDateUpgradeServiceImpl().beforeExecuteSqlWithResult("1", "1", "scm", "x.sql");

        assertEquals(date("2025-03-31"), lastCloseDate(setup1));
        assertNull(lastCloseDate(setup2));
    }
}
