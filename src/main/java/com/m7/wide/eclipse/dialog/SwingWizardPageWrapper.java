/*
 * Lets a JFace wizard show a Swing wizard page. The Swing panel lives in an AWT frame made by
 * SWT_AWT inside an embedded composite; work on the Swing page runs on the Swing event thread
 * through invokeAndWait, while JFace state is set from the SWT side by copyState. A
 * property-change listener on the Swing page posts copyState to the display captured at
 * construction, so title, description, error message and completeness follow the Swing page.
 */
package com.m7.wide.eclipse.dialog;

import com.m7.wide.LogMgr;

import java.awt.Dimension;
import java.awt.Frame;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.SwingUtilities;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * A Swing wizard page shown as a JFace wizard page: its panel is embedded through SWT_AWT, its
 * title, description, error message and completeness are copied over as they change, and it is
 * told when it is entered.
 */
public class SwingWizardPageWrapper extends WizardPage {

    private com.m7.swing.wizard.WizardPage mPage;

    public SwingWizardPageWrapper(com.m7.swing.wizard.WizardPage page) {
        super(page.getName());
        mPage = page;
        copyState();
        // Display.getCurrent is null off a UI thread; then later property changes are never
        // copied.
        final Display display = Display.getCurrent();
        page.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if (display != null && !display.isDisposed()) {
                    // Property changes may fire on the Swing thread, so copyState is posted to the
                    // SWT thread with asyncExec rather than run directly; once the display is
                    // disposed, updates are dropped.
                    display.asyncExec(() -> copyState());
                }
            }
        });
    }

    /**
     * @return the Swing page shown
     */
    public com.m7.swing.wizard.WizardPage getSwingPage() {
        return mPage;
    }

    private void copyState() {
        setTitle(mPage.getTitle());
        setDescription(mPage.getDescription());
        setErrorMessage(mPage.getErrorMessage());
        setPageComplete(mPage.isPageComplete());
    }

    /**
     * Makes the Swing page's contents and embeds them, at their preferred size.
     */
    public void createControl(Composite parent) {
        Composite control = new Composite(parent, SWT.NONE);
        control.setLayout(new GridLayout());
        Composite embedded = new Composite(control, SWT.EMBEDDED | SWT.NO_BACKGROUND);
        final Frame frame = SWT_AWT.new_Frame(embedded);
        // A one-element array lets the lambda hand the preferred size out, since a lambda can only
        // capture effectively final locals.
        final Dimension[] size = new Dimension[1];
        // invokeAndWait blocks until the Swing work ends, so size[0] is filled in before it is
        // read below.
        runInSwing(() -> {
            mPage.createPageContents();
            frame.add(mPage);
            size[0] = mPage.getPreferredSize();
        });
        GridData data = new GridData(GridData.FILL_BOTH);
        // The preferred size gets a floor of 400 by 200: a 300 by 250 page gives a width hint of
        // 400 and a height hint of 250.
        data.widthHint = Math.max(size[0].width, 400);
        data.heightHint = Math.max(size[0].height, 200);
        embedded.setLayoutData(data);
        setControl(control);
        // Copied again so any state set while the Swing contents were made shows up.
        copyState();
    }

    /**
     * Shows or hides the page; a page shown is entered.
     */
    public void setVisible(boolean visible) {
        if (visible) {
            // entering finishes on the Swing thread before the state is copied and the page is
            // shown, so changes it makes appear at once.
            runInSwing(() -> mPage.entering());
            copyState();
        }
        super.setVisible(visible);
    }

    private static void runInSwing(Runnable work) {
        try {
            SwingUtilities.invokeAndWait(work);
        }
        catch (Exception ex) {
            // A failure or interruption of the Swing work is logged, not rethrown.
            LogMgr.getUnhandledExceptionLogger().error("SwingWizardPageWrapper", ex);
        }
    }
}
