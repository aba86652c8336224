/* Stand-in for the host platform: loggers. Info and warnings are dropped; errors go to stderr. */
package kd.bos.logging;

public class LogFactory {

    private static final Log LOG = new Log() {
        @Override
        public void info(String msg, Object... args) {
        }

        @Override
        public void warn(String msg, Object... args) {
        }

        @Override
        public void error(String msg, Object... args) {
            System.err.println("ERROR " + msg);
            for (Object arg : args) {
                if (arg instanceof Throwable) {
                    ((Throwable) arg).printStackTrace();
                }
            }
        }

        @Override
        public boolean isErrorEnabled() {
            return true;
        }
    };

    /**
     * This stub ignores the class and returns one shared logger, unlike the platform, which gives
     * each class its own logger.
     */
    public static Log getLog(Class<?> type) {
        return LOG;
    }
}
