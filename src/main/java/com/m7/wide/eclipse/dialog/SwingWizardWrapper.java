/*
 * Shows a Swing wizard inside the JFace wizard dialog by forwarding page creation and the finish
 * and cancel decisions to the wrapped wizard. The web app comes from the selection passed to init.
 * addPages reads it indirectly through checkAvailability, so init must run before the dialog asks
 * for pages. When checkAvailability reports an error, none of the Swing pages are added. The
 * single page that replaces them keeps the wizard from finishing.
 */
package com.m7.wide.eclipse.dialog;

import com.m7.swing.wizard.Wizard;
import com.m7.swing.wizard.WizardPage;
import com.m7.wide.eclipse.Util;
import com.m7.wide.jstudio.newwizards.NewArtifactWizard;
import com.m7.wide.webapp.WebApp;

import java.util.Iterator;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;

/**
 * A Swing wizard shown as a JFace wizard, each Swing page in a {@link SwingWizardPageWrapper}.
 * A wizard that makes something in a web app works in the web app of the selection it is
 * started with; when it cannot run there, it shows why on its only page instead.
 */
public class SwingWizardWrapper extends org.eclipse.jface.wizard.Wizard {

    private Wizard mSwingWizard;

    public SwingWizardWrapper(Wizard swingWizard) {
        mSwingWizard = swingWizard;
        setWindowTitle(swingWizard.getWindowTitle());
    }

    /**
     * Takes the web app of the selection the wizard is started with.
     */
    public void init(IWorkbench workbench, IStructuredSelection selection) {
        WebApp webApp = Util.getWebApp(selection);
        // When the selection yields no web app, nothing is set and the wizard keeps whatever web
        // app it already had.
        if (webApp != null && mSwingWizard instanceof NewArtifactWizard) {
            ((NewArtifactWizard) mSwingWizard).setWebApp(webApp);
        }
    }

    /**
     * @return the Swing wizard shown
     */
    public Wizard getSwingWizard() {
        return mSwingWizard;
    }

    /**
     * Adds the Swing wizard's pages, or the page saying why it cannot run.
     */
    public void addPages() {
        // Only a NewArtifactWizard is checked; any other Swing wizard is treated as available (a
        // null error).
        String error = mSwingWizard instanceof NewArtifactWizard
            ? ((NewArtifactWizard) mSwingWizard).checkAvailability() : null;
        if (error != null) {
            addPage(new UnavailablePage(error));
            return;
        }
        // The Swing wizard must build its pages before getPages is read, or the loop would find
        // none.
        mSwingWizard.addPages();
        for (Iterator iter = mSwingWizard.getPages().iterator(); iter.hasNext();) {
            addPage(new SwingWizardPageWrapper((WizardPage) iter.next()));
        }
    }

    public boolean canFinish() {
        // Both sides must agree: JFace checks that every page is complete, and the Swing wizard
        // applies its own rules.
        return super.canFinish() && mSwingWizard.canFinish();
    }

    public boolean performFinish() {
        return mSwingWizard.performFinish();
    }

    public boolean performCancel() {
        return mSwingWizard.performCancel();
    }

    /**
     * The page of a wizard that cannot run: the reason, and no way to finish.
     */
    private static class UnavailablePage extends org.eclipse.jface.wizard.WizardPage {

        UnavailablePage(String error) {
            super("Unavailable");
            setTitle(error);
            setErrorMessage(error);
            // Marking the page incomplete makes super.canFinish() false, so Finish stays disabled.
            setPageComplete(false);
        }

        public void createControl(Composite parent) {
            Label label = new Label(parent, SWT.WRAP);
            label.setText(getErrorMessage());
            setControl(label);
        }
    }
}
