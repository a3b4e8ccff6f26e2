// Mobile-page platform stand-in: PayBackEvent, a page event (see AbstractQueryFilterEvent for what it carries).
package kd.occ.ocepfp.core.form.event;

public class PayBackEvent extends AbstractQueryFilterEvent {

    public PayBackEvent(String id) {
        super(id);
    }
}
