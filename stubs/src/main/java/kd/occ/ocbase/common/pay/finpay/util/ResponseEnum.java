// Replacement for the maker's finance pay answer codes (bizCode): a trade done, or still being processed.
package kd.occ.ocbase.common.pay.finpay.util;

public enum ResponseEnum {
    TRADE_SUCCESS("0000"), TRADE_PROCESSING("0001");

    private final String code;

    ResponseEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
