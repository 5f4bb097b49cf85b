/*
 * Drives the workbench's new-wizards from code. open creates a wizard from the new-wizard
 * registry, initializes it on the selection and shows it without blocking; fill writes values into
 * the current page, and press fires a dialog button by its label. Swing pages behind a
 * SwingWizardPageWrapper are searched by component name and edited on the Swing event thread. SWT
 * pages are searched through the shell's control tree for the text field that follows a matching
 * label. All three touch SWT widgets, so they run on the display thread, in the order a user would
 * act.
 */
package com.m7.wide.example;

import com.m7.wide.eclipse.dialog.SwingWizardPageWrapper;

import java.awt.Component;
import java.awt.Container;
import java.util.Iterator;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;

/**
 * Runs the new-wizards registered in the workbench as the New menu does, on the UI thread:
 * opens one by id on a selection, types into the fields of its current page, presses its
 * buttons.
 */
public class Wizards {

    /**
     * Opens the new-wizard registered under id in a wizard dialog, without waiting for it to
     * close.
     */
    public static WizardDialog open(String id, IStructuredSelection selection) throws CoreException {
        IWorkbenchWizard wizard = PlatformUI.getWorkbench().getNewWizardRegistry().findWizard(id).createWizard();
        wizard.init(PlatformUI.getWorkbench(), selection);
        WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
        // Without this, open would run the dialog's event loop until the dialog closed, and the
        // caller could never fill or press anything on it.
        dialog.setBlockOnOpen(false);
        dialog.open();
        return dialog;
    }

    /**
     * Sets fields of the current page: on a Swing page the text or check box of that
     * component name (or of the child tag of that name), on an SWT page the text field after the
     * label of that text.
     */
    public static void fill(WizardDialog dialog, Map values) throws Exception {
        Object page = dialog.getCurrentPage();
        for (Iterator iter = values.entrySet().iterator(); iter.hasNext();) {
            // Keys and values are cast to String, so the map must hold strings only; for a check
            // box Boolean.parseBoolean reads the value, so only "true", in any case, checks it.
            Map.Entry entry = (Map.Entry) iter.next();
            String name = (String) entry.getKey();
            String value = (String) entry.getValue();
            if (page instanceof SwingWizardPageWrapper) {
                Container swingPage = ((SwingWizardPageWrapper) page).getSwingPage();
                // invokeAndWait returns only after the component is set, so the event dispatch
                // below and the caller's next press see the new value.
                SwingUtilities.invokeAndWait(() -> {
                    Component c = find(swingPage, name);
                    if (c == null) {
                        // a child tag's text: "short-name" for "<short-name>"
                        c = find(swingPage, "<" + name + ">");
                    }
                    if (c instanceof JTextComponent) {
                        ((JTextComponent) c).setText(value);
                    }
                    else if (c instanceof AbstractButton) {
                        ((AbstractButton) c).setSelected(Boolean.parseBoolean(value));
                    }
                });
            }
            else {
                Text text = findText(dialog.getShell().getChildren(), name, new boolean[1]);
                if (text != null) {
                    text.setText(value);
                }
            }
        }
        // the pages' state changes reach the dialog through the UI thread's queue
        while (dialog.getShell().getDisplay().readAndDispatch()) {
            continue;
        }
    }

    /**
     * @return the component of a name under parent, depth first, or null
     */
    public static Component find(Container parent, String name) {
        // The search is pre-order: a component is tested before its children, and the first match
        // wins. parent itself is never matched, only what it contains.
        for (Component c : parent.getComponents()) {
            if (name.equals(c.getName())) {
                return c;
            }
            Component found = c instanceof Container ? find((Container) c, name) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * labelSeen is shared across the whole recursion because a label and its field can sit in
     * different composites. Once a label matches, the next visible Text met later in the
     * depth-first walk is returned, wherever it sits.
     */
    private static Text findText(Control[] controls, String label, boolean[] labelSeen) {
        for (Control c : controls) {
            // Mnemonic marks and colons are stripped, so a label "&Project name:" matches "Project
            // name".
            if (c instanceof Label && ((Label) c).getText().replace("&", "").replace(":", "").trim().equals(label)) {
                labelSeen[0] = true;
            }
            else if (c instanceof Text && labelSeen[0] && c.isVisible()) {
                return (Text) c;
            }
            else if (c instanceof org.eclipse.swt.widgets.Composite) {
                Text found = findText(((org.eclipse.swt.widgets.Composite) c).getChildren(), label, labelSeen);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Presses the dialog's button of a label, such as "Next >" or "Finish".
     */
    public static void press(WizardDialog dialog, String label) {
        Button button = findButton(dialog.getShell().getChildren(), label);
        if (button == null || !button.isEnabled()) {
            throw new IllegalStateException("no enabled button " + label + " on "
                                            + dialog.getCurrentPage().getName() + ": " + dialog.getCurrentPage().getErrorMessage());
        }
        // Sends the Selection event straight to the button's listeners, as a click would, without
        // needing the mouse or focus.
        button.notifyListeners(SWT.Selection, null);
    }

    private static Button findButton(Control[] controls, String label) {
        for (Control c : controls) {
            // Only "&" is stripped here, so "&Finish" matches "Finish", but the rest must match
            // exactly, including " >" in "Next >".
            if (c instanceof Button && ((Button) c).getText().replace("&", "").equals(label)) {
                return (Button) c;
            }
            if (c instanceof org.eclipse.swt.widgets.Composite) {
                Button found = findButton(((org.eclipse.swt.widgets.Composite) c).getChildren(), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
