/*
 * Runs the Eclipse workbench on a daemon thread named "workbench" and hands work to it. start
 * registers an application context, launches the thread and waits on a latch until the workbench
 * reaches postStartup. The static display and thread are then shared by syncExec, which starts the
 * workbench on demand, and by stop, which closes it and waits for the thread to end. start and
 * stop are synchronized, so only one workbench runs at a time.
 */
package com.m7.wide.example;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.ide.undo.WorkspaceUndoUtil;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * The IDE's workbench, run inside the Eclipse runtime on a thread of its own; work that touches
 * the UI is handed to that thread.
 */
public class Workbench {

    /**
     * Set by the workbench thread as soon as its display exists and reset by stop; while it is
     * non-null, start does nothing.
     */
    private static Display sDisplay;

    private static Thread sThread;

    /**
     * Starts the workbench once; returns when it is running.
     */
    public static synchronized void start() throws InterruptedException {
        if (sDisplay != null) {
            return;
        }
        // Counted down in postStartup, so start returns only after the workbench has finished
        // starting up.
        CountDownLatch started = new CountDownLatch(1);
        // the workbench takes its arguments from the running application's context
        FrameworkUtil.getBundle(Workbench.class).getBundleContext().registerService(IApplicationContext.class,
            new IApplicationContext() {
                // The workbench sees no command-line arguments: an empty array under
                // APPLICATION_ARGS.
                public Map getArguments() {
                    return Collections.singletonMap(IApplicationContext.APPLICATION_ARGS, new String[0]);
                }

                public void applicationRunning() {
                }

                public String getBrandingApplication() {
                    return null;
                }

                public String getBrandingName() {
                    return null;
                }

                public String getBrandingDescription() {
                    return null;
                }

                public String getBrandingId() {
                    return null;
                }

                public String getBrandingProperty(String key) {
                    return null;
                }

                public Bundle getBrandingBundle() {
                    return null;
                }

                public void setResult(Object result, IApplication application) {
                }
            }, null);
        Thread ui = new Thread(() -> {
            Display display = PlatformUI.createDisplay();
            sDisplay = display;
            // createAndRunWorkbench runs the event loop and returns only when the workbench
            // closes, so this thread lives exactly as long as the workbench.
            PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
                public String getInitialWindowPerspectiveId() {
                    return "org.eclipse.jdt.ui.JavaPerspective";
                }

                public void initialize(IWorkbenchConfigurer configurer) {
                    // the workspace's undo context, which the IDE's navigators and editors share
                    Platform.getAdapterManager().registerAdapters(new IAdapterFactory() {
                        // Every IWorkspace adapts to the one workspace undo context;
                        // getAdapterList limits the requests to IUndoContext.
                        public Object getAdapter(Object workspace, Class type) {
                            return WorkspaceUndoUtil.getWorkspaceUndoContext();
                        }

                        public Class[] getAdapterList() {
                            return new Class[] {IUndoContext.class};
                        }
                    }, IWorkspace.class);
                }

                public void postStartup() {
                    started.countDown();
                }
            });
        }, "workbench");
        // A daemon thread does not keep the JVM alive when stop is never called.
        ui.setDaemon(true);
        ui.start();
        sThread = ui;
        started.await();
    }

    /**
     * Closes the workbench, if it runs, and waits for its end.
     */
    public static synchronized void stop() throws Exception {
        if (sDisplay != null) {
            // The workbench is closed on its own thread. join then waits until
            // createAndRunWorkbench has returned, and clearing sDisplay lets a later start launch
            // a new thread.
            sDisplay.syncExec(() -> PlatformUI.getWorkbench().close());
            sThread.join();
            sDisplay = null;
        }
    }

    /**
     * Runs work on the workbench's thread and waits for its result.
     */
    public static <T> T syncExec(Callable<T> work) throws Exception {
        start();
        // Single-element arrays carry the result and the failure out of the lambda, which cannot
        // assign local variables.
        Object[] result = new Object[1];
        Exception[] failure = new Exception[1];
        sDisplay.syncExec(() -> {
            try {
                result[0] = work.call();
            }
            catch (Exception ex) {
                // Checked and unchecked exceptions are caught on the workbench thread and rethrown
                // unwrapped on the caller's thread.
                failure[0] = ex;
            }
        });
        if (failure[0] != null) {
            throw failure[0];
        }
        // The cast is unchecked; a wrong T shows only as a ClassCastException where the caller
        // uses the result.
        return (T) result[0];
    }
}
