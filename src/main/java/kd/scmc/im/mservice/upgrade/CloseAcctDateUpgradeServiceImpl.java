/*
 * Before the upgrade SQL runs, calls the close-account helper's close-date upgrade and returns an
 * empty result. The method ignores all four of its arguments.
 */
package kd.scmc.im.mservice.upgrade;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.scmc.im.business.helper.acct.CloseAcctHelper;

public class CloseAcctDateUpgradeServiceImpl implements IUpgradeService {

	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey,
			String sqlFileName) {
		// 关账截止日期升级
		UpgradeResult result = new UpgradeResult();
		CloseAcctHelper.upgradleCloseDate();
		return result;
	}
	
}
