/*
 * Static helpers joining Eclipse projects, their facets and the framework's web projects. The
 * lookups log their errors and answer false or null for unknown facets, projects without facets
 * and inaccessible projects. copyFiles puts jars into a folder, matching an existing jar by exact
 * name or by name without its version. It returns the conflicts it left alone, and
 * OverwriteFilesDialog later passes those pairs back to overwrite.
 */
package com.m7.wide.eclipse.project.facet;

import com.m7.wide.LogMgr;
import com.m7.wide.WideEnv;
import com.m7.wide.jwebapp.project.facet.WebProjectAppXRayEnabler;
import com.m7.wide.project.ProjectManager;
import com.m7.wide.project.WebProject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;

/**
 * Helpers on the project facets of web projects.
 */
public class FacetUtil {

    /**
     * To be true while a new web project wizard makes a project: its facet installs then make the
     * project's web project themselves ({@link #getWebProject}), and copy library jars without
     * asking.
     */
    public static boolean NewWebProjectWizard_New;

    /**
     * @return true when the web project's Eclipse project is a faceted project with that facet
     */
    public static boolean isFacetInstalled(WebProject project, String facetId) {
        // A null web project, one without an Eclipse project, a closed project and an undefined
        // facet id all give false before any faceted project is made.
        IProject eclipseProject = project == null ? null : project.getEclipseProject();
        if (eclipseProject == null || !eclipseProject.isAccessible()
            || !ProjectFacetsManager.isProjectFacetDefined(facetId)) {
            return false;
        }
        try {
            // create gives null for a project without facets; any failure here is logged and reads
            // as not installed.
            IFacetedProject facetedProject = ProjectFacetsManager.create(eclipseProject);
            return facetedProject != null
                && facetedProject.hasProjectFacet(ProjectFacetsManager.getProjectFacet(facetId));
        }
        catch (Exception ex) {
            LogMgr.getUnhandledExceptionLogger().error("FacetUtil.isFacetInstalled", ex);
            return false;
        }
    }

    /**
     * Returns the web project of an Eclipse project, making it (enabling AppXRay) when the
     * project has none yet.
     *
     * @return the web project, or null when it cannot be made (no framework environment)
     * @throws CoreException when the project is not open or its web project cannot be written
     */
    public static WebProject getWebProject(IProject project) throws CoreException {
        // A project without a local location is rejected with a CoreException rather than a null
        // result.
        if (project.getLocation() == null) {
            throw new CoreException(new Status(IStatus.ERROR, "com.m7.nitrox",
                                               "no project " + project.getName()));
        }
        File folder = project.getLocation().toFile();
        WebProject webProject = ProjectManager.getProjectManager().getProject(folder);
        // When getInstance(false) gives null, an existing web project is still returned but none
        // is made; after enabling, the web project is looked up again by folder.
        WebProjectAppXRayEnabler enabler = WebProjectAppXRayEnabler.getInstance(false);
        if (webProject == null && enabler != null) {
            enabler.enableAppXRay(ProjectFacetsManager.create(project), null);
            webProject = ProjectManager.getProjectManager().getProject(folder);
        }
        return webProject;
    }

    /**
     * @return the workspace project of that name (it may not exist), or null for no name
     */
    public static IProject getProject(String projectName) {
        return projectName == null ? null
            : ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
    }

    /**
     * @return the version of a facet installed on a project, or null when it is not installed
     * (or the project is not faceted, or the facet unknown)
     */
    public static IProjectFacetVersion getProjectFacetVersion(IProject project, String facetId) {
        try {
            // An undefined facet id gives null before getProjectFacet is called.
            IFacetedProject facetedProject = project == null ? null : ProjectFacetsManager.create(project);
            return facetedProject == null || !ProjectFacetsManager.isProjectFacetDefined(facetId) ? null
                : facetedProject.getInstalledVersion(ProjectFacetsManager.getProjectFacet(facetId));
        }
        catch (CoreException ex) {
            LogMgr.getUnhandledExceptionLogger().error("FacetUtil.getProjectFacetVersion", ex);
            return null;
        }
    }

    /**
     * Copies jars into a folder. A jar the folder already holds in another version (a jar of the
     * same name with another content, or of the same name but for its version, e.g. a-1.1.jar for
     * a-1.2.jar) is replaced in a new project, else left as it is and returned.
     *
     * @param files the jars (File)
     * @param destDir the folder, made when missing
     * @param monitor the progress monitor, or null
     * @param isNewProject true to replace other versions without asking
     * @return the jars not copied (File) to the jars of other versions they would replace (File)
     * @throws IOException when a jar cannot be copied
     */
    public static Map copyFiles(List files, File destDir, IProgressMonitor monitor,
                                boolean isNewProject) throws IOException {
        SubMonitor progress = SubMonitor.convert(monitor, files.size());
        Map notCopied = new LinkedHashMap();
        // The folder is made first so both the lookup and the copy see it.
        destDir.mkdirs();
        for (int i = 0; i < files.size(); i++) {
            File file = (File) files.get(i);
            File existing = findOtherVersion(file, destDir);
            // In a new project any match is replaced. Otherwise a jar of the same name and equal
            // content (mismatch -1) is neither copied nor reported; a name that differs, or the
            // same name with other content, goes into the map. Example: copying a-1.2.jar where
            // a-1.1.jar lies gives stem "a" for both, so the map gets a-1.2.jar to a-1.1.jar.
            if (existing == null || isNewProject) {
                overwrite(file, existing == null ? new File(destDir, file.getName()) : existing);
            }
            else if (!existing.getName().equals(file.getName())
                     || Files.mismatch(file.toPath(), existing.toPath()) >= 0) {
                notCopied.put(file, existing);
            }
            progress.worked(1);
        }
        // The folder is refreshed once after all jars, even when nothing was copied.
        WideEnv.getEnv().refreshPath(destDir);
        return notCopied;
    }

    /**
     * Puts a jar in the place of another version of it, in the folder of that version.
     */
    static void overwrite(File file, File existing) throws IOException {
        // With different names the old jar is deleted first so two versions do not stay side by
        // side. With the same name the copy replaces it in place. The target is the old jar's
        // folder under the new jar's name.
        if (!existing.getName().equals(file.getName()) && !existing.delete()) {
            throw new IOException("cannot delete " + existing);
        }
        Files.copy(file.toPath(), new File(existing.getParentFile(), file.getName()).toPath(),
                   StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * @return the jar of the same name in dir, else one whose name differs only by its version;
     * null when there is none
     */
    private static File findOtherVersion(File file, File dir) {
        // An exact name wins over a version match; otherwise the first file in listing order with
        // the same stem, and null when the folder cannot be listed.
        File same = new File(dir, file.getName());
        if (same.exists()) {
            return same;
        }
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isFile() && stem(files[i].getName()).equals(stem(file.getName()))) {
                return files[i];
            }
        }
        return null;
    }

    /**
     * @return a jar's name without ".jar" and without a version after '-' or '_' ("a" for
     * "a-1.2.jar")
     */
    private static String stem(String jarName) {
        // "a-1.2.jar" gives "a", "lib_2.jar" gives "lib", and "foo-bar-1.0.jar" gives "foo-bar",
        // since the cut starts only at '-' or '_' followed by a digit. A name without a version
        // keeps its whole name, so "a.jar" and "a-1.jar" share the stem "a".
        String name = jarName.endsWith(".jar") ? jarName.substring(0, jarName.length() - 4) : jarName;
        return name.replaceFirst("[-_][0-9].*$", "");
    }
}
