/*
 * Static helpers that connect Eclipse workspace objects (selections, resources, projects, bundles)
 * to the framework's web projects and web apps. Web app lookups go from a resource to its
 * project's location and then to the ProjectManager, always taking web app 0, while Java project
 * lookups go through EclipseHostProjectMgr.findProject. Bundle paths are found with findInBundle
 * and then turned either into a file URL or into the URL the framework resolves. The helpers
 * answer null rather than throw when an input or lookup is missing, logging the I/O and core
 * errors they catch.
 */
package com.m7.wide.eclipse;

import com.m7.util.UrlUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.eclipse.project.WebProjectNature;
import com.m7.wide.project.ProjectManager;
import com.m7.wide.project.WebProject;
import com.m7.wide.webapp.WebApp;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;

/**
 * Helpers between web projects and the Eclipse workspace.
 */
public class Util {

    /**
     * @return the Java project of a web app's Eclipse project, or null when there is none
     */
    public static IJavaProject getJavaProjectFromWebApp(WebApp webApp) {
        // A null web app, or one without a project, has no Eclipse project to look up.
        return webApp == null || webApp.getProject() == null ? null
            : getJavaProjectFromProjectFolder(webApp.getProject().getProjectFolder());
    }

    /**
     * @return the Java project of the Eclipse project at a folder, or null when there is none
     */
    public static IJavaProject getJavaProjectFromProjectFolder(File projectFolder) {
        IProject project = EclipseHostProjectMgr.findProject(projectFolder);
        try {
            // Only a project with the Java nature gives a Java project; findProject returns open
            // projects only, which hasNature needs.
            return project != null && project.hasNature(JavaCore.NATURE_ID) ? JavaCore.create(project) : null;
        }
        catch (CoreException ex) {
            LogMgr.getUnhandledExceptionLogger().error("Util.getJavaProjectFromProjectFolder", ex);
            return null;
        }
    }

    /**
     * @return the web app of the first selected resource, or null
     */
    public static WebApp getWebApp(ISelection selection) {
        // Only the first element of a structured selection counts; any other kind of selection
        // gives null.
        Object first = selection instanceof IStructuredSelection ? ((IStructuredSelection) selection).getFirstElement()
            : null;
        // The selected object is adapted to IResource; an object that does not adapt, or is not
        // adaptable, gives null.
        return getWebApp(first instanceof IAdaptable ? ((IAdaptable) first).getAdapter(IResource.class) : null);
    }

    /**
     * @return the web app of the web project holding a resource, or null
     */
    public static WebApp getWebApp(IResource resource) {
        // The web project is found by the Eclipse project's folder, not by the resource, so every
        // resource inside one project answers the same web app.
        IPath location = resource == null ? null : resource.getProject().getLocation();
        WebProject project = location == null ? null : ProjectManager.getProjectManager().getProject(location.toFile());
        // Only the project's first web app, index 0, is returned.
        return project == null ? null : project.getWebApp(0);
    }

    /**
     * @return the web app of the workbench's selected resource, else of the active editor's
     * file; null when there is none
     */
    public static WebApp getSelectedWebApp() {
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        if (window == null) {
            return null;
        }
        // The selection is asked first; the active editor's file is used only when the selection
        // gives no web app.
        WebApp webApp = getWebApp(window.getSelectionService().getSelection());
        IEditorPart editor = window.getActivePage() == null ? null : window.getActivePage().getActiveEditor();
        if (webApp == null && editor != null && editor.getEditorInput() instanceof IFileEditorInput) {
            webApp = getWebApp(((IFileEditorInput) editor.getEditorInput()).getFile());
        }
        return webApp;
    }

    /**
     * @param uri a path inside a bundle, e.g. "metadata/jstl-library.properties"
     * @param pluginId the id of the bundle
     * @return the file: URL of that entry (a bundle in a jar has it extracted), or null when the
     * bundle or the entry does not exist, or uri is null
     */
    public static URL resolvePluginFileUri(String uri, String pluginId) {
        URL url = findInBundle(uri, pluginId);
        try {
            // toFileURL extracts the entry to disk when the bundle is a jar, so the URL points to
            // a real file.
            return url == null ? null : FileLocator.toFileURL(url);
        }
        catch (IOException ex) {
            LogMgr.getUnhandledExceptionLogger().error("Util.resolvePluginFileUri: " + uri, ex);
            return null;
        }
    }

