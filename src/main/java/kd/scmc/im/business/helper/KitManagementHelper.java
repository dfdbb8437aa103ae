/*
 * For each kit source entry, computes how much base quantity is still allowed on a red (return) or
 * blue (outbound) bill. Each child component's limit is scaled by its share of the kit.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 套件管理
 */
public class KitManagementHelper {

    /**
     * 按套件展开结果计算每个源单明细的最大基本数量：红字（退货）为已出库减已退回，蓝字为尚未出库的数量；
     * 子项按套件基本数量等比计算。非套件的明细不返回。
     *
     * @param kitResult 套件展开结果，key：源单明细id（JSON 解析后为文本）
     * @return key：源单明细id
     */
    @SuppressWarnings("unchecked")
    public static Map<Long, Map<String, Object>> calMaxBaseQty(Map<Long, Map<String, Object>> kitResult, List<Long> bluePids, List<Long> redPids) {
        Map<Long, Map<String, Object>> result = new HashMap<>(kitResult.size());
        // Keys are read as wildcards because parsed JSON leaves them as text despite the declared
        // Long type; Long.valueOf on toString accepts both forms.
        for (Map.Entry<?, Map<String, Object>> entry : ((Map<?, Map<String, Object>>) kitResult).entrySet()) {
            Long pid = Long.valueOf(entry.getKey().toString());
            Map<String, Object> kit = entry.getValue();
            if (!Boolean.TRUE.equals(kit.get("isKit"))) {
                continue;
            }
            BigDecimal baseQty = decimal(kit.get("baseQty"));
            BigDecimal netOutQty = decimal(kit.get("outBaseQty")).subtract(decimal(kit.get("returnBaseQty")));
            BigDecimal maxBaseQty;
            // A pid in both lists is treated as red; e.g. baseQty 10, out 7 and returned 1 give
            // net 6, so red allows 6 and blue 4.
            if (redPids.contains(pid)) {
                maxBaseQty = netOutQty;
            } else if (bluePids.contains(pid)) {
                maxBaseQty = baseQty.subtract(netOutQty);
            } else {
                continue;
            }
            List<Map<String, Object>> children = new ArrayList<>();
            for (Map<String, Object> child : (List<Map<String, Object>>) kit.get("children")) {
                Map<String, Object> childMax = new HashMap<>(2);
                childMax.put("material", child.get("material"));
                // Child limit is childBase×max/kitBase at scale 10 with trailing zeros stripped;
                // e.g. child 3, max 4, kit 10 gives 1.2. A kit baseQty of zero throws
                // ArithmeticException when children exist.
                childMax.put("maxBaseQty", decimal(child.get("baseQty")).multiply(maxBaseQty)
                        .divide(baseQty, 10, RoundingMode.HALF_UP).stripTrailingZeros());
                children.add(childMax);
            }
            Map<String, Object> max = new HashMap<>(2);
            max.put("maxBaseQty", maxBaseQty);
            max.put("children", children);
            result.put(pid, max);
        }
        return result;
    }

    private static BigDecimal decimal(Object value) {
        // A missing quantity counts as zero.
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }
}
