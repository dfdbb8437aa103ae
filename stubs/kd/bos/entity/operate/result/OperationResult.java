package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

/** Stand-in of the host platform's operation result: success, a message and the error messages. */
public class OperationResult {
    private boolean success;
    private String message;
    private final List<IOperateInfo> errors = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void addErrorInfo(String error) {
        errors.add(() -> error);
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }
}
