package kd.bos.kdtx.common;

import java.util.HashMap;

/** Stand-in of the host platform's transaction step parameter: named values. */
public class CommonParam extends HashMap<String, Object> {

    public long getLong(String key) {
        return Long.parseLong(String.valueOf(get(key)));
    }
}
