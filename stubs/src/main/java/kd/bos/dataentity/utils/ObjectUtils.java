// Stand-in for the host platform's object helpers.
package kd.bos.dataentity.utils;

import java.util.Collection;
import java.util.Map;

/**
 * Empty means null, empty text, collection or map, or a zero-length array; other objects never
 * are. Arrays print as {a, b}.
 */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return ((CharSequence) value).length() == 0;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        return value.getClass().isArray() && java.lang.reflect.Array.getLength(value) == 0;
    }

    public static boolean nullSafeEquals(Object a, Object b) {
        return java.util.Objects.equals(a, b);
    }

    /** The value's text: "null" for null, an array's items in braces. */
    public static String nullSafeToString(Object value) {
        if (value != null && value.getClass().isArray()) {
            StringBuilder text = new StringBuilder("{");
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                text.append(i == 0 ? "" : ", ").append(java.lang.reflect.Array.get(value, i));
            }
            return text.append('}').toString();
        }
        return String.valueOf(value);
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }
}
