/*
 * Emptiness test that treats null, zero-length arrays of any component type and empty collections
 * as empty.
 */
package kd.scmc.im.utils;

import java.lang.reflect.Array;
import java.util.Collection;

/**
 * 通用工具
 */
public class CommonUtils {

    /**
     * 为空：null、空数组或空集合
     */
    public static boolean isNull(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj.getClass().isArray()) {
            return Array.getLength(obj) == 0;
        }
        // Any other object, including an empty string or an empty map, counts as non-empty.
        return obj instanceof Collection && ((Collection<?>) obj).isEmpty();
    }
}
