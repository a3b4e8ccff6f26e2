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

    /** Sets a reference field of the model by id; an id of 0 or less clears it. */
    public static void setBaseDataByPkValue(kd.bos.entity.datamodel.IDataModel model, String field, long id) {
        if (id > 0L) {
            model.setItemValueByID(field, id);
        } else {
            model.setValue(field, null);
        }
    }

    /** As above, for an id held as an object (a number, a numeric text, a record or null). */
    public static void setBaseDataByPkValue(kd.bos.entity.datamodel.IDataModel model, String field, Object id) {
        String text = id instanceof DynamicObject ? String.valueOf(((DynamicObject) id).getPkValue()) : String.valueOf(id);
        setBaseDataByPkValue(model, field, text.matches("-?\\d+") ? Long.parseLong(text) : 0L);
    }

    /** As above, on a row of the field's entry. */
    public static void setBaseDataByPkValue(kd.bos.entity.datamodel.IDataModel model, String field, long id, int row) {
        if (id > 0L) {
            model.setItemValueByID(field, id, row);
        } else {
            model.setValue(field, null, row);
        }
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

    public static Object get(DynamicObject object, String field) {
        return contain(object, field) ? object.get(field) : null;
    }

    /** The record a reference field holds, null for none. */
    public static DynamicObject getDynamicObject(DynamicObject object, String field) {
        return contain(object, field) ? object.getDynamicObject(field) : null;
    }

    public static boolean getBoolean(DynamicObject object, String field) {
        return contain(object, field) && object.getBoolean(field);
    }

    public static long getLong(DynamicObject object, String field) {
        return contain(object, field) ? object.getLong(field) : 0L;
    }

    /** The field as a number, zero for none. */
    public static java.math.BigDecimal getBigDecimal(DynamicObject object, String field) {
        java.math.BigDecimal value = contain(object, field) ? object.getBigDecimal(field) : null;
        return value == null ? java.math.BigDecimal.ZERO : value;
    }

    public static java.util.Date getDate(DynamicObject object, String field) {
        return contain(object, field) ? object.getDate(field) : null;
    }

    /** The id of the record a field references (the field's own value when it holds no record), null for none. */
    public static Object getPkId(DynamicObject object, String field) {
        Object value = get(object, field);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    /** That id as text, "" for none. */
    public static String getStrPkValue(DynamicObject object, String field) {
        Object pk = getPkId(object, field);
        return pk == null ? "" : pk.toString();
    }
}
