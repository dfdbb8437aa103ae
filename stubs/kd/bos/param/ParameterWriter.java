package kd.bos.param;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** Stand-in of the host platform's parameter writer: bill type parameters in t_bas_billtypeparameter, with no cache. */
public class ParameterWriter {

    public static void saveBillTypeParameter(String formId, Long billTypeId, String data) {
        DB.execute(new DBRoute("sys"), "update t_bas_billtypeparameter set fdata = ? where fformid = ? and fbilltypeid = ?",
                new Object[]{data, formId, billTypeId});
    }

    /** The stand-in keeps no parameter cache, so there is nothing to remove. */
    public static void removeBatchParameterCache(Object accountId, String cloud) {
    }
}
