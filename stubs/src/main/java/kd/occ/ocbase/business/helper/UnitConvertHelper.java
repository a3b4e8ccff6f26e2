// Replacement for the maker's unit conversion: rates are bd_measureunitconv records (srcunit to desunit as numerator / denominator).
package kd.occ.ocbase.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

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
        DynamicObject conv = conversion(materialId, srcUnitId, destUnitId);
        if (conv != null) {
            return qty.multiply(conv.getBigDecimal("numerator")).divide(conv.getBigDecimal("denominator"), 10, RoundingMode.HALF_UP).stripTrailingZeros();
        }
        conv = conversion(materialId, destUnitId, srcUnitId);
        if (conv != null) {
            return qty.multiply(conv.getBigDecimal("denominator")).divide(conv.getBigDecimal("numerator"), 10, RoundingMode.HALF_UP).stripTrailingZeros();
        }
        return qty;
    }

    /** The material's own conversion between the units, else the one for any material (BaseDataServiceHelper.getMUConv). */
    private static DynamicObject conversion(long materialId, long srcUnitId, long destUnitId) {
        DynamicObject conv = BaseDataServiceHelper.getMUConv(materialId, srcUnitId, destUnitId);
        return conv == null || conv.getBigDecimal("numerator").signum() == 0 || conv.getBigDecimal("denominator").signum() == 0 ? null : conv;
    }
}
