/*
 * Copies the warehouse and location of the selected detail row into every other row of the same
 * entry on an open form, then refreshes the grid.
 */
package kd.occ.ocpos.business.inventory;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 批量填写：把明细（entryentity）当前行的仓库、仓位填到其余各行
 */
public final class FillBatchHelper {

    private static final String ENTRY = "entryentity";
    private static final String[] FIELDS = {"warehouse", "location"};

    private FillBatchHelper() {
    }

    public static void batchFill(IFormView view) {
        IDataModel model = view.getModel();
        int current = model.getEntryCurrentRowIndex(ENTRY);
        int rows = model.getEntryRowCount(ENTRY);
        // With no selected row (index -1) nothing is copied; an empty value on the current row is
        // still copied and clears the other rows.
        if (current < 0 || current >= rows) {
            return;
        }
        for (String field : FIELDS) {
            Object value = model.getValue(field, current);
            for (int row = 0; row < rows; row++) {
                if (row != current) {
                    model.setValue(field, value, row);
                }
            }
        }
        view.updateView(ENTRY);
    }
}
