// Mobile-page platform stand-in: GoHistoryEvent, a page event (see AbstractQueryFilterEvent for what it carries).
package kd.occ.ocepfp.core.form.event;

public class GoHistoryEvent extends AbstractQueryFilterEvent {

    public GoHistoryEvent(String id) {
        super(id);
    }
}
