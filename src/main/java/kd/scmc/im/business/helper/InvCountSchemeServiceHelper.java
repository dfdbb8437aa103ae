package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class InvCountSchemeServiceHelper {

    public static InvCountSchemeServiceHelper getInstance() {
        throw new UnsupportedOperationException("issue 5");
    }

    public void handleLogic(DynamicObject scheme) {
        throw new UnsupportedOperationException("issue 5");
    }
}
