// Mobile-page platform stand-in: CloseEvent, a page event (see AbstractQueryFilterEvent for what it carries).
package kd.occ.ocepfp.core.form.event;

public class CloseEvent extends AbstractQueryFilterEvent {

    public CloseEvent(String id) {
        super(id);
    }
}
