/*
 * Gives lenient conversions of form and entity values to long, int, decimal, boolean and text,
 * where null or blank input gives a zero-like default. The int, string and DynamicObject
 * conversions all funnel into formatObejctToLong, and castList reuses these converters for each
 * element. checkChanged and addF7Listener work on form-plugin change events and controls.
 */
package kd.occ.ocpos.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 通用工具：类型转换、值改变判断
 */
public final class CommonUtil {

    private CommonUtil() {
    }

    /**
     * 对象转 long，空值或空串为 0
     */
    public static long formatObejctToLong(Object value) {
        // Blankness is tested on the trimmed text of any value, so " " gives 0.
        if (value == null || "".equals(value.toString().trim())) {
            return 0L;
        }
        // A base data reference converts through its primary key by recursing once on the key
        // value.
        if (value instanceof DynamicObject) {
            return formatObejctToLong(((DynamicObject) value).getPkValue());
        }
        // Fractions are truncated, so 3.9 gives 3.
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // Text goes through BigDecimal, so "12.70" gives 12; text that is not a number makes the
        // constructor throw NumberFormatException.
        return new BigDecimal(value.toString().trim()).longValue();
    }

    /**
     * 文本转 long，空值或空串为 0
     */
    public static long formatStringToLong(String value) {
        return formatObejctToLong(value);
    }

    /**
     * 日期按格式转文本，空值为空串
     */
    public static String format(java.util.Date date, String pattern) {
        // A new SimpleDateFormat is built on every call because instances are not thread-safe.
        return date == null ? "" : new java.text.SimpleDateFormat(pattern).format(date);
    }

    /**
     * 文本转 int，空串为 0
     */
    public static int formatStringToInt(String value) {
        return formatObjectToInt(value);
    }

    /**
     * 对象转 int，空值为 0
     */
    public static int formatObjectToInt(Object value) {
        return (int) formatObejctToLong(value);
    }

    /**
     * 对象转字符串，空值为空串
     */
    public static String formatStringToEmpty(Object value) {
        return value == null ? "" : value.toString();
    }

    /**
     * 集合转指定类型的列表；Long、Integer、String 由文本转换
     */
    public static <T> List<T> castList(Object value, Class<T> type) {
        List<T> list = new ArrayList<>();
        // Anything that is not a Collection, null included, gives an empty list rather than an
        // error.
        if (!(value instanceof Collection)) {
            return list;
        }
        for (Object item : (Collection<?>) value) {
            // Null elements and elements already of the target type are kept as they are, so the
            // list may hold nulls.
            if (item == null || type.isInstance(item)) {
                list.add(type.cast(item));
            } else if (type == Long.class) {
                // Reuses the long and int helpers, so "15" becomes 15L and a blank string becomes
                // 0L.
                list.add(type.cast(formatObejctToLong(item)));
            } else if (type == Integer.class) {
                list.add(type.cast(formatObjectToInt(item)));
            } else if (type == String.class) {
                list.add(type.cast(item.toString()));
            } else {
                // For any other target type, a mismatched element aborts the whole call.
                throw new ClassCastException(item.getClass().getName() + " is not " + type.getName());
            }
        }
        return list;
    }

    /**
     * 为界面上这些基础资料字段注册插件的 F7 选择前监听；不是基础资料控件的字段略过
     */
    public static void addF7Listener(AbstractFormPlugin plugin, String... keys) {
        for (String key : keys) {
            Control control = plugin.getView().getControl(key);
            // The plugin is cast to BeforeF7SelectListener, so it must implement that interface.
            // Keys whose control is missing or is not a BasedataEdit are passed over.
            if (control instanceof BasedataEdit) {
                ((BasedataEdit) control).addBeforeF7SelectListener((BeforeF7SelectListener) plugin);
            }
        }
    }

    /**
     * 值是否未真正改变：新旧值相同（基础资料按 id 比较）时返回 true
     */
    public static boolean checkChanged(ChangeData changeData) {
        Object oldValue = changeData.getOldValue();
        Object newValue = changeData.getNewValue();
        // Base data values are compared by primary key, so two loaded objects with id 100 count as
        // equal. A true result therefore means there was no real change.
        if (oldValue instanceof DynamicObject) {
            oldValue = ((DynamicObject) oldValue).getPkValue();
        }
        if (newValue instanceof DynamicObject) {
            newValue = ((DynamicObject) newValue).getPkValue();
        }
        return Objects.equals(oldValue, newValue);
    }

    /**
     * 对象转 BigDecimal，空值或空串为 0
     */
    public static BigDecimal formatObjectToDecimal(Object value) {
        if (value == null || "".equals(value.toString().trim())) {
            return BigDecimal.ZERO;
        }
        // BigDecimal input is returned as is, keeping its scale; other values are parsed from
        // their trimmed text.
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
    }

    /**
     * 对象转 boolean：true、"true"、"1" 为真，空值为假
     */
    public static boolean formatObjectToBoolean(Object value) {
        // Matching is done on trimmed text, so "TRUE" and " 1 " are true, while 2 and "yes" are
        // false.
        return value != null && ("true".equalsIgnoreCase(value.toString().trim()) || "1".equals(value.toString().trim()));
    }
}
