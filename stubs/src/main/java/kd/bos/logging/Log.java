// Stand-in for the host platform's log.
package kd.bos.logging;

public interface Log {

    void info(String message);

    /** A message with placeholders ({} or %s) filled by the arguments. */
    default void info(String format, Object... args) {
        String text = format;
        for (Object arg : args) {
            text = text.contains("{}") ? text.replaceFirst("\\{\\}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)))
                : text.replaceFirst("%s", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
        }
        info(text);
    }

    void warn(String message);

    void error(String message);

    void error(String message, Throwable e);

    void error(Throwable e);

    void debug(String message);
}
