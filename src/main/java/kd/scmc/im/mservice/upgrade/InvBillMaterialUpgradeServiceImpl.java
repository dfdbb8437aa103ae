/*
 * Fills FMATERIALMASTERID in many inventory bill entry tables where it is still 0, using the
 * fmasterid that T_BD_MATERIALINVINFO gives for each row's FMATERIALID. The first phase runs
 * sequentially: every table is scanned for pending ids, and the ids are stored per table in the
 * static billAndMaterialIds map. Then each of the three table groups runs as one task on the
 * SCMCThread default pool. Each task resolves its ids through the sys route and writes batched
 * updates through scm in its own transaction. The result fails if any task fails.
 */
package kd.scmc.im.mservice.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.ext.scmc.threadpool.SCMCThread;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 更新库存单据物料主数据id升级
 * 1、更新库存单据物料id
 *
 */
public class InvBillMaterialUpgradeServiceImpl implements IUpgradeService {
    /**
     * This is the tail of the update statement; updateBill puts " UPDATE <table>" in front of it,
     * giving for example " UPDATE t_im_purinbillentry  SET FMATERIALMASTERID = ? WHERE FMATERIALID
     * = ?".
     */
    private static final String SQL_INVBILL = "  SET FMATERIALMASTERID = ? WHERE FMATERIALID = ?";
    /**
     * updateInvTable appends a parenthesized id list after "in".
     */
    private static final String SQL_MATERIALINFO = " SELECT fid,fmasterid FROM T_BD_MATERIALINVINFO "
    				+ " WHERE fid in ";

    /**
     * Holds the ids found per table; it is filled completely before any update task is submitted,
     * and the tasks only read it. Being static, it outlives a call, and each call overwrites the
     * entries for the same tables.
     */
    private static Map<String, Set<Long>> billAndMaterialIds = new HashMap<>(32);

    private static final String[] purAndSal = new String[]{"t_im_purinbillentry", "t_im_saloutbillentry"};
    private static final String[] transBill = new String[]{"t_im_transapplyentry","t_im_transdirbillentry","t_im_transinbillentry","t_im_transoutbillentry"};
    private static final String[] otherBill = new String[]{"t_im_adjustbillentry","t_im_adjustbillsubentry","t_im_assembbillentry","t_im_assembbillsubentry","t_im_disassembleentry"
    ,"t_im_disassemblesubentry","t_im_initbillentry","t_im_invcountbillentry","t_im_locationtransentry","t_im_lotadjustentry","t_im_mdc_mftreqoutentry"
    ,"t_im_mdc_mqbentry","t_im_mdc_ominbillentry","t_im_mdc_prblentry","t_im_mdcom_mqbentry","t_im_mdcopm_mqbentry"
    ,"t_im_mreqbillentry","t_im_mreqoutbillentry","t_im_otherinbillentry","t_im_otheroutbillentry","t_im_productinbillentry","t_im_purrecbillentry"
    ,"t_im_statusadjustentry","t_im_surplusbillentry","t_im_typeadjustentry"};

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        DBRoute route = new DBRoute("sys");
        DBRoute scmRoute = new DBRoute("scm");

        // Success is set here and taken back below if any submitted update fails.
        result.setSuccess(true);

        // 将三组单据表放入一个list中(二维数据)
        List<String[]> billTables = new ArrayList<>(3);
        // Each array is one unit of work: the three groups become three concurrent tasks below.
        billTables.add(purAndSal);
        billTables.add(transBill);
        billTables.add(otherBill);

        SCMCThread thread = SCMCThread.getDefault();
        for (String[] invTables : billTables) {

            for (String invTable : invTables) {
                // 获取物料主数据id为0的库存单据物料id
                Set<Long> materialInfoIds = new HashSet<>(16);
                // Rows whose master id is still 0 give the material ids to fix; the set drops ids
                // repeated across rows.
                try (DataSet tableSet = queryMaterialIds(scmRoute, invTable)) {
                    while (tableSet.hasNext()) {
                        Row next = tableSet.next();
                        materialInfoIds.add(next.getLong("FMATERIALID"));
                    }
                }
                // An entry is stored even when the set is empty, so updateInvTable's get returns a
                // set for every listed table.
                billAndMaterialIds.put(invTable, materialInfoIds);
            }
        }

