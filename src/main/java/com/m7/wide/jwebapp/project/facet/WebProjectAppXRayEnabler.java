/*
 * Creates and registers a WebProject for an Eclipse project that has become a Java web project,
 * and keeps this in step with a new-project wizard. A wizard brackets its work with preFinish and
 * postFinish, which raise and lower a static counter; while the counter is above zero,
 * isIgnoreEnablerRequest tells facet-install code to leave the enabling to the wizard. The same
 * calls set and clear FacetUtil.NewWebProjectWizard_New for enablers of new projects.
 * enableAppXRay then maps the detected web root to "/" and starts the web project listening for
 * file changes.
 */
package com.m7.wide.jwebapp.project.facet;

import com.m7.wide.WideEnv;
import com.m7.wide.eclipse.project.facet.FacetUtil;
import com.m7.wide.jwebapp.JavaWebApp;
import com.m7.wide.project.ProjectManager;
import com.m7.wide.project.WebProject;
import com.m7.wide.webapp.WebAppFolderMapper;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;

/**
 * Makes the framework's web project (AppXRay) for an Eclipse project that became a web project:
 * one the new web project wizard made, or one a facet was installed on. While a wizard makes its
 * project (from {@link #preFinish()} to {@link #postFinish()}), the requests of the facet
 * installs it runs are to be ignored: the wizard enables the project itself once it is made.
 */
public class WebProjectAppXRayEnabler {

    /** the wizards between preFinish and postFinish */
    private static int sFinishing;

    /** true for a project that existed before (facet install), false for a new one */
    private boolean mExistingProject;

    /** true between this enabler's preFinish and postFinish */
    private boolean mInFinish;

    private WebProjectAppXRayEnabler(boolean existingProject) {
        mExistingProject = existingProject;
    }

    /**
     * Returns an enabler.
     * @param existingProject true when a facet is installed on an existing project, whose web
     *      project is kept if it has one; false for the project of a new project wizard, whose
     *      web project is made anew
     * @return the enabler, or null when the framework environment is not running
     */
    public static WebProjectAppXRayEnabler getInstance(boolean existingProject) {
        // Without the environment or its host project manager no enabler is made, so callers must
        // handle null.
        if (WideEnv.getEnv() == null || WideEnv.getEnv().getHostProjectMgr() == null) {
            return null;
        }
        return new WebProjectAppXRayEnabler(existingProject);
    }

    /**
     * @return true while a new project wizard makes its project: a facet install then leaves
     *      the enabling to the wizard
     */
    public static synchronized boolean isIgnoreEnablerRequest() {
        return sFinishing > 0;
    }

    /**
     * Called before the wizard makes its project: requests are ignored until
     * {@link #postFinish()}.
     */
    public void preFinish() {
        // The class lock guards sFinishing and the shared flag together, and it is the lock the
        // static synchronized isIgnoreEnablerRequest takes. mInFinish makes a repeated preFinish
        // without postFinish count only once.
        synchronized (WebProjectAppXRayEnabler.class) {
            if (!mInFinish) {
                mInFinish = true;
                sFinishing++;
                // the facet installs of a new project's wizard see the project as new
                FacetUtil.NewWebProjectWizard_New |= !mExistingProject;
            }
        }
    }

    /**
     * Called after the wizard made its project or failed to: requests are heard again.
     */
    public void postFinish() {
        synchronized (WebProjectAppXRayEnabler.class) {
            if (mInFinish) {
                mInFinish = false;
                sFinishing--;
                // For a new-project enabler this clears the flag; for an existing-project enabler,
                // ANDing with true leaves it as it was.
                FacetUtil.NewWebProjectWizard_New &= mExistingProject;
            }
        }
    }

    /**
     * Makes and registers the Java web application's web project of a faceted project, its web
     * root the project folder if that holds WEB-INF, else the first top folder holding WEB-INF,
     * and starts it listening to file changes.
     * @param project the faceted project
     * @param monitor the progress monitor, or null
     * @throws CoreException when the project is not open or the web project cannot be written
     */
    public void enableAppXRay(IFacetedProject project, IProgressMonitor monitor)
        throws CoreException {
        IProject eclipseProject = project == null ? null : project.getProject();
        if (eclipseProject == null || !eclipseProject.isOpen()
            || eclipseProject.getLocation() == null) {
            throw new CoreException(new Status(IStatus.ERROR, "com.m7.nitrox",
                "error enabling AppXRay: the project is not open"));
        }
        // SubMonitor.convert accepts a null monitor, so progress reporting works either way.
        SubMonitor progress = SubMonitor.convert(monitor, 1);
        File folder = eclipseProject.getLocation().toFile();
        ProjectManager manager = ProjectManager.getProjectManager();
        // An existing project that already has a web project at its folder is kept as it is; for a
        // new project one is always made.
        if (mExistingProject && manager.getProject(folder) != null) {
            return;
        }
        progress.subTask(eclipseProject.getName());
        WebProject webProject;
        try {
            // The web root found by findWebRoot becomes the application's "/"; an IOException from
            // the manager is rethrown as a CoreException.
            webProject = manager.createProject(folder, eclipseProject.getName(),
                new WebAppFolderMapper.MappingInfo[] {
                    new WebAppFolderMapper.MappingInfo(findWebRoot(eclipseProject), "/")},
                JavaWebApp.WEB_APP_TYPE, true, true, false);
        }
        catch (IOException ex) {
            throw new CoreException(new Status(IStatus.ERROR, "com.m7.nitrox",
                "error enabling AppXRay: " + ex.getMessage(), ex));
        }
        webProject.startListening();
        // Refreshes the project file the manager wrote so the workspace sees it.
        eclipseProject.getFile(WebProject.PROJECT_FILE_NAME)
            .refreshLocal(IResource.DEPTH_ZERO, null);
        progress.worked(1);
    }

    /**
     * @return the folder relative to the project that holds WEB-INF, "" for the project folder
     */
    private static String findWebRoot(IProject project) throws CoreException {
        // Example: a project holding WebContent/WEB-INF gives "WebContent", and one holding
        // WEB-INF directly gives "". Top folders are tried in members() order and the first match
        // wins; with no match the project folder is used anyway.
        if (project.getFolder("WEB-INF").exists()) {
            return "";
        }
        IResource[] members = project.members();
        for (int i = 0; i < members.length; i++) {
            if (members[i].getType() == IResource.FOLDER
                && project.getFolder(members[i].getName()).getFolder("WEB-INF").exists()) {
                return members[i].getName();
            }
        }
        return "";
    }
}
