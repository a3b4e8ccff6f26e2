// Mobile-page platform stand-in: CountTimeoutEvent, a page event (see AbstractQueryFilterEvent for what it carries).
package kd.occ.ocepfp.core.form.event;

public class CountTimeoutEvent extends AbstractQueryFilterEvent {

    public CountTimeoutEvent(String id) {
        super(id);
    }
}
