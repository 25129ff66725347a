// Stand-in for the Introscope agent's logger (not available here): writes to stderr;
// debug and trace only when -Dintroscope.agent.log.level=debug (or trace) asks for them.
package com.wily.introscope.agent.trace.intelligent;

public class Logger {

    public interface ILoggingHandler {
        void logError(String message);
        void logException(String message, Throwable t);
        void logWarningMessage(String message);
        void logInfoMessage(String message);
        void logDebugMessage(String message);
        void logDebugMessage(String message, Throwable t);
        void logTraceMessage(String message);
        boolean isDebugEnabled();
        boolean isTraceEnabled();
    }

    public static ILoggingHandler getLogger() {
        return new StandardErrorHandler();
    }

    private static class StandardErrorHandler implements ILoggingHandler {
        private static void log(String level, String message, Throwable t) {
            System.err.println("[" + level + "] [RemoteJMX] " + message);
            if (t != null) {
                t.printStackTrace();
            }
        }

        public void logError(String message) {
            log("ERROR", message, null);
        }

        public void logException(String message, Throwable t) {
            log("ERROR", message, t);
        }

        public void logWarningMessage(String message) {
            log("WARN", message, null);
        }

        public void logInfoMessage(String message) {
            log("INFO", message, null);
        }

        public void logDebugMessage(String message) {
            logDebugMessage(message, null);
        }

        public void logDebugMessage(String message, Throwable t) {
            if (isDebugEnabled()) {
                log("DEBUG", message, t);
            }
        }

        public void logTraceMessage(String message) {
            if (isTraceEnabled()) {
                log("TRACE", message, null);
            }
        }

        public boolean isDebugEnabled() {
            return isTraceEnabled() || "debug".equalsIgnoreCase(System.getProperty("introscope.agent.log.level"));
        }

        public boolean isTraceEnabled() {
            return "trace".equalsIgnoreCase(System.getProperty("introscope.agent.log.level"));
        }

    }
}
