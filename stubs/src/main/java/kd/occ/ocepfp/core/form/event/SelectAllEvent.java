// Mobile-page platform stand-in: SelectAllEvent, a page event (see AbstractQueryFilterEvent for what it carries).
package kd.occ.ocepfp.core.form.event;

public class SelectAllEvent extends AbstractQueryFilterEvent {

    public SelectAllEvent(String id) {
        super(id);
    }

    /** Whether the user ticked "select all". */
    public boolean isAllSelected() {
        return Boolean.TRUE.equals(getEventParam().getBoolean("allselected"));
    }
}
