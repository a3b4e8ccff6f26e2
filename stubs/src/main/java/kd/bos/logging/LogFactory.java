// Stand-in for the host platform's log factory: writes to standard error.
package kd.bos.logging;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type, String app) {
        return getLog(type);
    }

    /**
     * This stub prints messages to standard error with level and class name, unlike the platform's
     * configured log.
     */
    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            @Override
            public void info(String message) {
                System.err.println("INFO " + name + ": " + message);
            }

            @Override
            public void warn(String message) {
                System.err.println("WARN " + name + ": " + message);
            }

            @Override
            public void error(String message) {
                System.err.println("ERROR " + name + ": " + message);
            }

            @Override
            public void error(String message, Throwable e) {
                System.err.println("ERROR " + name + ": " + message + " " + e);
            }

            @Override
            public void error(Throwable e) {
                System.err.println("ERROR " + name + ": " + e);
            }

            @Override
            public void debug(String message) {
                // debug output is off
            }
        };
    }
}
