// Replacement for the maker's null-safe readers of data entities.
package kd.occ.ocbase.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class DynamicObjectUtils {

    private DynamicObjectUtils() {
    }

    /** The id of a record, 0 for none. */
    public static long getPkValue(DynamicObject object) {
        if (object == null) {
            return 0L;
        }
        Object pk = object.getPkValue();
        return pk instanceof Number ? ((Number) pk).longValue() : pk == null || "".equals(pk) ? 0L : Long.parseLong(pk.toString());
    }

    /** The id of the record a field references, 0 for none. */
    public static long getPkValue(DynamicObject object, String field) {
        if (object == null || !contain(object, field)) {
            return 0L;
        }
        Object value = object.get(field);
        return value instanceof DynamicObject ? getPkValue((DynamicObject) value) : object.getLong(field);
    }

    public static boolean contain(DynamicObject object, String field) {
        return object != null && object.containsProperty(field);
    }

    /** The rows of an entry or multi-select field, an empty collection for none. */
    public static DynamicObjectCollection getDynamicObjectCollection(DynamicObject object, String field) {
        return contain(object, field) ? object.getDynamicObjectCollection(field) : new DynamicObjectCollection();
    }

    public static int getInt(DynamicObject object, String field) {
        return contain(object, field) ? object.getInt(field) : 0;
    }

    /** The field as text, "" for none. */
    public static String getString(DynamicObject object, String field) {
        if (!contain(object, field)) {
            return "";
        }
        String value = object.getString(field);
        return value == null ? "" : value;
    }
}
