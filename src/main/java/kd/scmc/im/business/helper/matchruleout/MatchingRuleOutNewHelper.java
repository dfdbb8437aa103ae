package kd.scmc.im.business.helper.matchruleout;

import kd.bos.dataentity.entity.DynamicObject;

public class MatchingRuleOutNewHelper {

    public static void matchRuleOutForDynamicObj(String formId, String entry, String operateKey, DynamicObject bill) {
        throw new UnsupportedOperationException("issue 6");
    }
}
