/*
 * Stand-in for a class of another product that no registry serves: the workspace's permission to
 * edit files. Only the members the plug-in uses.
 */
package com.bea.workshop.common.util;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Display;

/**
 * Asks the workspace whether files may be edited: its team provider may check them out and make
 * them writable; without one, read-only files are refused.
 */
public class ValidateEditUtil {

    /**
     * @param files the files about to be edited
     * @return OK when they may be edited, else why not
     */
    public static IStatus validateEdit(IFile[] files) {
        if (files == null || files.length == 0) {
            return Status.OK_STATUS;
        }
        // on the UI thread the team provider may ask the user, in the active shell
        Display display = Display.getCurrent();
        return ResourcesPlugin.getWorkspace().validateEdit(files,
            display == null ? null : display.getActiveShell());
    }
}
