// Replacement for the maker's date helpers: period starts used by the reports and cards.
package kd.occ.ocbase.common.util;

import java.util.Calendar;
import java.util.Date;

public final class DateUtil {

    private DateUtil() {
    }

    private static Calendar dayStart(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /** The date's day at 00:00. */
    public static Date getDayStart(Date date) {
        return dayStart(date).getTime();
    }

    /** Today at 00:00. */
    public static Date getTodayWee() {
        return dayStart(new Date()).getTime();
    }

    public static Date getFirstDayOfMonth(Date date) {
        Calendar calendar = dayStart(date);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    public static Date getFirstDayOfYear(Date date) {
        Calendar calendar = dayStart(date);
        calendar.set(Calendar.DAY_OF_YEAR, 1);
        return calendar.getTime();
    }

    /** The Monday of the date's week. */
    public static Date getFirstDayOfWeek(Date date) {
        Calendar calendar = dayStart(date);
        int back = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        calendar.add(Calendar.DAY_OF_MONTH, -back);
        return calendar.getTime();
    }

    /** Today's start, the given number of months back. */
    public static Date getBeforeMonth(int months) {
        Calendar calendar = dayStart(new Date());
        calendar.add(Calendar.MONTH, -months);
        return calendar.getTime();
    }

    /** The day before the date, same time of day. */
    public static Date getBeforeDay(Date date) {
        return getBeforeDay(date, 1);
    }

    /** The given number of days before the date, same time of day. */
    public static Date getBeforeDay(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        return calendar.getTime();
    }

    /** The date as text in the pattern. */
    public static String getDateFormat(Date date, String pattern) {
        return new java.text.SimpleDateFormat(pattern).format(date);
    }

    /** The date as "yyyy-MM-dd". */
    public static String getDateFormat(Date date) {
        return getDateFormat(date, "yyyy-MM-dd");
    }

    /** A "yyyy-MM-dd" text as a date; null for an empty or unreadable text. */
    public static Date getDateFormat(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return new java.text.SimpleDateFormat("yyyy-MM-dd").parse(text.trim());
        } catch (java.text.ParseException e) {
            return null;
        }
    }

    /** The year of the date, "yyyy". */
    public static String getYearFormat(Date date) {
        return getDateFormat(date, "yyyy");
    }

    /** A "yyyy-MM-dd HH:mm:ss" text (or its date part alone) as a date. */
    public static Date getDateTimeFormat(String text) {
        try {
            return new java.text.SimpleDateFormat(text.trim().length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text.trim());
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    /** Whether a payment at that time ("yyyy-MM-dd ...") was on an earlier day than today; true when the time is unknown. */
    public static boolean comparePayDate(String payTime) {
        if (payTime == null || payTime.trim().length() < 10) {
            return true;
        }
        return getDateTimeFormat(payTime.trim().substring(0, 10)).before(getTodayWee());
    }
}
