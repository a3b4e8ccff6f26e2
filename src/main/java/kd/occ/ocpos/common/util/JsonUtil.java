/*
 * Thin wrappers over fastjson's JSON class, so that callers convert objects to JSON text and back
 * through one place using the library's default settings.
 */
package kd.occ.ocpos.common.util;

import com.alibaba.fastjson.JSON;

/**
 * JSON 文本与对象互转
 */
public final class JsonUtil {

    private JsonUtil() {
    }

    /**
     * 对象转 JSON 文本
     */
    public static String toJson(Object object) {
        return JSON.toJSONString(object);
    }

    /**
     * JSON 文本转为指定类型的对象
     */
    public static <T> T fromJson(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }
}
