// Replacement for the maker's precision helper: a quantity rounded as the unit on its row says.
package kd.occ.ocbase.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

public final class PrecisionAccountHelper {

    private PrecisionAccountHelper() {
    }

    /**
     * The quantity at the unit's precision, by its precisionaccount (1 half up, 2 half even, 3 down; half up when unset);
     * unchanged without a unit on the row.
     */
    public static BigDecimal dealWithprecision(IDataModel model, String unitField, int row, BigDecimal qty) {
        DynamicObject unit = (DynamicObject) model.getValue(unitField, row);
        if (unit == null || qty == null) {
            return qty;
        }
        String account = unit.getString("precisionaccount");
        RoundingMode mode = "2".equals(account) ? RoundingMode.HALF_EVEN : "3".equals(account) ? RoundingMode.DOWN : RoundingMode.HALF_UP;
        return qty.setScale(unit.getInt("precision"), mode);
    }
}
