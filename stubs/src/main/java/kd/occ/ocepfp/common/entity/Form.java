// Mobile-page platform stand-in: Form, the request a page sent to the portal (its fields, e.g. "eventparam").
package kd.occ.ocepfp.common.entity;

import java.util.LinkedHashMap;

public class Form extends LinkedHashMap<String, Object> {

    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value instanceof String ? (String) value : com.alibaba.fastjson.JSON.toJSONString(value);
    }
}
