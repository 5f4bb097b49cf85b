/*
 * Drives NewJSPFileWizard through a WizardDialogs on the UI thread. finish() selects the project
 * in the package explorer, names the file on the first page, types a taglib prefix into the
 * contributed Swing page on the Swing thread, and presses finish. The first two tests set the JSP
 * output codeset preference before the run and restore its default in a finally block, so each
 * test leaves the preference as it found it. The third test runs interact, cancelling the first
 * call and finishing the second.
 */
package com.m7.wide.jsp.newwizards;

import static com.m7.wide.test.SwingDriver.edt;
import static com.m7.wide.test.SwingDriver.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.m7.wide.eclipse.dialog.SwingWizardPageWrapper;
import com.m7.wide.example.Wizards;
import com.m7.wide.example.Workbench;
import com.m7.wide.jwebapp.JavaWebApp;
import com.m7.wide.test.EquinoxRunner;
import com.m7.wide.test.JspApps;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JTextField;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Preferences;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jst.jsp.core.internal.JSPCorePlugin;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.WizardNewFileCreationPage;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EquinoxRunner.class)
public class NewJSPFileWizardTest {

    /**
     * Selects the project in the package explorer, runs the wizard with the file name and the
     * contributor's prefix, and finishes it.
     * @return the pages of the wizard and the file it should have made
     */
    private static Object[] finish(final IProject project, final String fileName, final String prefix)
        throws Exception {
        return Workbench.syncExec(() -> {
            ISetSelectionTarget explorer = (ISetSelectionTarget) PlatformUI.getWorkbench()
                .getActiveWorkbenchWindow().getActivePage().showView(JavaUI.ID_PACKAGES);
            // The explorer selection and the wizard's init both use the project, so the new file
            // is made at the project root.
            explorer.selectReveal(new StructuredSelection(project));
            NewJSPFileWizard wizard = new NewJSPFileWizard();
            wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(project));
            // Keeps the finished wizard from opening an editor on the new file.
            wizard.setOpenEditor(false);
            WizardDialogs dialog = new WizardDialogs(wizard);
            dialog.open();
            IWizardPage[] pages = wizard.getPages();
            ((WizardNewFileCreationPage) pages[0]).setFileName(fileName);
            // The last page is the contributed Swing page. Its "prefix" field is set on the Swing
            // thread through edt.
            final SwingWizardPageWrapper contributed = (SwingWizardPageWrapper) pages[pages.length - 1];
            edt(() -> {
                find(contributed.getSwingPage(), JTextField.class, "prefix").setText(prefix);
                return null;
            });
            // Read before finishing, because finishing closes the wizard.
            boolean canFinish = wizard.canFinish();
            dialog.finish();
            // Holds the page count, whether the wizard could finish, and the file the wizard
            // should have created.
            return new Object[] {pages.length, canFinish, project.getFile(fileName + ".jsp")};
        });
    }

    @Test
    public void newFileHasTheTemplateAndTheContributorsDirectiveInItsCharset() throws Exception {
        JavaWebApp webApp = JspApps.create("newJsp");
        Preferences preferences = JSPCorePlugin.getDefault().getPluginPreferences();
        preferences.setValue("outputCodeset", "UTF-16");
        Object[] result;
        try {
            result = finish(webApp.getProject().getEclipseProject(), "hello", "x");
        }
        finally {
            preferences.setToDefault("outputCodeset");
        }
        // Three pages, including the contributed one.
        assertEquals(3, result[0]);
        assertTrue((Boolean) result[1]);
        byte[] bytes = Files.readAllBytes(((IFile) result[2]).getLocation().toFile().toPath());
        // The file begins with a UTF-16 byte-order mark whose first byte is 0xFE. The UTF-16
        // decoder below reads that mark and drops it.
        assertEquals(0xFE, bytes[0] & 0xFF);
        String text = new String(bytes, "UTF-16");
        // The template's page directive uses the chosen charset, and the contributor's taglib
        // directive follows on the same line with prefix x.
        assertTrue(text, text.startsWith("<%@ page language=\"java\" contentType=\"text/html; charset=UTF-16\"\n"
            + "    pageEncoding=\"UTF-16\"%><%@ taglib prefix=\"x\" uri=\"http://example.com/util\" %>\n"));
        assertTrue(text, text.contains("<title>Insert title here</title>"));
    }

    @Test
    public void unknownPageEncodingLeavesTheFileEmpty() throws Exception {
        JavaWebApp webApp = JspApps.create("badCharset");
        Preferences preferences = JSPCorePlugin.getDefault().getPluginPreferences();
        // No charset has this name; the wizard still creates the file, but leaves it empty.
        preferences.setValue("outputCodeset", "no-such-charset");
        Object[] result;
        try {
            result = finish(webApp.getProject().getEclipseProject(), "page", "u");
        }
        finally {
            preferences.setToDefault("outputCodeset");
        }
        File file = ((IFile) result[2]).getLocation().toFile();
        assertTrue(file.isFile());
        assertEquals(0, file.length());
    }

    @Test
    public void interactGivesNullOnCancelAndTheFileOnFinish() throws Exception {
        final JavaWebApp webApp = JspApps.create("interact");
        File[] files = Workbench.syncExec(() -> {
            // The first hook closes the shell, which is a cancel, so interact returns null.
            WizardDialogs.whenShown(dialog -> dialog.getShell().close());
            File cancelled = NewJSPFileWizard.interact(webApp, false);
            // The second hook names the file and presses Finish, so the second interact returns
            // the file it made.
            WizardDialogs.whenShown(dialog -> {
                ((WizardNewFileCreationPage) dialog.getCurrentPage()).setFileName("made.jsp");
                Wizards.press(dialog, "Finish");
            });
            return new File[] {cancelled, NewJSPFileWizard.interact(webApp, false)};
        });
        assertNull(files[0]);
        File made = new File(webApp.getProject().getProjectFolder(), "made.jsp");
        assertEquals(made, files[1]);
        String text = new String(Files.readAllBytes(made.toPath()), "UTF-8");
        // With the codeset left at its default, the file is written with a UTF-8 page encoding and
        // a taglib directive with prefix u.
        assertTrue(text, text.contains("pageEncoding=\"UTF-8\"%><%@ taglib prefix=\"u\""));
    }
}
