package com.m7.wide.eclipse;

import com.m7.wide.LogMgr;
import com.m7.wide.webapp.WebApp;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

/**
 * Helpers between web projects and the Eclipse workspace.
 */
public class Util {

    /**
     * @return the Java project of a web app's Eclipse project, or null when there is none
     */
    public static IJavaProject getJavaProjectFromWebApp(WebApp webApp) {
        return webApp == null || webApp.getProject() == null ? null
            : getJavaProjectFromProjectFolder(webApp.getProject().getProjectFolder());
    }

    /**
     * @return the Java project of the Eclipse project at a folder, or null when there is none
     */
    public static IJavaProject getJavaProjectFromProjectFolder(File projectFolder) {
        IProject project = EclipseHostProjectMgr.findProject(projectFolder);
        try {
            return project != null && project.hasNature(JavaCore.NATURE_ID) ? JavaCore.create(project) : null;
        }
        catch (CoreException ex) {
            LogMgr.getUnhandledExceptionLogger().error("Util.getJavaProjectFromProjectFolder", ex);
            return null;
        }
    }
}
