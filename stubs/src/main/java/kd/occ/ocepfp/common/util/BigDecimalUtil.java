// Mobile-page platform stand-in: BigDecimalUtil, a value the front sent made a number (blank is zero).
package kd.occ.ocepfp.common.util;

import java.math.BigDecimal;

public final class BigDecimalUtil {

    private BigDecimalUtil() {
    }

    public static BigDecimal toBigDecimal(Object value) {
        return kd.occ.ocbase.common.util.BigDecimalUtil.toBigDecimal(value);
    }
}
