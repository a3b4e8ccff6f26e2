// Mobile-page platform stand-in: CallBackArgu, the action key a message box hands back to the page when answered.
package kd.occ.ocepfp.common.entity;

public class CallBackArgu {

    private String actionKey;

    /** The button (or event) on the page that asked. */
    private String btnKey;

    public String getBtnKey() {
        return btnKey;
    }

    public void setBtnKey(String btnKey) {
        this.btnKey = btnKey;
    }

    public String getActionKey() {
        return actionKey;
    }

    public void setActionKey(String actionKey) {
        this.actionKey = actionKey;
    }
}
