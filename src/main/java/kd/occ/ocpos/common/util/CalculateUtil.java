/*
 * Divides amounts at a given scale with half-up rounding.
 */
package kd.occ.ocpos.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 金额计算
 */
public final class CalculateUtil {

    private CalculateUtil() {
    }

    /**
     * 除法，按精度四舍五入；除数为空或 0 时为 0
     */
    public static BigDecimal divideSetScale(BigDecimal dividend, BigDecimal divisor, int scale) {
        // Null operands and a zero divisor return zero instead of throwing. For example, 10 / 3 at
        // scale 2 gives 3.33, and 10 / 0 gives 0.00.
        if (dividend == null || divisor == null || divisor.signum() == 0) {
            return BigDecimal.ZERO.setScale(scale);
        }
        return dividend.divide(divisor, scale, RoundingMode.HALF_UP);
    }
}
