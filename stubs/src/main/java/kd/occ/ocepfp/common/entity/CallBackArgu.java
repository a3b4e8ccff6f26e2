// Mobile-page platform stand-in: CallBackArgu, the action key a message box hands back to the page when answered.
package kd.occ.ocepfp.common.entity;

public class CallBackArgu {

    private String actionKey;

    public String getActionKey() {
        return actionKey;
    }

    public void setActionKey(String actionKey) {
        this.actionKey = actionKey;
    }
}