    /**
     * Returns the resource of a project at a file URL: the project itself for its folder, else
     * the member at that path, else (it does not exist yet) a folder handle for a URL ending
     * with "/" and a file handle otherwise.
     *
     * @param project the project
     * @param url a file: URL
     * @return the resource, or null when the URL is not a file inside the project's folder
     */
    public static IResource UrlToResource(IProject project, URL url) {
        // For a project at /ws/p and file:/ws/p/src/A.java the relative path is src/A.java; for
        // file:/ws/p/ it is empty and the project itself is returned.
        File file = url == null ? null : UrlUtil.getUrlFile(url);
        IPath location = project == null ? null : project.getLocation();
        if (file == null || location == null) {
            return null;
        }
        IPath path = new Path(file.getAbsolutePath());
        // isPrefixOf compares whole segments, so /ws/p2/x is not taken as inside /ws/p.
        if (!location.isPrefixOf(path)) {
            return null;
        }
        // The device is cleared so a drive letter carried over from the absolute path does not
        // stay on the relative path.
        IPath relative = path.removeFirstSegments(location.segmentCount()).setDevice(null);
        if (relative.isEmpty()) {
            return project;
        }
        IResource member = project.findMember(relative);
        if (member != null) {
            return member;
        }
        // A resource that does not exist yet gets a handle only; a trailing "/" in the URL's path
        // makes it a folder, anything else a file.
        return url.getPath().endsWith("/") ? (IResource) project.getFolder(relative)
                                           : project.getFile(relative);
    }

    /**
     * @param uri a path inside a bundle, or null
     * @param bundleId the bundle's symbolic name
     * @return the URL of the file or folder at that path, as the framework resolves it (file: or
     * jar:); null when uri is null or the bundle has no such entry
     */
    public static URL resolvePluginUri(String uri, String bundleId) {
        URL url = findInBundle(uri, bundleId);
        try {
            // resolve turns a bundle-internal URL into a file: or jar: URL without extracting
            // anything.
            return url == null ? null : FileLocator.resolve(url);
        }
        catch (IOException ex) {
            LogMgr.getUnhandledExceptionLogger().error("Util.resolvePluginUri: " + url, ex);
            // Unlike resolvePluginFileUri, a resolve failure returns the unresolved bundle URL
            // instead of null.
            return url;
        }
    }

    /**
     * @return the entry at a path of a bundle, or null when uri or the bundle or the entry is
     * missing
     */
    private static URL findInBundle(String uri, String bundleId) {
        // A null uri or bundle id skips the lookup; a bundle that is not installed and an entry
        // that is not found both give null.
        Bundle bundle = uri == null || bundleId == null ? null : Platform.getBundle(bundleId);
        return bundle == null ? null : FileLocator.find(bundle, new Path(uri), null);
    }

    /**
     * Makes a project a Java web project: adds the Java nature when it is missing, then the web
     * nature.
     *
     * @throws CoreException when the project description cannot be changed
     */
    public static void addWebProjectNature(IProject project, IProgressMonitor monitor)
        throws CoreException {
        IProjectDescription description = project.getDescription();
        List natures = new ArrayList(Arrays.asList(description.getNatureIds()));
        // A project that already has the web nature is left untouched, so a second call changes
        // nothing.
        if (natures.contains(WebProjectNature.NATURE_ID)) {
            return;
        }
        // The Java nature is placed ahead of the web nature in the list of ids.
        if (!natures.contains(JavaCore.NATURE_ID)) {
            natures.add(JavaCore.NATURE_ID);
        }
        natures.add(WebProjectNature.NATURE_ID);
        description.setNatureIds((String[]) natures.toArray(new String[natures.size()]));
        // The nature changes take effect only when the changed description is set back on the
        // project.
        project.setDescription(description, monitor);
    }
}
