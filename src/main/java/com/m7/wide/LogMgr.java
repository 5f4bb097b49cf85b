/*
 * Provides two named loggers, for unexpected failures and for information, that write status
 * entries to the Eclipse log of the bundle that loaded LogMgr. Each entry is prefixed with the
 * logger's name, and a Throwable passed as the message also supplies the stack trace.
 */
package com.m7.wide;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The loggers of the framework. They write to the Eclipse platform log of this plug-in.
 */
public class LogMgr {

    /**
     * Its name starts each entry's text, for example "unhandled exception: WideEnv.openEditor".
     */
    private static final Logger sUnhandledExceptionLogger = new Logger("unhandled exception");

    private static final Logger sInfoLogger = new Logger("info");

    /**
     * @return the logger for unexpected failures
     */
    public static Logger getUnhandledExceptionLogger() {
        return sUnhandledExceptionLogger;
    }

    /**
     * @return the logger for information
     */
    public static Logger getInfoLogger() {
        return sInfoLogger;
    }

    /**
     * A logger; a message that is a Throwable is logged with its stack trace.
     */
    public static class Logger {

        private String mName;

        /**
         * Package-private, so loggers are made only here and obtained through the getters.
         */
        Logger(String name) {
            mName = name;
        }

        /**
         * Logs an error.
         */
        public void error(Object msg) {
            log(IStatus.ERROR, msg, null);
        }

        /**
         * Logs an error with its cause.
         */
        public void error(Object msg, Throwable t) {
            log(IStatus.ERROR, msg, t);
        }

        /**
         * Logs a warning with its cause.
         */
        public void warn(Object msg, Throwable t) {
            log(IStatus.WARNING, msg, t);
        }

        /**
         * Logs a piece of information.
         */
        public void info(Object msg) {
            log(IStatus.INFO, msg, null);
        }

        private void log(int severity, Object msg, Throwable t) {
            // A Throwable passed as the message with no separate cause becomes the cause, so
            // error(ex) logs its stack trace too.
            if (t == null && msg instanceof Throwable) {
                t = (Throwable) msg;
            }
            // Looked up on every call rather than kept in a field.
            ILog log = ILog.of(LogMgr.class);
            // The plug-in id of the status is the bundle's symbolic name. The text is the name
            // joined to msg by string concatenation, so a null msg shows as "null".
            log.log(new Status(severity, log.getBundle().getSymbolicName(),
                               mName + ": " + msg, t));
        }
    }
}
