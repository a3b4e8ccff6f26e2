/*
 * Shifts dates for shelf life through the private add helper. That helper maps year and month to
 * calendar fields and treats any other unit, including null, as days.
 */
package kd.occ.ocpos.business.inventory;

import java.util.Calendar;
import java.util.Date;

/**
 * 保质期：由生产日期与保质期（单位 day、month、year）算到期日期，及按提前期算到期预警日期
 */
public final class ShelfLifeDateHelper {

    private ShelfLifeDateHelper() {
    }

    /**
     * 到期日期 = 日期 + 保质期；到期日计算方式为 "2" 时含生产当天，再减一天（保质期为负时反推生产日期，同理加一天）。
     * 例：2026-01-01 生产、保质期 10 天，方式 1 得 2026-01-11，方式 2 得 2026-01-10
     */
    public static Date shelfLifeDateCal(String shelfLifeUnit, int shelfLife, Date date, String calculationForEndDate) {
        Date result = add(date, shelfLifeUnit, shelfLife);
        if ("2".equals(calculationForEndDate)) {
            // For a negative shelf life the correction is reversed: an expiry on the 20th with -10
            // days gives the 10th, then the 11th, so the 11th to the 20th spans ten days
            // inclusive.
            result = add(result, "day", shelfLife < 0 ? 1 : -1);
        }
        return result;
    }

    /** 到期预警日期 = 到期日期 − 提前期（单位 day、month、year） */
    public static Date getDateOfOverdue(String leadTimeUnit, int leadTime, Date expiryDate) {
        return add(expiryDate, leadTimeUnit, -leadTime);
    }

    private static Date add(Date date, String unit, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add("year".equals(unit) ? Calendar.YEAR : "month".equals(unit) ? Calendar.MONTH : Calendar.DAY_OF_MONTH, amount);
        return calendar.getTime();
    }
}
