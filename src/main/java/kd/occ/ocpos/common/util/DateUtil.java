package kd.occ.ocpos.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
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
            throw new ParseException("null", 0);
        }
        String value = text.trim();
        String pattern = value.contains("-") ? "yyyy-MM-dd HH:mm:ss" : value.length() == 8 ? "yyyyMMdd" : "yyyyMMddHHmmss";
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        return format.parse(value);
    }
}
