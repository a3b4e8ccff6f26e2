/*
 * Holds a shared default value for online store fields; the class cannot be instantiated.
 */
package kd.occ.ocpos.common.consts;

import java.math.BigDecimal;

/**
 * 线上门店字段的缺省值
 */
public final class OlstoreDefaultValue {

    /** 金额的缺省值 0 */
    public static final BigDecimal DFV_BigDecimal_Zero = BigDecimal.ZERO;

    private OlstoreDefaultValue() {
    }
}
