// Stand-in for the host platform's ORM string helpers.
package kd.bos.orm.util;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /** A value is empty when it is null or its text is "". */
    public static boolean isEmpty(Object value) {
        return value == null || value.toString().isEmpty();
    }
}
