// Stand-in for the host platform's configuration client text helpers.
package kd.bos.config.client.util;

public final class StringUtils {

    private StringUtils() {
    }

    /** Whether the text holds something: not null and not empty. */
    public static boolean isNotNull(String text) {
        return text != null && !text.isEmpty();
    }
}
