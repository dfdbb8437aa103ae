/*
 * Service form of the match-rule outbound step that takes many bills at once for one form, entry
 * and operation.
 */
package kd.scmc.im.mservice.api.matchruleout;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据匹配规则出库- 服务接口
 */
public interface IMatchRuleOutService {

    void matchRuleOutForDynamicObj(String formId, String entry, String operateKey, DynamicObject[] bills);
}
