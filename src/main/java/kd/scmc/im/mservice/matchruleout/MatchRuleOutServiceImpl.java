/*
 * Applies bill matching rules for outbound processing to a batch of business bills. References for
 * all bills are first loaded in one pass using the form's entity type. Each bill is then handed to
 * the helper with the same form, entry and operation keys.
 */
package kd.scmc.im.mservice.matchruleout;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scmc.im.business.helper.matchruleout.MatchingRuleOutNewHelper;
import kd.scmc.im.mservice.api.matchruleout.IMatchRuleOutService;

/**
 * 单据匹配规则出库- 服务
 */
public class MatchRuleOutServiceImpl implements IMatchRuleOutService {


    /**
     * 根据业务单据 进行单据匹配规则出库
     *
     * @param formId     单据标识；
     * @param entry      分录标识；
     * @param operateKey 操作标识；
     * @param bills      业务单据数据；
     */
    @Override
    public void matchRuleOutForDynamicObj(String formId, String entry, String operateKey, DynamicObject[] bills) {

        // 预加载字段
        BusinessDataReader.loadRefence(bills, MetadataServiceHelper.getDataEntityType(formId));

        // 逐条计算
        for (DynamicObject bill : bills) {
            // Bills are processed one at a time in array order. An exception from one bill ends
            // the loop, so later bills are left unprocessed.
            MatchingRuleOutNewHelper.matchRuleOutForDynamicObj(formId, entry, operateKey, bill);
        }

    }
}
