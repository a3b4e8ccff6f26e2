// Stand-in for the host platform's data entity serializer: records as a JSON array, references by id.
package kd.bos.servicehelper.util;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class DynamicObjectSerializeUtil {

    private DynamicObjectSerializeUtil() {
    }

    /**
     * The type argument is ignored in this stub, unlike the platform, which serializes by it.
     */
    public static String serialize(Object[] objects, DynamicObjectType type) {
        JSONArray array = new JSONArray();
        for (Object object : objects) {
            array.add(plain((DynamicObject) object));
        }
        return array.toJSONString();
    }

    private static Map<String, Object> plain(DynamicObject object) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : object.rawValues().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(plain(row));
                }
                value = rows;
            }
            map.put(entry.getKey(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        return map;
    }

    /** The records of the text, typed by the type given; a reference read back as its id. */
    public static Object[] deserialize(String text, DynamicObjectType type) {
        JSONArray array = JSON.parseArray(text);
        Object[] objects = new Object[array == null ? 0 : array.size()];
        for (int i = 0; i < objects.length; i++) {
            JSONObject json = array.getJSONObject(i);
            for (Map.Entry<String, Object> entry : json.entrySet()) {
                if (entry.getValue() instanceof JSONObject && ((JSONObject) entry.getValue()).containsKey("id")) {
                    entry.setValue(((JSONObject) entry.getValue()).get("id"));
                }
            }
            objects[i] = host.Store.build(type, type.getEntityName(), json);
        }
        return objects;
    }
}
