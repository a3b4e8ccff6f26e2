// Mobile-page platform stand-in: InitViewEvent, a page event (see AbstractQueryFilterEvent for what it carries).
package kd.occ.ocepfp.core.form.event;

public class InitViewEvent extends AbstractQueryFilterEvent {

    public InitViewEvent(String id) {
        super(id);
    }
}
