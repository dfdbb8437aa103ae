/*
 * Checks the inventory upgrade services against the database that DB reaches. Each test deletes
 * and inserts the rows it needs with sql(), since tables keep their rows from one test to the
 * next. It then runs a service through upgrade() and reads the outcome back as strings. column()
 * returns one aliased column, and parameters() turns the bill type parameter JSON that billTypes()
 * writes into "number:seq" lists.
 */
package kd.scmc.im.mservice.upgrade;

import static kd.scmc.im.Seed.row;
import static kd.scmc.im.Seed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class UpgradeServicesTest {
    private static final DBRoute ROUTE = new DBRoute("scm");
    /**
     * Two entry rows, preset 210 at seq 1 and non-preset Z01 at seq 2, which parameters() renders
     * as "210:1 Z01:2", the baseline the bill type tests compare against.
     */
    private static final String ENTRIES = "{\"entryentity\":[{\"ispreset\":true,\"seq\":1,\"biztypenumber\":{\"number\":\"210\"}},"
            + "{\"ispreset\":false,\"seq\":2,\"biztypenumber\":{\"number\":\"Z01\"}}]}";

    /**
     * Runs the statements in the order given, without parameters; a failing statement throws and
     * the ones after it are not run.
     */
    private static void sql(String... statements) {
        for (String statement : statements) {
            DB.execute(ROUTE, statement);
        }
    }

    /**
     * The query must alias its one column as v. Rows keep the query's order, and a null value is
     * added as null.
     */
    private static List<String> column(String query) {
        List<String> values = new ArrayList<>();
        try (DataSet rows = DB.queryDataSet("test", ROUTE, query)) {
            for (Row row : rows) {
                values.add(row.getString("v"));
            }
        }
        return values;
    }

    /**
     * Every service gets the same fixed arguments, so the tests vary only the data the service
     * finds.
     */
    private static UpgradeResult upgrade(IUpgradeService service) {
        return service.beforeExecuteSqlWithResult("1.0", "1", "scm", "upgrade.sql");
    }

    @Test
    void closeRecordsTurnParameterInv0015On() {
        // One close record exists and both parameters start at '0'.
        sql("delete from t_im_closeacctrecord", "delete from t_sbs_scmcapplevelparam",
                "insert into t_im_closeacctrecord values (1)",
                "insert into t_sbs_scmcapplevelparam values (1, 'INV0015', '0'), (2, 'INV0016', '0')");
        upgrade(new ColseAcctDefaultLoadImpl());
        // Ordered by fid, "[1, 0]" means only INV0015 is switched on and INV0016 is left alone.
        assertEquals("[1, 0]", column("select fenable v from t_sbs_scmcapplevelparam order by fid").toString());
    }

    @Test
    void highestTransferBillIdsAreRecordedOnce() {
        sql("delete from t_im_invdbparam", "delete from t_im_transdirbill", "delete from t_im_transinbill",
                "insert into t_im_transdirbill values (5), (9)");
        upgrade(new TransNoUpdateKeyUpgradeServiceImpl());
        // A higher id added between the runs must not replace the 9 recorded by the first run.
        sql("insert into t_im_transdirbill values (20)");
        upgrade(new TransNoUpdateKeyUpgradeServiceImpl());
        // The empty transfer-in table still gets a key row, whose value reads as null.
        assertEquals("[nupd_im_transdirbill=9, nupd_im_transinbill=null]",
                column("select fkey || '=' || fvalue v from t_im_invdbparam order by fkey").toString());
    }

    @Test
    void materialMasterIdsAreFilledInTheBackground() {
        // Materials 11 and 12 have info rows that both point to 11; 13 has none; every master id
        // starts at 0.
        sql("delete from t_im_purinbillentry", "delete from t_im_transinbillentry", "delete from t_bd_materialinvinfo",
                "insert into t_im_purinbillentry values (1, 11, 0), (2, 12, 0), (3, 13, 0)",
                "insert into t_im_transinbillentry values (1, 12, 0)",
                "insert into t_bd_materialinvinfo values (11, 11), (12, 11)");
        assertEquals(true, upgrade(new InvBillMaterialUpgradeServiceImpl()).isSuccess());
        String query = "select fmaterialid || '>' || fmaterialmasterid v from t_im_purinbillentry "
                + "union all select fmaterialid || '>' || fmaterialmasterid from t_im_transinbillentry order by v";
        // each group of tables looks its ids up on its own, by material info id; all are done when the upgrade returns
        assertEquals("[11>11, 12>11, 12>11, 13>0]", column(query).toString());

        // With the lookup table gone the upgrade must report failure instead of throwing. The
        // finally block renames it back so later tests still find it.
        sql("alter table t_bd_materialinvinfo rename to t_bd_materialinvinfo_gone");
        try {
            assertEquals(false, upgrade(new InvBillMaterialUpgradeServiceImpl()).isSuccess());
        } finally {
            sql("alter table t_bd_materialinvinfo_gone rename to t_bd_materialinvinfo");
        }
    }

    /**
     * Arguments come in pairs of form id and bill type number. The loop index i serves as both the
     * bill type id and the parameter's fbilltypeid, so the pairs get ids 0, 2, 4 and so on. An odd
     * count throws ArrayIndexOutOfBoundsException on the last pair. Both flags in t_im_invdbparam
     * are reset to '0'.
     */
    private static void billTypes(String... formAndNumber) {
        sql("delete from t_bas_billtype", "delete from t_bas_billtypeparameter", "delete from t_im_invdbparam",
                "insert into t_im_invdbparam values (1, 'ProjectSalParam', '0'), (2, 'OemBillTypeParam', '0')");
        for (int i = 0; i < formAndNumber.length; i += 2) {
            sql("insert into t_bas_billtype values (" + i + ", '" + formAndNumber[i + 1] + "')",
                    "insert into t_bas_billtypeparameter values ('" + formAndNumber[i] + "', " + i + ", '" + ENTRIES + "')");
        }
    }

    /** Each parameter row's business type numbers with their seq, in order. */
    private static List<String> parameters() {
        List<String> result = new ArrayList<>();
        // Ordered by bill type id, which is the order of the pairs passed to billTypes().
        for (String data : column("select fdata v from t_bas_billtypeparameter order by fbilltypeid")) {
            StringBuilder numbers = new StringBuilder();
            // Entries are read in stored array order, not sorted by seq, so a wrong renumbering
            // shows in the seq values.
            for (Object entry : JSON.parseObject(data).getJSONArray("entryentity")) {
                JSONObject row = (JSONObject) entry;
                numbers.append(row.getJSONObject("biztypenumber").getString("number")).append(':').append(row.get("seq")).append(' ');
            }
            // Trimming drops the trailing space; an empty entry array gives "".
            result.add(numbers.toString().trim());
        }
        return result;
    }

    @Test
    void projectSalesBusinessTypesAreAddedToTheStandardBillTypes() {
        MemoryStore.clear();
        // Four preset business types, each with a zh_CN name row.
        for (String number : new String[]{"2501", "250", "324", "3241"}) {
            DynamicObject bizType = save("bd_biztype", "number", number, "name", "type " + number, "ispreset", true);
            row(bizType, "multilanguagetext", "pkid", number + "zh", "localeid", "zh_CN", "name", "type " + number);
            SaveServiceHelper.save(bizType);
        }
        // Ids 0, 2 and 4: standard sales out, standard material request, and a sales out type with
        // another number.
        billTypes("im_saloutbill", "im_SalOutBill_STD_BT_S", "im_materialreqbill", "im_MaterialReqBill_STD_BT_S",
                "im_saloutbill", "custom");
        upgrade(new ProjectSalBizTypeUpgradeServiceImpl());

        // 250 and 2501 are expected after 210 on standard sales out and 324 on material request,
        // with Z01 renumbered last each time. 3241 appears nowhere, and the third bill type is
        // unchanged.
        assertEquals("[210:1 250:2 2501:3 Z01:4, 210:1 324:2 Z01:3, 210:1 Z01:2]", parameters().toString());
        assertEquals("[1]", column("select fvalue v from t_im_invdbparam where fkey = 'ProjectSalParam'").toString());
    }

    @Test
    void entrustedProductionBusinessTypesAreAddedOnceOnly() {
        // Three business types whose other columns differ; only type 1 has a name row.
        sql("delete from t_bd_biztype", "delete from t_bd_biztype_l",
                "insert into t_bd_biztype values (1, '4053', 'B', 1, 'C', '0', true), (2, '405', 'A', 2, 'A', '1', true), "
                        + "(3, '4054', 'C', 3, 'A', '1', true)",
                "insert into t_bd_biztype_l values ('1zh', 1, 'zh_CN', 'B', null)");
        billTypes("im_otherinbill", "im_OtherInBill_STD_BT_S");
        upgrade(new EntrustedProductionBizTypeUpgradeServiceImpl());
        // Only 405 and 4053 are expected, inserted before Z01; 4054 is not added.
        assertEquals("[210:1 405:2 4053:3 Z01:4]", parameters().toString());

        // The entries are put back without the added types, yet the second run still reports
        // nothing to do and leaves them so. Whether to run is therefore not decided by the entry
        // data.
        sql("update t_bas_billtypeparameter set fdata = '" + ENTRIES + "'");
        assertEquals("no need to update", upgrade(new EntrustedProductionBizTypeUpgradeServiceImpl()).getLog());
        assertEquals("[210:1 Z01:2]", parameters().toString());
    }

    @Test
    void entrustedProductionWithoutItsBusinessTypesLeavesTheParametersAlone() {
        sql("delete from t_bd_biztype");
        billTypes("im_otherinbill", "im_OtherInBill_STD_BT_S");
        // With no business types at all, the upgrade still succeeds and leaves the parameter as
        // written.
        assertEquals(true, upgrade(new EntrustedProductionBizTypeUpgradeServiceImpl()).isSuccess());
        assertEquals("[210:1 Z01:2]", parameters().toString());
    }
}
