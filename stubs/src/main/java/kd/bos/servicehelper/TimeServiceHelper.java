// Stand-in for the host platform's server time.
package kd.bos.servicehelper;

import java.util.Calendar;
import java.util.Date;

public final class TimeServiceHelper {

    private TimeServiceHelper() {
    }

    public static String getDateTimeFormatString() {
        return "yyyy-MM-dd HH:mm:ss";
    }

    public static Date now() {
        return new Date();
    }

    /** Today at 00:00:00. */
    public static Date today() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
