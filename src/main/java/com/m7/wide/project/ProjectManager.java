package com.m7.wide.project;

import com.m7.wide.LogMgr;
import com.m7.wide.webapp.WebAppFolderMapper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;

/**
 * The registry of the web projects. A project is registered when it is created, or when it is
 * first asked for and an open workspace project at its folder holds its descriptor.
 */
public class ProjectManager {

    private static final ProjectManager sProjectManager = new ProjectManager();

    /** normalized project folder path to WebProject */
    private Map mProjects = new HashMap();

    /**
     * @return the registry
     */
    public static ProjectManager getProjectManager() {
        return sProjectManager;
    }

    /**
     * Returns the web project of a folder: the registered one while its descriptor exists, else
     * the one read back from the descriptor when an open workspace project is at that folder (it
     * then starts listening to file changes).
     *
     * @param projectFolder the project folder
     * @return the project, or null when there is none
     */
    public synchronized WebProject getProject(File projectFolder) {
        if (projectFolder == null) {
            return null;
        }
        String key = keyOf(projectFolder);
        WebProject project = (WebProject) mProjects.get(key);
        if (project != null) {
            if (project.getProjectFile().isFile()) {
                return project;
            }
            mProjects.remove(key);
        }
        File projectFile = new File(projectFolder, WebProject.PROJECT_FILE_NAME);
        if (!projectFile.isFile()) {
            return null;
        }
        IProject eclipseProject = findOpenProject(projectFolder);
        if (eclipseProject == null) {
            return null;
        }
        try {
            project = new WebProject(projectFolder, eclipseProject.getName(),
                                     WebProject.readProperties(projectFile));
        }
        catch (IOException ex) {
            LogMgr.getUnhandledExceptionLogger().error("cannot read " + projectFile, ex);
            return null;
        }
        catch (RuntimeException ex) {
            LogMgr.getUnhandledExceptionLogger().error("bad web project " + projectFile, ex);
            return null;
        }
        mProjects.put(key, project);
        project.startListening();
        return project;
    }

    /**
     * Creates a web project with one web application: writes its descriptor in the project folder
     * and registers it, in place of any project registered for that folder. It does not listen to
     * file changes until {@link WebProject#startListening()}.
     *
     * @param projectDir the project folder, made when missing
     * @param projectName the name of the project
     * @param mappings the folders of the web application and their web URIs
     * @param webAppType the type of the web application, e.g. "com.m7.webapp.java"
     * @param validate the setting {@value WebProject#VALIDATION_PROP}
     * @param compile the setting {@value WebProject#COMPILE_PROP}
     * @param jspQuotation the setting {@value WebProject#QUOTATION_PROP}
     * @return the project
     * @throws IOException when the descriptor cannot be written
     */
    public synchronized WebProject createProject(File projectDir, String projectName,
                                                 WebAppFolderMapper.MappingInfo[] mappings,
                                                 String webAppType, boolean validate,
                                                 boolean compile, boolean jspQuotation)
        throws IOException {
        if (mappings == null) {
            mappings = new WebAppFolderMapper.MappingInfo[0];
        }
        Properties props = WebProject.createProperties(mappings, webAppType);
        props.setProperty(WebProject.VALIDATION_PROP, String.valueOf(validate));
        props.setProperty(WebProject.COMPILE_PROP, String.valueOf(compile));
        props.setProperty(WebProject.QUOTATION_PROP, String.valueOf(jspQuotation));
        WebProject project = new WebProject(projectDir, projectName, props);
        project.save();
        mProjects.put(keyOf(projectDir), project);
        return project;
    }

    private static String keyOf(File folder) {
        return folder.getAbsoluteFile().toPath().normalize().toString();
    }

    private static IProject findOpenProject(File folder) {
        IProject[] projects;
        try {
            projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
        }
        catch (IllegalStateException ex) {
            return null;
        }
        String key = keyOf(folder);
        for (int i = 0; i < projects.length; i++) {
            if (projects[i].isOpen() && projects[i].getLocation() != null
                && keyOf(projects[i].getLocation().toFile()).equals(key)) {
                return projects[i];
            }
        }
        return null;
    }
}
