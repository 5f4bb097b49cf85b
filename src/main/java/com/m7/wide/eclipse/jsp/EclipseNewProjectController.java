/*
 * Creates and deletes web projects as Eclipse workspace projects for the new JSP project flow.
 * Validation checks the project name and, when the chosen directory is not the workspace default,
 * the project location. Creation first makes the Eclipse project and detects a classpath when no
 * .classpath file exists. It then initializes the Java page with that classpath and registers the
 * web project with the ProjectManager. setJavaProjectPage must be called before createProject,
 * which dereferences the page.
 */
package com.m7.wide.eclipse.jsp;

import com.m7.wide.LogMgr;
import com.m7.wide.eclipse.project.ClassPathDetector;
import com.m7.wide.jsp.NewJspProjectController;
import com.m7.wide.project.ProjectManager;
import com.m7.wide.project.WebProject;
import com.m7.wide.webapp.WebAppFolderMapper;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;

/**
 *
 * new Eclipse project controller which provide control on mechanism
 * for new eclipse project creation
 *
 */

public class EclipseNewProjectController extends NewJspProjectController
{

    private WebProjectJavaPage mJavaProjectPage;

    protected void setJavaProjectPage(WebProjectJavaPage page)
    {
        mJavaProjectPage = page;
    }

    private IProject getEclipseProjectHandle(String projectName)
    {
        return ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
    }

    /**
     * True only when the directory equals <workspace location>/<projectName> as a File; for
     * example, workspace /ws and project shop give /ws/shop.
     */
    private boolean isDefaultDirectory(String projectName, File directory)
    {
        File defaultDir = new File(Platform.getLocation().toFile(), projectName);
        return directory.equals(defaultDir);
    }
    /**
     * Returns the workspace location as default directory for new projects
     * @return default directory
     */
    protected File getNewProjectDefaultDirectory()
    {
        return Platform.getLocation().toFile();
    }


    protected boolean projectExists(String projectName)
    {
        return getEclipseProjectHandle(projectName).exists();
    }

    /**
     * Returns null when the name and directory are acceptable, otherwise the message of the first
     * problem found.
     */
    protected String validateProjectLocation(String projectName,
                                            File directory)
    {
        IWorkspace workspace = ResourcesPlugin.getWorkspace();

        IStatus nameStatus = workspace.validateName(projectName,
                IResource.PROJECT);
        if (!nameStatus.isOK()) {
            return nameStatus.getMessage();
        }
        String pathStr = directory.getPath();
        // The empty Path serves only to call isValidPath on the directory string.
        IPath path = new Path("");//$NON-NLS-1$
        if (!path.isValidPath(pathStr)) {
            return "Invalid project contents directory";
        }
        IPath projectPath = new Path(pathStr);

        // Only a custom location is checked by validateProjectLocation; the default location
        // inside the workspace is not passed to it.
        if (!isDefaultDirectory(projectName, directory)) {
            IProject project = getEclipseProjectHandle(projectName);
            IStatus locationStatus = workspace.
                    validateProjectLocation(project, projectPath);
            if (!locationStatus.isOK()) {
                return locationStatus.getMessage();
            }
        }
        return null;
    }

    protected WebProject createProject(String projectName, File projectDir,
            WebAppFolderMapper.MappingInfo[] mappings,
            boolean isExistingContent)
    {
        IProject project = getEclipseProjectHandle(projectName);

        try {
            // A null location makes the project use the workspace default; any other directory is
            // passed as an explicit location.
            IPath path = isDefaultDirectory(projectName, projectDir)?null: new Path(projectDir.getPath());
            WebProjectJavaPage.createProject(project, path, null);

            IClasspathEntry[] entries = null;
            IPath  outputLocation = null;

            // When a .classpath already exists, entries and outputLocation stay null and are
            // passed that way to the Java page.
            if(!project.getFile(".classpath").exists()) {
            	
            	String projectUri = null;
            	// The detector gets the URI of the project root mapping if there is one, otherwise
            	// null.
            	WebAppFolderMapper.MappingInfo mi = WebAppFolderMapper.findProjectRootMapping(mappings, projectName);
            	if(mi != null) {
            		projectUri = mi.getProjectUri();
            	}
            	
            	ClassPathDetector detector = new ClassPathDetector(project, projectUri, !isExistingContent);
            	entries = detector.getClasspath();
            	outputLocation = detector.getOutputLocation();
            }
            
            mJavaProjectPage.init(JavaCore.create(project), outputLocation,
                    entries, false);

            // The project manager's result is returned to the caller as is, with the fixed type id
            // com.m7.webapp.java.
            return ProjectManager.getProjectManager().createProject(projectDir,
                    projectName, mappings,
                    "com.m7.webapp.java",
                    true, true, false);

        } catch(Exception ex) {
            LogMgr.getUnhandledExceptionLogger().error(
                    "EclipseNewProjectController.createProject", ex);
        }
        // Also reached, after the cause is logged, when any exception is thrown during creation.
        return null;
    }

    /**
     * Removes the web project file first, then the Eclipse project if it exists. deleteContent
     * decides whether the files on disk go too, and force true deletes even when resources are out
     * of sync; a CoreException is logged, not rethrown.
     */
    protected void deleteProject(WebProject webProject, boolean deleteContent)
    {
        File webProjFile = webProject.getProjectFile();
        if (webProjFile.exists()) {
            webProjFile.delete();
        }
        IProject project = getEclipseProjectHandle(webProject.getProjectName());
        if (project.exists()) {
            try {
                project.delete(deleteContent, true, null);
            } catch (CoreException ex) {
                LogMgr.getUnhandledExceptionLogger().error(
                        "EclipseNewProjectController.deleteProject",
                        ex);//$NON-NLS-1$
            }
        }
    }

}
