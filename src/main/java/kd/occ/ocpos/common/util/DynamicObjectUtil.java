/*
 * Gives null-tolerant getters over DynamicObject. Each one checks through contain that the object
 * is non-null and has the property, and otherwise returns a neutral default instead of throwing.
 * getPkValue(DynamicObject, String) chains getDynamicObject and getPkValue, so a missing reference
 * at either step ends as 0.
 */
package kd.occ.ocpos.common.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 动态对象取值：对象为空或不含该字段时返回默认值
 */
public final class DynamicObjectUtil {

    private DynamicObjectUtil() {
    }

    /**
     * Shared guard used by every getter in this class.
     */
    private static boolean contain(DynamicObject object, String field) {
        return object != null && object.containsProperty(field);
    }

    /**
     * 主键，空对象为 0
     */
    public static Long getPkValue(DynamicObject object) {
        // The key goes through CommonUtil's long conversion, so text and number keys both become a
        // long, and a blank key gives 0.
        return object == null ? 0L : CommonUtil.formatObejctToLong(object.getPkValue());
    }

    /**
     * 基础资料字段所引用数据的主键，无值为 0
     */
    public static long getPkValue(DynamicObject object, String field) {
        return getPkValue(getDynamicObject(object, field));
    }

    /**
     * 长整型值（基础资料取其主键），无值为 0
     */
    public static long getLong(DynamicObject object, String field) {
        return contain(object, field) ? object.getLong(field) : 0L;
    }

    /**
     * 布尔值，无值为 false
     */
    public static boolean getBoolean(DynamicObject object, String field) {
        return contain(object, field) && object.getBoolean(field);
    }

    /**
     * 整型值，无值为 0
     */
    public static int getInt(DynamicObject object, String field) {
        return contain(object, field) ? object.getInt(field) : 0;
    }

    /**
     * 字符串值，无值为空串
     */
    public static String getString(DynamicObject object, String field) {
        String value = contain(object, field) ? object.getString(field) : null;
        // Null is turned into an empty string both when the field is absent and when its stored
        // value is null.
        return value == null ? "" : value;
    }

    /**
     * 金额值，无值为 0
     */
    public static BigDecimal getBigDecimal(DynamicObject object, String field) {
        return contain(object, field) ? object.getBigDecimal(field) : BigDecimal.ZERO;
    }

    /**
     * 字段值，无值为 null
     */
    public static Object get(DynamicObject object, String field) {
        return contain(object, field) ? object.get(field) : null;
    }

    /**
     * 基础资料值，无值为 null
     */
    public static DynamicObject getDynamicObject(DynamicObject object, String field) {
        return contain(object, field) ? object.getDynamicObject(field) : null;
    }

    /**
     * 分录行，无值为空集合
     */
    public static DynamicObjectCollection getDynamicObjectCollection(DynamicObject object, String field) {
        // The empty collection is new and not attached to the object, so rows added to it do not
        // reach the object.
        return contain(object, field) ? object.getDynamicObjectCollection(field) : new DynamicObjectCollection();
    }
}
