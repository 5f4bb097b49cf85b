package com.m7.wide.example;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import com.m7.wide.WideEnv;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;

/**
 * The IDE's part, run inside the Eclipse runtime: puts a web-app folder into the workspace as a
 * project and reports what the plug-in offers for it.
 */
public class ExampleDriver {

    /**
     * @param args the web-app folder (WEB-INF/web.xml inside)
     */
    public static void run(String[] args) throws Exception {
        File webApp = new File(args[0]).getAbsoluteFile();
        if (!new File(webApp, "WEB-INF/web.xml").isFile()) {
            throw new IllegalArgumentException(webApp + " holds no WEB-INF/web.xml");
        }
        System.out.println("plug-in " + Platform.getBundle("com.m7.nitrox").getSymbolicName()
                           + ": " + state(Platform.getBundle("com.m7.nitrox").getState()));
        System.out.println("framework environment: " + WideEnv.getEnv()
                           + ", host project manager: " + WideEnv.getEnv().getHostProjectMgr());

        IProject project = createProject(webApp);
        System.out.println("project " + project.getName() + " at " + project.getLocation()
                           + ", web.xml: " + project.getFile("WEB-INF/web.xml").exists());
        ResourcesPlugin.getWorkspace().save(true, null);
    }

    /**
     * Makes a workspace project holding a copy of the folder.
     */
    static IProject createProject(File folder) throws IOException, CoreException {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(folder.getName());
        project.create(null);
        project.open(null);
        Path from = folder.toPath();
        Path to = project.getLocation().toFile().toPath();
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path copy = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(copy);
                }
                else {
                    Files.copy(path, copy, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        project.refreshLocal(IResource.DEPTH_INFINITE, null);
        return project;
    }

    private static String state(int state) {
        return state == org.osgi.framework.Bundle.ACTIVE ? "ACTIVE" : "state " + state;
    }
}
