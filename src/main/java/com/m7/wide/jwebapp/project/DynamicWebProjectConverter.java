/*
 * Runs a DynamicWebProjectConfigurator inside a runnable context and turns every failure into a
 * CoreException. The runnable may only throw InvocationTargetException or InterruptedException, so
 * a CoreException from configure is wrapped on the way out and unwrapped again by convert's catch.
 */
package com.m7.wide.jwebapp.project;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.operation.IRunnableContext;

/**
 * Makes a new web project a dynamic web project, as a {@link DynamicWebProjectConfigurator}
 * says, in a runnable context such as a wizard's container.
 */
public class DynamicWebProjectConverter {

    /**
     * Runs the configuration in the context, on its thread, as one workspace operation.
     *
     * @param cfg what to configure
     * @param container the context showing the progress
     * @param taskName the name of the task shown
     * @throws CoreException when the configuration fails or is cancelled
     */
    public static void convert(final DynamicWebProjectConfigurator cfg, IRunnableContext container,
                               final String taskName)
        throws CoreException {
        try {
            // fork false runs the work on the calling thread and cancelable true lets the user
            // cancel; the workspace run batches configure's resource changes into one operation.
            container.run(false, true, monitor -> {
                try {
                    ResourcesPlugin.getWorkspace().run(m -> {
                        m.beginTask(taskName, 1);
                        cfg.configure(m);
                        m.done();
                    }, monitor);
                }
                catch (CoreException ex) {
                    throw new InvocationTargetException(ex);
                }
            });
        }
        catch (InvocationTargetException ex) {
            Throwable cause = ex.getCause();
            // A CoreException passes through unchanged, any other cause becomes an ERROR status,
            // and an interruption becomes a CANCEL status.
            throw cause instanceof CoreException ? (CoreException) cause
                : new CoreException(new Status(IStatus.ERROR, "com.m7.nitrox", taskName, cause));
        }
        catch (InterruptedException ex) {
            throw new CoreException(new Status(IStatus.CANCEL, "com.m7.nitrox", taskName, ex));
        }
    }
}
