// Mobile-page platform stand-in: SelectDataEvent, a page event (see AbstractQueryFilterEvent for what it carries).
package kd.occ.ocepfp.core.form.event;

public class SelectDataEvent extends AbstractQueryFilterEvent {

    public SelectDataEvent(String id) {
        super(id);
    }

    /** The text the user typed in the F7 search. */
    public String getQueryText() {
        return getString("querytext");
    }
}
