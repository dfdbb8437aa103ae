/*
 * Localised close-failure reasons loaded by key from the scmc-im-common resource, each ending in a
 * semicolon so several can be joined into one reason.
 */
package kd.scmc.im.consts;

import kd.bos.dataentity.resource.ResManager;

/**
 * 关账常量：关账失败原因，各以“;”结尾
 */
public class CloseAccountConst {

    public static String getSubmitOrSaveBill() {
        return ResManager.loadKDString("存在暂存或已提交的库存单据;", "CloseAccountConst_0", "scmc-im-common", new Object[0]);
    }

    public static String getOmcBill() {
        return ResManager.loadKDString("存在费用未生成应付单的库存单据;", "CloseAccountConst_1", "scmc-im-common", new Object[0]);
    }

    public static String getSettleBill() {
        return ResManager.loadKDString("存在未结算的库存单据;", "CloseAccountConst_2", "scmc-im-common", new Object[0]);
    }
}
