// Replacement for the maker's base-module StringUtils: the text checks its callers use.
package kd.occ.ocbase.common.util;

public final class StringUtils {

    private StringUtils() {
    }

    /** Whether the text is null or has no characters. */
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
