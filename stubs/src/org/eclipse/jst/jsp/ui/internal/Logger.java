/*
 * Stand-in for the JST class org.eclipse.jst.jsp.ui.internal.Logger (JST is served by no
 * registry): the JSP UI plug-in's log. Only the members the plug-in uses.
 */
package org.eclipse.jst.jsp.ui.internal;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

/**
 * Writes to the platform log. Levels are those of IStatus (ERROR 4, WARNING 2, INFO 1); the
 * debug levels (200 + level, e.g. 202 WARNING_DEBUG) are written only when the platform runs in
 * debug mode.
 */
public class Logger {

    /** the plug-in id the entries are written under */
    public static final String PLUGIN_ID = "org.eclipse.jst.jsp.ui";

    /** the offset of the debug levels */
    public static final int DEBUG = 200;

    /** an error */
    public static final int ERROR = IStatus.ERROR;

    /** a warning */
    public static final int WARNING = IStatus.WARNING;

    /** an error shown only in debug mode */
    public static final int ERROR_DEBUG = DEBUG + ERROR;

    /** a warning shown only in debug mode */
    public static final int WARNING_DEBUG = DEBUG + WARNING;

    /**
     * Writes an entry to the platform log.
     * @param level a level of IStatus, or that level plus {@link #DEBUG}
     * @param message the message
     * @param exception the cause, or null
     */
    public static void log(int level, String message, Throwable exception) {
        if (level > DEBUG) {
            if (!Platform.inDebugMode()) {
                return;
            }
            level -= DEBUG;
        }
        Platform.getLog(Logger.class).log(new Status(level, PLUGIN_ID, IStatus.OK,
            message != null ? message : "", exception));
    }
}
