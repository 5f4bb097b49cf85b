/*
 * Tests the new web project wizard by driving it in a non-blocking dialog on the workbench thread.
 * The first test types a project name and presses Finish, then checks the whole result: the
 * workspace project is open with the Java nature and has a faceted project. It also checks that
 * the project manager knows it by its location, with a web app rooted at its WebContent folder.
 * The second test makes finishing fail by taking the name beforehand. It checks that enabler
 * requests are ignored while the finish's task runs and are heard again after the failure.
 */
package com.m7.wide.jsp.newwizards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.m7.wide.example.Workbench;
import com.m7.wide.jwebapp.JavaWebApp;
import com.m7.wide.jwebapp.project.facet.WebProjectAppXRayEnabler;
import com.m7.wide.project.ProjectManager;
import com.m7.wide.project.WebProject;
import com.m7.wide.test.EquinoxRunner;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EquinoxRunner.class)
public class NewWebProjectWizardTest {

    /**
     * Opens the wizard in a dialog and types the project name.
     */
    private static WizardDialogs open(NewWebProjectWizard wizard, String projectName) {
        // The wizard must be initialised before the dialog opens. The text field is looked up only
        // after open, because page controls are created when the dialog opens.
        wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
        WizardDialogs dialog = new WizardDialogs(wizard);
        dialog.open();
        // The first Text found depth first on the first page is taken as the project name field.
        WizardDialogs.find((Composite) wizard.getPages()[0].getControl(), Text.class)
            .setText(projectName);
        return dialog;
    }

    @Test
    public void finishMakesTheProjectAndItsWebProject() throws Exception {
        // Dialog work must run on the UI thread, so it goes through Workbench.syncExec. canFinish
        // is read after the name is typed and before Finish is pressed, and the lambda hands it
        // out for the assertion.
        boolean canFinish = Workbench.syncExec(() -> {
            NewWebProjectWizard wizard = new NewWebProjectWizard();
            WizardDialogs dialog = open(wizard, "dynamicNew");
            boolean result = wizard.canFinish();
            dialog.finish();
            return result;
        });
        assertTrue(canFinish);
        // The name must match the one typed above; the root URL check below also ends with it.
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("dynamicNew");
        assertTrue(project.isOpen() && project.hasNature(JavaCore.NATURE_ID));
        assertNotNull(ProjectFacetsManager.create(project));
        // The web project is found by the project's file-system folder, not by the Eclipse project
        // itself.
        WebProject webProject = ProjectManager.getProjectManager().getProject(project.getLocation().toFile());
        assertNotNull(webProject);
        assertEquals(project, webProject.getEclipseProject());
        JavaWebApp webApp = (JavaWebApp) webProject.getWebApp(0);
        assertTrue(webApp.getRootUrl().toString(), webApp.getRootUrl().toString().endsWith("/dynamicNew/WebContent/"));
        assertEquals(3, webApp.getAppConfig().getVersion()); // 2.4
        // After a successful finish the ignore flag must be back to false.
        assertFalse(WebProjectAppXRayEnabler.isIgnoreEnablerRequest());
    }

    @Test
    public void enablerRequestsAreHeardAgainWhenTheProjectCannotBeMade() throws Exception {
        // A project with this name already exists, so the wizard cannot make it and performFinish
        // is expected to throw.
        ResourcesPlugin.getWorkspace().getRoot().getProject("webTaken").create(null);
        // Records the ignore flag each time the monitor's task begins. Exactly one true entry
        // shows the flag was set before the work started.
        final List ignoring = new ArrayList();
        CoreException failure = Workbench.syncExec(() -> {
            NewWebProjectWizard wizard = new NewWebProjectWizard();
            WizardDialogs dialog = open(wizard, "webTaken");
            try {
                // performFinish is called directly with a monitor, so its CoreException can be
                // caught here and returned instead of pressing Finish.
                wizard.performFinish(new NullProgressMonitor() {
                    public void beginTask(String name, int totalWork) {
                        ignoring.add(WebProjectAppXRayEnabler.isIgnoreEnablerRequest());
                    }
                });
                return null;
            }
            catch (CoreException ex) {
                return ex;
            }
            finally {
                // Closes the dialog whether or not finishing threw, so no wizard shell stays open
                // for later tests.
                dialog.close();
            }
        });
        assertNotNull(failure);
        assertEquals("[true]", ignoring.toString());
        assertFalse(WebProjectAppXRayEnabler.isIgnoreEnablerRequest());
    }
}
