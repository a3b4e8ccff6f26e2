// Stand-in for the host platform's bill list control: the rows are those the runner's list view shows.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.AbstractGrid;

public class BillList extends AbstractGrid {

    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) view).getSelectedRows();
    }

    public Object getFocusRowPkId() {
        return ((IListView) view).getFocusRowPkId();
    }
}
