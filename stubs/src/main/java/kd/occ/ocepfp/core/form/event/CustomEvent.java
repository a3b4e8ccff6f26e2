// Mobile-page platform stand-in: CustomEvent, a page event (see AbstractQueryFilterEvent for what it carries).
package kd.occ.ocepfp.core.form.event;

public class CustomEvent extends AbstractQueryFilterEvent {

    public CustomEvent(String id) {
        super(id);
    }
}
