// Replacement for the maker's unit conversion: rates are bd_measureunitconv records (srcunit to desunit as numerator / denominator).
package kd.occ.ocbase.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class UnitConvertHelper {

    private UnitConvertHelper() {
    }

    /**
     * A quantity of the material in one unit expressed in another: by the conversion from source to destination, else the
     * inverse of the reverse one; the same unit, or units without a conversion, keep the quantity.
     */
    public static BigDecimal calculateDestQty(BigDecimal qty, long materialId, long srcUnitId, long destUnitId) {
        if (qty == null || srcUnitId == destUnitId) {
            return qty;
        }
        DynamicObject conv = conversion(srcUnitId, destUnitId);
        if (conv != null) {
            return qty.multiply(conv.getBigDecimal("numerator")).divide(conv.getBigDecimal("denominator"), 10, RoundingMode.HALF_UP).stripTrailingZeros();
        }
        conv = conversion(destUnitId, srcUnitId);
        if (conv != null) {
            return qty.multiply(conv.getBigDecimal("denominator")).divide(conv.getBigDecimal("numerator"), 10, RoundingMode.HALF_UP).stripTrailingZeros();
        }
        return qty;
    }

    private static DynamicObject conversion(long srcUnitId, long destUnitId) {
        QFilter filter = new QFilter("srcunit", "=", srcUnitId).and("desunit", "=", destUnitId);
        DynamicObject conv = BusinessDataServiceHelper.loadSingle("bd_measureunitconv", "numerator,denominator", filter.toArray());
        return conv == null || conv.getBigDecimal("numerator").signum() == 0 || conv.getBigDecimal("denominator").signum() == 0 ? null : conv;
    }
}
