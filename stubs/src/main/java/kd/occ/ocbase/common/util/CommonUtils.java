// Replacement for the maker's general helpers.
package kd.occ.ocbase.common.util;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public final class CommonUtils {

    private CommonUtils() {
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
