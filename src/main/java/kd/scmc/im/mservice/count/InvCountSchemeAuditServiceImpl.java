/*
 * Runs the follow-up logic of an audited inventory count scheme as an eventual-consistency step.
 * It loads the scheme by the "id" parameter. Only when billstatus is C and gencountstatus is not B
 * does it call InvCountSchemeServiceHelper.handleLogic. After that it sets gencountstatus to B and
 * saves the scheme.
 */
package kd.scmc.im.mservice.count;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.EnumBillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.business.helper.InvCountSchemeServiceHelper;

public class InvCountSchemeAuditServiceImpl extends BaseECService{
	private static Log logger = LogFactory.getLog(InvCountSchemeAuditServiceImpl.class);
	
	@Override
	protected DtxResponse doExecute(Object param, Object lastreturn) {
		
		CommonParam cparam=(CommonParam)param;
		long schemeId = cparam.getLong("id");
		DynamicObject invCountScheme = BusinessDataServiceHelper.loadSingle(schemeId, "im_invcountscheme");
		String genCountStatus = invCountScheme.getString("gencountstatus");
		String billStatus = invCountScheme.getString("billstatus");
		
		//未生成并且已审核的调用接口
		if(!"B".equals(genCountStatus) && EnumBillStatus.C.toString().equals(billStatus)){
			try{
				InvCountSchemeServiceHelper.getInstance().handleLogic(invCountScheme);
			}catch(Exception ex){
				logger.error(ResManager.loadKDString("审核盘点方案报错,无法生成盘点表，请检查各个盘点方案的设置情况。", "InvCountSchemeAuditServiceImpl_0", "scmc-im-mservice", new Object[0]), ex);
				// The full exception is logged, but only its message is rethrown. The status
				// update below is then skipped, so gencountstatus keeps its old value.
				throw new KDBizException(ex.getMessage());
			}
			
			// The status is set only after handleLogic returns normally.
			invCountScheme.set("gencountstatus", "B");
			SaveServiceHelper.update(invCountScheme);
		}
		
		return null;
	}
}
