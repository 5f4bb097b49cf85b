/*
 * The subclass exposes the protected finishPressed and opens without blocking. The static helpers
 * find controls by type and run an action on a wizard dialog that some later call opens on the
 * same display.
 */
package com.m7.wide.jsp.newwizards;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Drives JFace wizard dialogs on the workbench's thread: a dialog open without blocking that
 * finishes when told, and a dialog that some call opens and blocks in, answered once it shows.
 */
class WizardDialogs extends WizardDialog {

    WizardDialogs(IWizard wizard) {
        super(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
        // Without this, open() would run its own event loop until the dialog closed, and the
        // test's code after open would not run while the dialog was up.
        setBlockOnOpen(false);
    }

    /**
     * Presses Finish.
     */
    void finish() {
        finishPressed();
    }

    /**
     * Once a wizard dialog shows, action runs with it.
     */
    static void whenShown(final Consumer<WizardDialog> action) {
        // Display.getCurrent is null off the UI thread, so whenShown must be called on the
        // display's own thread.
        final Display display = Display.getCurrent();
        // dialogs other tests left open are not the one awaited
        final List shown = new ArrayList(Arrays.asList(display.getShells()));
        // Polls every 100 ms and reschedules itself until a matching shell appears. The action
        // then runs once and polling stops; if no such dialog ever shows, polling never ends.
        display.timerExec(100, new Runnable() {
            public void run() {
                for (Shell shell : display.getShells()) {
                    // A shell matches only when its data is a WizardDialog, it is visible, and it
                    // was not already open when whenShown was called.
                    if (shell.getData() instanceof WizardDialog && shell.isVisible() && !shown.contains(shell)) {
                        action.accept((WizardDialog) shell.getData());
                        return;
                    }
                }
                display.timerExec(100, this);
            }
        });
    }

    /**
     * @return the first control of a type under parent, depth first, or null
     */
    static <T extends Control> T find(Composite parent, Class<T> type) {
        // The search is depth first: a matching child wins over anything inside later siblings. A
        // Composite that itself matches is returned without searching its children.
        for (Control c : parent.getChildren()) {
            if (type.isInstance(c)) {
                return (T) c;
            }
            if (c instanceof Composite) {
                T found = find((Composite) c, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
