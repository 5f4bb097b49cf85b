package com.m7.wide.test;

import com.m7.wide.jwebapp.JavaWebApp;
import com.m7.wide.project.ProjectManager;
import com.m7.wide.project.WebProject;
import com.m7.wide.webapp.WebAppFolderMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

/**
 * Makes workspace web projects for tests, as the new-project wizard makes them: a Java project
 * (source folder src, the JRE, the servlet and JSP APIs, the jars of WEB-INF/lib) whose folder is
 * the web root, registered as a web project.
 */
public class TestProjects {

    /**
     * @param pathsAndTexts pairs of a path in the project and the file's text; a path ending in
     * ".jar" is a jar whose only entry is given as "entry-name=text"
     * @return the web app of the new project
     */
    public static JavaWebApp create(String name, String... pathsAndTexts) throws Exception {
        // An existing project of the same name is deleted together with its files, so every run
        // starts from an empty folder.
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
        if (project.exists()) {
            project.delete(true, true, null);
        }
        project.create(null);
        project.open(null);
        // Files are written straight into the project's folder with java.io; refreshLocal below
        // makes the workspace see them.
        File folder = project.getLocation().toFile();
        List entries = new ArrayList();
        new File(folder, "src").mkdirs();
        entries.add(JavaCore.newSourceEntry(new Path("/" + name + "/src")));
        entries.add(JavaCore.newContainerEntry(new Path("org.eclipse.jdt.launching.JRE_CONTAINER")));
        for (String api : new String[] {"javax.servlet-api.jar", "javax.servlet.jsp-api.jar", "javax.el-api.jar"}) {
            // The API jars are taken from target/web-libs, resolved against the process's working
            // directory.
            entries.add(JavaCore.newLibraryEntry(new Path(new File("target/web-libs", api).getAbsolutePath()),
                                                 null, null));
        }
        // Arguments are read in pairs, so an odd count makes pathsAndTexts[i + 1] throw at the
        // last path.
        for (int i = 0; i < pathsAndTexts.length; i += 2) {
            File file = new File(folder, pathsAndTexts[i]);
            if (file.getName().endsWith(".jar")) {
                // The limit of 2 splits at the first "=" only, so the entry text may contain "=",
                // as in "META-INF/lib.tld=<?xml version=...". Text with no "=" makes entry[1]
                // throw.
                String[] entry = pathsAndTexts[i + 1].split("=", 2);
                writeJar(file, entry[0], entry[1]);
                // Each written jar becomes a library entry, which puts the WEB-INF/lib jars on the
                // project's classpath.
                entries.add(JavaCore.newLibraryEntry(new Path(file.getPath()), null, null));
            }
            else {
                write(file, pathsAndTexts[i + 1]);
            }
        }
        IProjectDescription description = project.getDescription();
        description.setNatureIds(new String[] {JavaCore.NATURE_ID});
        project.setDescription(description, null);
        IJavaProject javaProject = JavaCore.create(project);
        // The classpath is set after the Java nature, with build/classes as the output folder.
        javaProject.setRawClasspath((IClasspathEntry[]) entries.toArray(new IClasspathEntry[entries.size()]),
                                    new Path("/" + name + "/build/classes"), null);
        project.refreshLocal(IResource.DEPTH_INFINITE, null);
        // The single mapping "" to "/" makes the project folder the web root; the remaining
        // arguments are passed as given.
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
        // UTF-8 bytes, replacing any file already at the path.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static void writeJar(File jar, String entryName, String text) throws Exception {
        jar.getParentFile().mkdirs();
        // Closing the stream through try-with-resources finishes the jar with its single entry.
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry(entryName));
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
