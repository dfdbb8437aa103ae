package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

/** Stand-in of the host platform's operation options: named values. */
public class OperateOption {
    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }
}
