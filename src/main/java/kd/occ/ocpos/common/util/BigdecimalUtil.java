/*
 * Renders an amount as Chinese uppercase money text. number2CNMoney rounds to cents and handles
 * the sign, jiao and fen. It hands the integer yuan part to integerText, which spells it out in
 * four-digit sections using the digit, place and section tables.
 */
package kd.occ.ocpos.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 金额工具
 */
public final class BigdecimalUtil {

    private static final String[] DIGITS = {"零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌", "玖"};
    private static final String[] UNITS = {"", "拾", "佰", "仟"};
    private static final String[] SECTIONS = {"", "万", "亿", "万亿"};

    private BigdecimalUtil() {
    }

    /**
     * 金额转中文大写，如 12.50 为“壹拾贰元伍角”，100 为“壹佰元整”
     */
    public static String number2CNMoney(BigDecimal amount) {
        // Rounding happens first, so 0.004 becomes 0.00 and returns the zero text, while 0.005
        // becomes 0.01.
        BigDecimal value = amount.setScale(2, RoundingMode.HALF_UP);
        if (value.signum() == 0) {
            return "零元整";
        }
        StringBuilder text = new StringBuilder(value.signum() < 0 ? "负" : "");
        value = value.abs();
        // After abs, longValue drops the cents, which are then recovered as a two-digit int; for
        // example, 12.50 gives yuan 12 and cents 50.
        long yuan = value.longValue();
        int cents = value.subtract(new BigDecimal(yuan)).movePointRight(2).intValue();
        if (yuan > 0) {
            text.append(integerText(yuan)).append("元");
        }
        int jiao = cents / 10;
        int fen = cents % 10;
        if (cents == 0) {
            return text.append("整").toString();
        }
        if (jiao > 0) {
            text.append(DIGITS[jiao]).append("角");
        } else if (yuan > 0) {
            text.append("零");
        }
        if (fen > 0) {
            text.append(DIGITS[fen]).append("分");
        }
        return text.toString();
    }

    private static String integerText(long number) {
        StringBuilder text = new StringBuilder();
        int section = 0;
        boolean zero = false;
        while (number > 0) {
            int part = (int) (number % 10000);
            StringBuilder partText = new StringBuilder();
            boolean partZero = false;
            // Digits are read from the lowest place upward and prepended. A zero digit sets
            // partZero only once a lower nonzero digit is written, so trailing zeros stay silent
            // and a gap inserts one zero: 1005 gives 壹仟零伍, and 1000 gives 壹仟.
            for (int i = 0; i < 4 && part > 0; i++) {
                int digit = part % 10;
                if (digit == 0) {
                    partZero = partText.length() > 0;
                } else {
                    partText.insert(0, DIGITS[digit] + UNITS[i] + (partZero ? "零" : ""));
                    partZero = false;
                }
                part /= 10;
            }
            int full = (int) (number % 10000);
            if (full > 0) {
                text.insert(0, partText + SECTIONS[section] + (zero ? "零" : ""));
            }
            // zero carries into the next higher section. A section under 1000, or an all-zero
            // section below text already written, makes the higher section end with 零. For
            // example, 10005 gives 壹万零伍 and 100000005 gives 壹亿零伍.
            zero = full > 0 && full < 1000 || (full == 0 && text.length() > 0);
            number /= 10000;
            section++;
        }
        return text.toString();
    }
}
