// Host platform stand-in: DateUtils of the login utilities, a date written with a pattern.
package kd.bos.login.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateUtils {

    private DateUtils() {
    }

    /** The date in the pattern given first (default yyyy-MM-dd HH:mm:ss); null for no date. */
    public static String formatDate(Date date, Object... args) {
        if (date == null) {
            return null;
        }
        String pattern = args == null || args.length == 0 || args[0] == null ? "yyyy-MM-dd HH:mm:ss" : args[0].toString();
        return new SimpleDateFormat(pattern).format(date);
    }
}
