// Mobile-page platform stand-in: GetEnableGroupEvent, a page event (see AbstractQueryFilterEvent for what it carries).
package kd.occ.ocepfp.core.form.event;

public class GetEnableGroupEvent extends AbstractQueryFilterEvent {

    public GetEnableGroupEvent(String id) {
        super(id);
    }
}
