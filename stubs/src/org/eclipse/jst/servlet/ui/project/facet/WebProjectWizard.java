/*
 * Stand-in for the JST class org.eclipse.jst.servlet.ui.project.facet.WebProjectWizard (JST is
 * served by no registry): a plain JFace new-project wizard making a faceted Java web project.
 * Only the members the plug-in uses.
 */
package org.eclipse.jst.servlet.ui.project.facet;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;

/**
 * Makes a dynamic web project from its name and location: a faceted project with the default
 * versions of the facets jst.java and jst.web when they are defined; else (the facet core alone
 * defines no facet) with what they would make: the Java nature, the source folder "src" (output
 * build/classes) and the web content folder "WebContent" holding a Servlet 2.4 WEB-INF/web.xml.
 */
public class WebProjectWizard extends Wizard implements INewWizard {

    /** the facet of Java projects */
    public static final String JAVA_FACET = "jst.java";

    /** the facet of dynamic web projects */
    public static final String WEB_FACET = "jst.web";

    /** the folder of the web content */
    public static final String WEB_CONTENT = "WebContent";

    private static final String WEB_XML =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<web-app xmlns=\"http://java.sun.com/xml/ns/j2ee\" "
        + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
        + "    xsi:schemaLocation=\"http://java.sun.com/xml/ns/j2ee "
        + "http://java.sun.com/xml/ns/j2ee/web-app_2_4.xsd\" version=\"2.4\">\n"
        + "  <display-name>%s</display-name>\n"
        + "</web-app>\n";

    /** the faceted project made by {@link #performFinish(IProgressMonitor)} */
    protected IFacetedProject fproj;

    private WizardNewProjectCreationPage mProjectPage;

    /**
     * Makes the wizard.
     */
    public WebProjectWizard() {
        setWindowTitle("New Dynamic Web Project");
        setNeedsProgressMonitor(true);
    }

    /**
     * Nothing is taken from the selection.
     */
    public void init(IWorkbench workbench, IStructuredSelection selection) {
        // a new project does not depend on what is selected
    }

    /**
     * Adds the page of the project's name and location.
     */
    public void addPages() {
        // The stub has only the page for the name and location. The real wizard also has pages to
        // choose the target runtime, the facets and their versions, and the web module settings.
        mProjectPage = new WizardNewProjectCreationPage("WebProjectPage");
        mProjectPage.setTitle("Dynamic Web Project");
        mProjectPage.setDescription("Create a standalone Dynamic Web project.");
        addPage(mProjectPage);
    }

    /**
     * Makes the project in a workspace operation; a failure is shown on the page.
     * @return false when the project could not be made
     */
    public boolean performFinish() {
        try {
            getContainer().run(false, true, new WorkspaceModifyOperation() {
                protected void execute(IProgressMonitor monitor) throws CoreException {
                    performFinish(monitor);
                }
            });
            return true;
        }
        catch (InvocationTargetException ex) {
            mProjectPage.setErrorMessage(ex.getCause().getMessage());
            return false;
        }
        catch (InterruptedException ex) {
            return false;
        }
    }

    /**
     * Makes the project named on the page and sets {@link #fproj}.
     * @param monitor the progress monitor
     * @throws CoreException when the project cannot be made
     */
    protected void performFinish(IProgressMonitor monitor) throws CoreException {
        SubMonitor progress = SubMonitor.convert(monitor, 4);
        IPath location = mProjectPage.useDefaults() ? null : mProjectPage.getLocationPath();
        String name = mProjectPage.getProjectName();
        fproj = ProjectFacetsManager.create(name, location, progress.split(1));
        IProject project = fproj.getProject();
        if (ProjectFacetsManager.isProjectFacetDefined(JAVA_FACET)
            && ProjectFacetsManager.isProjectFacetDefined(WEB_FACET)) {
            fproj.installProjectFacet(ProjectFacetsManager.getProjectFacet(JAVA_FACET)
                .getDefaultVersion(), null, progress.split(1));
            fproj.installProjectFacet(ProjectFacetsManager.getProjectFacet(WEB_FACET)
                .getDefaultVersion(), null, progress.split(1));
            return;
        }

        IProjectDescription description = project.getDescription();
        String[] natures = description.getNatureIds();
        String[] withJava = new String[natures.length + 1];
        System.arraycopy(natures, 0, withJava, 0, natures.length);
        withJava[natures.length] = JavaCore.NATURE_ID;
        description.setNatureIds(withJava);
        project.setDescription(description, progress.split(1));

        project.getFolder("src").create(true, true, null);
        IFolder webInf = project.getFolder(WEB_CONTENT).getFolder("WEB-INF");
        project.getFolder(WEB_CONTENT).create(true, true, null);
        webInf.create(true, true, null);
        webInf.getFolder("lib").create(true, true, null);
        webInf.getFile("web.xml").create(new ByteArrayInputStream(
            String.format(WEB_XML, name).getBytes(StandardCharsets.UTF_8)), true, progress.split(1));

        JavaCore.create(project).setRawClasspath(new IClasspathEntry[] {
            JavaCore.newSourceEntry(project.getFolder("src").getFullPath()),
            JavaCore.newContainerEntry(new Path("org.eclipse.jdt.launching.JRE_CONTAINER"))},
            project.getFolder("build").getFolder("classes").getFullPath(), progress.split(1));
    }
}
