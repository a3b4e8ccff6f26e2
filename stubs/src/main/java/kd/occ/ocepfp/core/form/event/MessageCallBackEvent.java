// Mobile-page platform stand-in: MessageCallBackEvent, a page event (see AbstractQueryFilterEvent for what it carries).
package kd.occ.ocepfp.core.form.event;

public class MessageCallBackEvent extends AbstractQueryFilterEvent {

    public MessageCallBackEvent(String id) {
        super(id);
    }

    /** The action key of the message box that was answered (its answer is the event param "messageback"). */
    public String getActionKey() {
        return getString("actionKey");
    }
}
