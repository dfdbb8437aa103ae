/*
 * Records, once per key, the current largest FID of the transfer direct and transfer in bill
 * tables as a parameter row in T_IM_INVDBPARAM, keyed nupd_im_transdirbill and
 * nupd_im_transinbill. Each key is skipped if a row for it already exists, so repeated runs keep
 * the first recorded value.
 */
package kd.scmc.im.mservice.upgrade;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class TransNoUpdateKeyUpgradeServiceImpl implements IUpgradeService {
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver,
                                                    String iteration,
                                                    String dbKey,
                                                    String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        String algoKey = this.getClass().getName();
        DBRoute scmRoute = new DBRoute("scm");
        String transDirSql = "SELECT MAX(FID) id FROM T_IM_TRANSDIRBILL";
        String transInSql = "SELECT MAX(FID) id FROM T_IM_TRANSINBILL";
        String insertSql = "INSERT INTO T_IM_INVDBPARAM(FID,FKEY,FVALUE) VALUES (?,?,?)";
        // Each table is handled on its own; an existing row for one key does not stop the other
        // from being inserted.
        insertTransId(algoKey, transDirSql, insertSql, scmRoute, "nupd_im_transdirbill");
        insertTransId(algoKey, transInSql, insertSql, scmRoute, "nupd_im_transinbill");

        return result;
    }

    private void insertTransId(String algoKey,
                               String maxIdSql,
                               String insertSql,
                               DBRoute scmRoute,
                               String key) {
        String sql = "SELECT FID FROM T_IM_INVDBPARAM WHERE FKEY = ? ";
        DataSet dbParamData = DB.queryDataSet(algoKey, scmRoute, sql, new Object[]{key});
        // Only existence matters, so the dataset is closed right after checking for a first row.
        boolean exists = dbParamData.hasNext();
        dbParamData.close();
        if(exists){
            return;
        }
        try(DataSet maxIdData = DB.queryDataSet(algoKey, scmRoute, maxIdSql)) {
            // MAX over an empty table still returns one row with a null id, which String.valueOf
            // stores as the text null.
            if (maxIdData.hasNext()) {
                Row row = maxIdData.next();
                Object id = row.get("id");
                // A new global id serves as the parameter row key.
                long pk = DB.genGlobalLongId();
                DB.execute(scmRoute, insertSql,
                        new Object[]{pk, key, String.valueOf(id)});
            }
        }
    }
}
