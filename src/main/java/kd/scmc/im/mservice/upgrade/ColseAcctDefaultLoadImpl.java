/*
 * Before the upgrade SQL runs, checks the scm database for any close-account record. If one
 * exists, the method sets the enable flag of application parameter INV0015 to '1'.
 */
package kd.scmc.im.mservice.upgrade;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class ColseAcctDefaultLoadImpl implements IUpgradeService {

	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey,
			String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		DBRoute scm = new DBRoute("scm");
		// Only existence matters, so the query reads at most one row. The DataSet is closed before
		// the method returns.
		try (DataSet data = DB.queryDataSet(ColseAcctDefaultLoadImpl.class.getName(), scm,
				"SELECT top 1  fid FROM t_im_closeacctrecord")) {
			// 已有关账记录时启用参数INV0015
			if (data.hasNext()) {
				DB.execute(scm,
						"update t_sbs_scmcapplevelparam set fenable = '1' where fnumber = 'INV0015'");
			}

		}
		return result;
	}

}
