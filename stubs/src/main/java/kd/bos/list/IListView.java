// Stand-in for the host platform's list view.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {

    IListModel getListModel();

    String getBillFormId();

    Object getFocusRowPkId();

    ListSelectedRowCollection getSelectedRows();

    /** The row that has the focus, or null. */
    kd.bos.entity.datamodel.ListSelectedRow getCurrentSelectedRowInfo();

    /** Queries the list's rows again. */
    void refresh();
}
