// Stand-in for the host platform's string checks of its early-warning kit.
package kd.bos.entity.earlywarn.kit;

public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }
}
