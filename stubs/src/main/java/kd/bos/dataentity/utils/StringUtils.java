// Stand-in for the host platform's string helpers.
package kd.bos.dataentity.utils;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean isBlank(Object value) {
        return value == null || isBlank(value.toString());
    }

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static boolean isNotBlank(String text) {
        return !isBlank(text);
    }

    /** A value is blank when null or its text is blank. */
    public static boolean isNotBlank(Object value) {
        return value != null && isNotBlank(value.toString());
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static String join(Object[] items, char separator) {
        return join(items, String.valueOf(separator));
    }

    public static String join(Object[] items, String separator) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            text.append(i == 0 ? "" : separator).append(items[i]);
        }
        return text.toString();
    }

    /** The text before the last separator, the whole text without one. */
    public static String substringBeforeLast(String text, String separator) {
        int at = text == null || separator == null || separator.isEmpty() ? -1 : text.lastIndexOf(separator);
        return at < 0 ? text : text.substring(0, at);
    }

    /** The parts of the text between any of the separator characters, empty parts left out; null for null. */
    public static String[] split(String text, String separators) {
        return text == null ? null : org.apache.commons.lang3.StringUtils.split(text, separators);
    }
}
