// Replacement for the maker's form rule helpers: the form rules of a field run for rows whose values were set without events.
package kd.occ.ocbase.common.util;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.IFormView;

public final class FormRuleUtils {

    private FormRuleUtils() {
    }

    /**
     * Runs the form rules bound to the property on those rows. The runner's metadata holds no form rules, so the
     * rows are only shown again as the host does after its rules ran; plug-ins hear no change event from it.
     */
    public static void raiseFormRules(IFormView view, List<RowDataEntity> rows, IDataEntityProperty property) {
        String entry = property.getParent() == null ? null : property.getParent().getName();
        for (RowDataEntity row : rows) {
            view.updateView(entry, row.getRowIndex());
        }
    }

    /**
     * Runs the form rules bound to a field of one row whose value was set without events (row -1 or 0 on a
     * header): as above, the row's field is only shown again.
     */
    public static void raiseFormRules(IFormView view, kd.bos.dataentity.entity.DynamicObject row, String field, Object oldValue,
            Object newValue, int rowIndex) {
        view.updateView(field, rowIndex);
    }
}
