// Mobile-page platform stand-in: ClickEvent, a page event (see AbstractQueryFilterEvent for what it carries).
package kd.occ.ocepfp.core.form.event;

public class ClickEvent extends AbstractQueryFilterEvent {

    public ClickEvent(String id) {
        super(id);
    }

    /** The spec field of the parent page that the spec page was opened for. */
    public String getParentAuxptyId() {
        return getString("parentauxptyid");
    }
}
