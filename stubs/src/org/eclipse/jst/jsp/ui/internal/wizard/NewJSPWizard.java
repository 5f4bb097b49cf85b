/*
 * Stand-in for the JST class org.eclipse.jst.jsp.ui.internal.wizard.NewJSPWizard (JST is served
 * by no registry): a plain JFace new-file wizard for JSP files. Only the members the plug-in uses.
 */
package org.eclipse.jst.jsp.ui.internal.wizard;

import java.io.ByteArrayInputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Preferences;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jst.jsp.core.internal.JSPCorePlugin;
import org.eclipse.jst.jsp.ui.internal.Logger;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.WizardNewFileCreationPage;
import org.eclipse.ui.ide.IDE;

/**
 * Makes a JSP file: a page for the folder and name of the file, then a page for its template.
 * Finishing gives a name without extension the preference "defaultExtension", creates the file
 * with the template's text in the charset of the preference "outputCodeset" and opens it.
 */
public class NewJSPWizard extends Wizard implements INewWizard {

    private IStructuredSelection mSelection;

    private WizardNewFileCreationPage mNewFilePage;

    private NewJSPTemplatesWizardPage mNewFileTemplatesPage;

    /**
     * Keeps the selection, whose container becomes the file's folder.
     */
    public void init(IWorkbench workbench, IStructuredSelection selection) {
        mSelection = selection;
        setWindowTitle("New JSP File");
    }

    /**
     * Adds the file page and the template page.
     */
    public void addPages() {
        // This is a plain file creation page. The real wizard uses a JSP page of its own, which
        // also checks that the name's extension is one of a JSP file.
        mNewFilePage = new WizardNewFileCreationPage("JSPWizardNewFileCreationPage", mSelection);
        mNewFilePage.setTitle("JSP");
        mNewFilePage.setDescription("Create a new JSP file.");
        addPage(mNewFilePage);
        mNewFileTemplatesPage = new NewJSPTemplatesWizardPage();
        addPage(mNewFileTemplatesPage);
    }

    /**
     * Creates the file with the template's text and opens it in an editor.
     * @return false when the file cannot be created
     */
    public boolean performFinish() {
        mNewFileTemplatesPage.saveLastSavedPreferences();
        Preferences preferences = JSPCorePlugin.getDefault().getPluginPreferences();
        String fileName = mNewFilePage.getFileName();
        if (fileName.lastIndexOf('.') == -1) {
            mNewFilePage.setFileName(fileName + "."
                + preferences.getString(JSPCorePlugin.DEFAULT_EXTENSION));
        }
        IFile file = mNewFilePage.createNewFile();
        if (file == null) {
            return false;
        }
        String template = mNewFileTemplatesPage.getTemplateString();
        if (template != null) {
            try {
                byte[] bytes = template.getBytes(preferences.getString(JSPCorePlugin.OUTPUT_CODESET));
                file.setContents(new ByteArrayInputStream(bytes), true, false, null);
            }
            catch (Exception ex) {
                Logger.log(Logger.ERROR, "cannot write the template of " + file, ex);
            }
        }
        try {
            IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
            IDE.openEditor(page, file, true);
        }
        catch (PartInitException ex) {
            Logger.log(Logger.WARNING_DEBUG, ex.getMessage(), ex);
        }
        return true;
    }
}
