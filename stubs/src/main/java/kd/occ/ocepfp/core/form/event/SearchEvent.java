// Mobile-page platform stand-in: SearchEvent, a page event (see AbstractQueryFilterEvent for what it carries).
package kd.occ.ocepfp.core.form.event;

public class SearchEvent extends AbstractQueryFilterEvent {

    public SearchEvent(String id) {
        super(id);
    }
}
