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

    /** The errors of a failed operation: its message. */
    public List<String> getAllErrorOrValidateInfo() {
        List<String> errors = new ArrayList<>();
        if (!success && message != null) {
            errors.add(message);
        }
        return errors;
    }

    /** The question the operation stopped at, null for none. */
    public kd.bos.entity.operate.interaction.InteractionContext getInteractionContext() {
        return interactionContext;
    }

    public void setInteractionContext(kd.bos.entity.operate.interaction.InteractionContext interactionContext) {
        this.interactionContext = interactionContext;
    }
}
