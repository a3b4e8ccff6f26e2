/*
 * Parses date-time text in one of three layouts, picked by the shape of the text, and offers two
 * small conversions on Date values. Parsing is strict, and getBeforeDay delegates to the ocbase
 * DateUtil.
 */
package kd.occ.ocpos.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

/**
 * 日期工具：银行终端回传的紧凑日期时间文本
 */
public final class DateUtil {

    private DateUtil() {
    }

    /**
     * 解析终端回传的时间：yyyyMMddHHmmss、yyyyMMdd（只有日期）或 yyyy-MM-dd HH:mm:ss
     */
    public static Date stringDateFormat(String text) throws ParseException {
        if (text == null) {
            // Null is reported as a ParseException at offset 0, so callers only have to handle one
            // exception type.
            throw new ParseException("null", 0);
        }
        String value = text.trim();
        // A dash selects the dashed layout and exactly 8 characters selects date only. Anything
        // else is read in the 14-character compact form.
        String pattern = value.contains("-") ? "yyyy-MM-dd HH:mm:ss" : value.length() == 8 ? "yyyyMMdd" : "yyyyMMddHHmmss";
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
        // over.
        format.setLenient(false);
        return format.parse(value);
    }

    /**
     * 当天零点（本地时区）的日期
     */
    public static Date asDate(LocalDate localDate) {
        // Uses the JVM's default time zone, so the same LocalDate maps to different instants on
        // servers configured with different zones.
        return Date.from(localDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * 日期的 days 天前（负数为之后），时分秒不变
     */
    public static Date getBeforeDay(Date date, int days) {
        return kd.occ.ocbase.common.util.DateUtil.getBeforeDay(date, days);
    }
}
