// Mobile-page platform stand-in: ListFormData, the values of a list page and the rows the list shows.
package kd.occ.ocepfp.core.form.view.base;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ListFormData extends AbstractFormData {

    private DynamicObjectCollection rows = new DynamicObjectCollection();

    public DynamicObjectCollection getRows() {
        return rows;
    }

    public void setRows(DynamicObjectCollection rows) {
        this.rows = rows == null ? new DynamicObjectCollection() : rows;
    }

    /** An entry of the page, or the list's own rows where the page holds no such entry. */
    @Override
    public DynamicObjectCollection getEntryRowData(String entry) {
        Object own = getDataObject().get(entry);
        return own instanceof DynamicObjectCollection && !((DynamicObjectCollection) own).isEmpty()
            ? (DynamicObjectCollection) own : rows;
    }

    public void updateEntryValue(String key, int row, Object value) {
        rows.get(row).set(key, value);
    }

    @Override
    protected DynamicObjectCollection rowsOf(String key) {
        return rows.isEmpty() || (key != null && !rows.get(0).containsProperty(key)) ? super.rowsOf(key) : rows;
    }
}
