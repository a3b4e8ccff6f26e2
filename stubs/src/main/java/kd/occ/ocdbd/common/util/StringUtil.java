// Replacement for the maker's data module text helpers: the text of an error for a log.
package kd.occ.ocdbd.common.util;

public final class StringUtil {

    private StringUtil() {
    }

    /** The error's class and message, as a log line shows it. */
    public static String getErrorMsg(Throwable error) {
        return error.getClass().getName() + ": " + error.getMessage();
    }
}
