// Replacement for the maker's general helpers.
package kd.occ.ocbase.common.util;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public final class CommonUtils {

    private CommonUtils() {
    }

    /** Null, a blank string, or an empty collection, map or array. */
    public static boolean isNull(Object value) {
        if (value instanceof CharSequence) {
            return value.toString().trim().isEmpty();
        }
        if (value instanceof java.util.Collection) {
            return ((java.util.Collection<?>) value).isEmpty();
        }
        if (value instanceof java.util.Map) {
            return ((java.util.Map<?, ?>) value).isEmpty();
        }
        if (value instanceof Object[]) {
            return ((Object[]) value).length == 0;
        }
        return value == null;
    }

    /**
     * A field's value as {id, name}: a reference gives its record's id and name (its number for the
     * key named currencyKey), any other field its value for both.
     */
    public static JSONObject getValue(DynamicObject dataEntity, IDataEntityProperty property, String key, String currencyKey) {
        JSONObject value = new JSONObject();
        Object raw = dataEntity.get(key);
        if (raw instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) raw;
            value.put("id", ref.getPkValue());
            Object name = ref.get(key.equals(currencyKey) ? "number" : "name");
            value.put("name", name instanceof LocaleString ? ((LocaleString) name).getLocaleValue() : name);
        } else {
            value.put("id", raw);
            value.put("name", raw);
        }
        return value;
    }
}
