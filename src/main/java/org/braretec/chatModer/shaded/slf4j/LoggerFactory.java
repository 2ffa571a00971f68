/*
 * Maps slf4j-style Logger calls onto java.util.logging. getLogger asks FACTORY for a new
 * JulLogger, which looks up the java.util.logging logger of the same name. Every level check or
 * message call then forwards to isLoggable or log with the matching Level. No state is kept beyond
 * each wrapper's reference to its named logger.
 */
package org.braretec.chatModer.shaded.slf4j;

import java.util.logging.Level;

/**
 * Hands out loggers that write to java.util.logging, the log a Bukkit server prints: trace as
 * FINEST, debug as FINE, info as INFO, warn as WARNING and error as SEVERE.
 */
public final class LoggerFactory {
    /**
     * The constructor reference fills ILoggerFactory's single method, so each getLogger call
     * builds a fresh wrapper.
     */
    private static final ILoggerFactory FACTORY = JulLogger::new;

    private LoggerFactory() {
    }

    public static Logger getLogger(String name) {
        return FACTORY.getLogger(name);
    }

    private static final class JulLogger implements Logger {
        private final java.util.logging.Logger jul;

        JulLogger(String name) {
            // java.util.logging shares loggers by name, so levels and handlers set on that name
            // elsewhere also govern this wrapper.
            this.jul = java.util.logging.Logger.getLogger(name);
        }

        /**
         * Trace reads enabled only when FINEST passes the logger's effective level; each later
         * check works the same way with its own Level.
         */
        public boolean isTraceEnabled() { return jul.isLoggable(Level.FINEST); }
        public void trace(String msg) { jul.log(Level.FINEST, msg); }
        public void trace(String msg, Throwable t) { jul.log(Level.FINEST, msg, t); }
        public boolean isDebugEnabled() { return jul.isLoggable(Level.FINE); }
        public void debug(String msg) { jul.log(Level.FINE, msg); }
        public void debug(String msg, Throwable t) { jul.log(Level.FINE, msg, t); }
        public boolean isInfoEnabled() { return jul.isLoggable(Level.INFO); }
        public void info(String msg) { jul.log(Level.INFO, msg); }
        public void info(String msg, Throwable t) { jul.log(Level.INFO, msg, t); }
        public boolean isWarnEnabled() { return jul.isLoggable(Level.WARNING); }
        public void warn(String msg) { jul.log(Level.WARNING, msg); }
        public void warn(String msg, Throwable t) { jul.log(Level.WARNING, msg, t); }
        public boolean isErrorEnabled() { return jul.isLoggable(Level.SEVERE); }
        public void error(String msg) { jul.log(Level.SEVERE, msg); }
        public void error(String msg, Throwable t) { jul.log(Level.SEVERE, msg, t); }
    }
}
