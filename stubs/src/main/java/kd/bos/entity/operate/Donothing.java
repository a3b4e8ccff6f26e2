// Stand-in for the host platform's operation of type "do nothing": it only carries the list rows it was started on.
package kd.bos.entity.operate;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;

public class Donothing extends FormOperate {

    private final IFormView view;

    public Donothing(String operateKey, IFormView view) {
        super(operateKey);
        this.view = view;
    }

    /** The list row that had the focus. */
    public ListSelectedRow getListFocusRow() {
        return ((IListView) view).getCurrentSelectedRowInfo();
    }

    public ListSelectedRowCollection getListSelectedData() {
        return ((IListView) view).getSelectedRows();
    }
}
