// Replacement for the maker's base-module CalendarUtil: the dates its callers ask for.
package kd.occ.ocbase.common.util;

import java.util.Calendar;
import java.util.Date;

public final class CalendarUtil {

    private CalendarUtil() {
    }

    /** This time tomorrow. */
    public static Date getNextDayTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(kd.bos.servicehelper.TimeServiceHelper.now());
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    /** Now. */
    public static Date getNowTime() {
        return kd.bos.servicehelper.TimeServiceHelper.now();
    }
}
