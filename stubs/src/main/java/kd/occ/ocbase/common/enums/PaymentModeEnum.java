// Replacement for the maker's payment mode enum: each mode's name and the id of its ocdbd_paymode record.
package kd.occ.ocbase.common.enums;

/** The ids are those the pay dialogs' cases name: WeChat 1, cash 3, coupon 4, wipe 7, deposit 14, credit 15, compensation 21, stages 26, aggregated 29. */
public enum PaymentModeEnum {
    cashpay(3L), coupon(4L), creditpay(15L), installmentpay(26L), EqualValuePay(5L), CustomerCompensation(21L),
    wechatpayment(1L), kingdeefinancepay(29L), giftvoucherpay(4L), deposit(14L), ignoredecimal(7L), tosettleaccounts(15L);

    private final long key;

    PaymentModeEnum(long key) {
        this.key = key;
    }

    public long getKey() {
        return key;
    }

    /** The id of the mode of that name (any case), 0 for none. */
    public static long getKey(String name) {
        for (PaymentModeEnum mode : values()) {
            if (mode.name().equalsIgnoreCase(name)) {
                return mode.key;
            }
        }
        return 0L;
    }
}
