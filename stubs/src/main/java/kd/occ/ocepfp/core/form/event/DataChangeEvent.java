// Mobile-page platform stand-in: DataChangeEvent, a page event (see AbstractQueryFilterEvent for what it carries).
package kd.occ.ocepfp.core.form.event;

public class DataChangeEvent extends AbstractQueryFilterEvent {

    public DataChangeEvent(String id) {
        super(id);
    }

    /** The row of the changed field (-1 for a header field). */
    public int getRow() {
        return getCurrentRow() == null ? -1 : getCurrentRow().getRow();
    }
}