        // Each group is submitted as one task on the default pool, so the three groups run
        // concurrently; the result waits for all of them.
        List<CompletableFuture<Void>> updates = new ArrayList<>(billTables.size());
        for (int i = 0; i < billTables.size(); i++) {
            String[] invTables = billTables.get(i);
            updates.add(CompletableFuture.runAsync(new Runnable() {
                @Override
                public void run() {
                    updateInvTable(route, invTables);
                }
            }, thread::execute));
        }
        try {
            // allOf fails if any task fails; join then throws a CompletionException, and its cause
            // becomes the log text.
            CompletableFuture.allOf(updates.toArray(new CompletableFuture[0])).join();
        } catch (CompletionException e) {
            result.setSuccess(false);
            result.setLog(String.valueOf(e.getCause()));
        }
        return result;
    }

    private DataSet queryMaterialIds(DBRoute scmRoute, String invTable) {
        // Only entries whose master id is still 0 are read, so rows that are already filled are
        // left alone.
        return DB.queryDataSet(InvBillMaterialUpgradeServiceImpl.class.getName(), scmRoute,
                "select  FMATERIALID  from " + invTable + " where FMATERIALMASTERID = 0");
    }

    private void updateBill(List<Object[]> updateList, DBRoute scmRoute, String table) {
        StringBuilder tableSb = new StringBuilder(" UPDATE ");
        tableSb.append(table)
        .append(SQL_INVBILL);
        DB.executeBatch(scmRoute, tableSb.toString(), updateList);
    }

    private void updateInvTable(DBRoute route, String[] invTables) {
        Set<Long> materialIds = new HashSet<>(16);
        for (String invTable : invTables) {
            materialIds.addAll(billAndMaterialIds.get(invTable));
        }
        // A group whose tables have no pending ids skips both the lookup and the transaction.
        if (materialIds.isEmpty()) {
            return;
        }
        // Set.toString gives for example "[101, 102]", which becomes "(101, 102)" to complete the
        // IN clause; ids from all tables in the group are looked up in one query.
        String sql = SQL_MATERIALINFO + materialIds.toString().replace("[","(").replace("]",")");
        // The mapping is read through the sys route, and the updates go through scm.
        // 物料信息id与物料主数据id
        Map<Long, Long> materialInfoMap = new HashMap<>(16);
        try (DataSet dataSet = DB.queryDataSet(InvBillMaterialUpgradeServiceImpl.class.getName(), route, sql)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                materialInfoMap.put(row.getLong("fid"), row.getLong("fmasterid"));
            }
        }
        DBRoute scmRoute = new DBRoute("scm");
        // All tables of the group are updated in one new transaction per task.
        try (TXHandle handle = TX.requiresNew()){
            for (String invTable : invTables) {
                // 批量更新参数
                List<Object[]> updateList = new ArrayList<>(1024);
                Set<Long> materialInfoIds = billAndMaterialIds.get(invTable);
                for (Long materialInfoId : materialInfoIds) {
                    // The list is flushed before the next add once it reaches 1000, so 2500 ids
                    // run as batches of 1000 and 1000, with the last 500 written after the loop.
                    if (updateList.size() >= 1000) {
                        updateBill(updateList, scmRoute, invTable);
                        updateList.clear();
                    }
                    // Ids with no row in T_BD_MATERIALINVINFO are written with 0, the same value
                    // they already held.
                    updateList.add(new Object[]{materialInfoMap.getOrDefault(materialInfoId, 0L), materialInfoId});
                }

                if (!updateList.isEmpty()) {
                    updateBill(updateList, scmRoute, invTable);
                }
            }
        }
    }

}
