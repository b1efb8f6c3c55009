// Stand-in for the host platform (org.jkiss.*): only what this plug-in calls, for local runs and tests.
package org.jkiss.dbeaver;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Debug messages go to java.util.logging at FINE level (hidden by default), errors at SEVERE; a stack trace
 * is logged only with a message of its own.
 */
public class Log {

    private final Logger logger;

    private Log(String name) {
        this.logger = Logger.getLogger(name);
    }

    public static Log getLog(Class<?> type) {
        return new Log(type.getName());
    }

    public void debug(Object message) {
        log(Level.FINE, message, null);
    }

    public void debug(String message, Throwable error) {
        log(Level.FINE, message, error);
    }

    public void error(Object message) {
        log(Level.SEVERE, message, null);
    }

    public void error(String message, Throwable error) {
        log(Level.SEVERE, message, error);
    }

    private void log(Level level, Object message, Throwable error) {
        logger.log(level, String.valueOf(message), error);
    }
}
