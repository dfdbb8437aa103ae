package kd.scmc.im.business.helper;

import java.util.List;
import java.util.Map;

public class KitManagementHelper {

    public static Map<Long, Map<String, Object>> calMaxBaseQty(Map<Long, Map<String, Object>> kitResult, List<Long> bluePids, List<Long> redPids) {
        throw new UnsupportedOperationException("issue 4");
    }
}
