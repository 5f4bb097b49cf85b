package com.m7.wide.jstudio.newwizards;

import com.m7.wide.project.WebProject;
import com.m7.wide.webapp.WebAppFolderMapper;

import java.io.File;

/**
 * What the host does for a {@link NewProjectWizard}: where new projects go, whether a name and a
 * folder can hold a new project, and making and removing the project.
 */
public abstract class NewProjectController {

    /**
     * @return the folder under which a new project gets a folder of its own name by default
     */
    protected abstract File getNewProjectDefaultDirectory();

    /**
     * @param projectName a project name
     * @return true when the host has a project of that name
     */
    protected abstract boolean projectExists(String projectName);

    /**
     * @param projectName the name of the new project
     * @param directory the folder of its contents
     * @return null when a project of that name can be made at that folder, else the reason
     */
    protected abstract String validateProjectLocation(String projectName, File directory);

    /**
     * Makes the host project and its web project.
     *
     * @param projectName the name of the project
     * @param projectDir the folder of its contents
     * @param mappings the folders of the web application and their web URIs
     * @param isExistingContent true when the folder holds contents the user brought
     * @return the web project, or null when it could not be made
     */
    protected abstract WebProject createProject(String projectName, File projectDir,
                                                WebAppFolderMapper.MappingInfo[] mappings,
                                                boolean isExistingContent);

    /**
     * Removes a project made by {@link #createProject}.
     *
     * @param webProject the project
     * @param deleteContent true to delete its folder's contents too
     */
    protected abstract void deleteProject(WebProject webProject, boolean deleteContent);
}
