// Stand-in for the host platform's result of an operation.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private boolean success = true;
    private String message;
    private List<Object> successPkIds = new ArrayList<>();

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

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> successPkIds) {
        this.successPkIds = successPkIds;
    }

    private kd.bos.entity.operate.interaction.InteractionContext interactionContext;

    private final List<IOperateInfo> errorInfos = new ArrayList<>();

    /** The errors of a failed operation: those set, else its message. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> errors = new ArrayList<>(errorInfos);
        if (!success && message != null && errors.isEmpty()) {
            OperateErrorInfo info = new OperateErrorInfo(null, kd.bos.entity.validate.ErrorLevel.Error, null);
            info.setMessage(message);
            errors.add(info);
        }
        return errors;
    }

    /** Sets the operation's errors: it failed, with their messages as its message. */
    public void setAllErrorInfo(List<OperateErrorInfo> infos) {
        errorInfos.clear();
        errorInfos.addAll(infos);
        success = infos.isEmpty() && success;
        StringBuilder text = new StringBuilder();
        for (OperateErrorInfo info : infos) {
            text.append(text.length() == 0 ? "" : "\n").append(info.getMessage());
        }
        message = infos.isEmpty() ? message : text.toString();
    }

    /** The question the operation stopped at, null for none. */
    public kd.bos.entity.operate.interaction.InteractionContext getInteractionContext() {
        return interactionContext;
    }
}
