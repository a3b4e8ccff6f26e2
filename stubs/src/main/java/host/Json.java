// Host runner: turns data entities and values into the JSON of the printed result.
package host;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;

public final class Json {

    private Json() {
    }

    /** A whole record: fields, rows of its entries; a referenced record shows as id, number and name. */
    public static Map<String, Object> record(DynamicObject object) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (object == null) {
            return null;
        }
        for (Map.Entry<String, Object> entry : object.rawValues().entrySet()) {
            map.put(entry.getKey(), value(object.get(entry.getKey()), true));
        }
        return map;
    }

    public static Object value(Object value, boolean deep) {
        if (value instanceof DynamicObjectCollection) {
            List<Object> rows = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                rows.add(row.containsProperty("fbasedataid") && row.rawValues().size() <= 2
                        ? value(row.get("fbasedataid"), false) : (deep ? record(row) : value(row, false)));
            }
            return rows;
        }
        if (value instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) value;
            // a referenced record shows brief; a plain row and an entry's row show whole
            if (deep && !object.getDataEntityType().getName().equals("plain")
                    && object.getDataEntityType().getName().equals(object.getDataEntityType().getEntityName())) {
                return brief(object);
            }
            return deep ? record(object) : brief(object);
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        if (value instanceof java.sql.Timestamp || value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                list.add(value(item, deep));
            }
            return list;
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(entry.getKey()), value(entry.getValue(), deep));
            }
            return map;
        }
        if (value != null && value.getClass().isArray()) {
            return value(Compare.values(value), deep);
        }
        if (value instanceof Enum) {
            return value.toString();
        }
        if (value == null || value instanceof Number || value instanceof Boolean || value instanceof String) {
            return value;
        }
        return JSON.parse(JSON.toJSONString(value));
    }

    private static Map<String, Object> brief(DynamicObject object) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", object.getPkValue());
        for (String key : new String[]{"number", "name"}) {
            if (object.rawValues().containsKey(key)) {
                map.put(key, value(object.rawValues().get(key), false));
            }
        }
        return map;
    }

    public static String text(Object value) {
        return JSON.toJSONString(value(value, false));
    }
}
