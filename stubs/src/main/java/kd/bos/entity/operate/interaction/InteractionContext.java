// Stand-in for the host platform's interaction an operation asks of the user (a question it stopped at).
package kd.bos.entity.operate.interaction;

public class InteractionContext {

    private final String simpleMessage;

    public InteractionContext(String simpleMessage) {
        this.simpleMessage = simpleMessage;
    }

    public String getSimpleMessage() {
        return simpleMessage;
    }
}
