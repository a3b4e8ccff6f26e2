// Replacement for the maker's number conversion helpers.
package kd.occ.ocbase.common.util;

import java.math.BigDecimal;

public final class BigDecimalUtil {

    private BigDecimalUtil() {
    }

    /** A value as a number: null or blank text is zero. */
    public static BigDecimal toBigDecimal(Object value) {
        if (value == null || value.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
    }
}
