/*
 * Stand-in for a class of another product that no registry serves: its logging service. Only the
 * members the plug-in uses.
 */
package com.bea.workshop.common.util.logging;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

/**
 * Writes messages to the platform log.
 */
public class LoggingService {

    /**
     * Logs an error.
     * @param pluginId the id of the plug-in that reports it
     * @param message the text of the error
     */
    public static void logError(String pluginId, String message) {
        Platform.getLog(LoggingService.class).log(new Status(IStatus.ERROR, pluginId, message));
    }
}
