/*
 * Invoice status codes in the order a bill passes through them: not applied, then applied, then
 * invoiced.
 */
package kd.occ.ocpos.common.enums;

/**
 * 开票状态：A 未申请，B 已申请（开票中），C 已开票
 */
public enum InvoiceStatusEnum {

    NO_APPLY_INVOICE("A"),
    APPLY_INVOICE("B"),
    FIN_INVOICE("C");

    private final String value;

    InvoiceStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
