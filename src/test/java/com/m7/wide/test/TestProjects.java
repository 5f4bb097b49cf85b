package com.m7.wide.test;

import com.m7.wide.jwebapp.JavaWebApp;
import com.m7.wide.project.ProjectManager;
import com.m7.wide.project.WebProject;
import com.m7.wide.webapp.WebAppFolderMapper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;

/**
 * Makes workspace web projects for tests: an Eclipse project holding the given files, its web
 * root the project folder, registered as a web project the way the new-project wizard does.
 */
public class TestProjects {

    /**
     * @param pathsAndTexts pairs of a path in the project and the file's text
     * @return the web app of the new project
     */
    public static JavaWebApp create(String name, String... pathsAndTexts) throws Exception {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
        if (project.exists()) {
            project.delete(true, true, null);
        }
        project.create(null);
        project.open(null);
        File folder = project.getLocation().toFile();
        for (int i = 0; i < pathsAndTexts.length; i += 2) {
            write(new File(folder, pathsAndTexts[i]), pathsAndTexts[i + 1]);
        }
        project.refreshLocal(IResource.DEPTH_INFINITE, null);
        WebProject webProject = ProjectManager.getProjectManager().createProject(folder, name,
            new WebAppFolderMapper.MappingInfo[] {new WebAppFolderMapper.MappingInfo("", "/")},
            "com.m7.webapp.java", true, true, false);
        return (JavaWebApp) webProject.getWebApp(0);
    }

    /**
     * Writes a file, making its folders.
     */
    public static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
