// Mobile-page platform stand-in: StringUtil, blank checks on text.
package kd.occ.ocepfp.common.util;

public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isNull(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotNull(Object value) {
        return !isNull(value);
    }
}
