/*
 * Answers the framework's project questions from the Eclipse workspace and forwards workspace file
 * changes to FileChangeNotifier. Projects are matched to folders by comparing normalized absolute
 * locations in findProject, which the class-path, build and Util lookups all start from. The class
 * path is gathered recursively: collectClassPath walks a project's raw entries and addEntry
 * expands variables, containers and required projects, sharing one visited set and one ordered URL
 * set so each project is read once and each URL kept once, in first-seen order. The constructor
 * registers a FileChangeForwarder for POST_CHANGE events, which turns file deltas into notifier
 * calls.
 */
package com.m7.wide.eclipse;

import com.m7.util.FileUtil;
import com.m7.wide.FileChangeNotifier;
import com.m7.wide.LogMgr;
import com.m7.wide.project.ProjectManager;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;

/**
 * The Eclipse host's project manager: what the framework asks of the workspace about projects.
 * Making it starts feeding {@link FileChangeNotifier} with the workspace's file changes.
 */
public class EclipseHostProjectMgr {

    /**
     * Makes the manager and listens to the workspace's changes for {@link FileChangeNotifier}.
     */
    public EclipseHostProjectMgr() {
        try {
            // Every manager made adds its own listener; with no workspace getWorkspace throws
            // IllegalStateException, and the manager still works, only without change tracking.
            ResourcesPlugin.getWorkspace().addResourceChangeListener(
                new FileChangeForwarder(), IResourceChangeEvent.POST_CHANGE);
        }
        catch (IllegalStateException ex) {
            LogMgr.getUnhandledExceptionLogger().error(
                "no workspace: file changes are not tracked", ex);
        }
    }

    /**
     * Returns the Java class path of the workspace project at a folder: the output folders of its
     * source folders, its libraries, the content of its containers, and what the projects it
     * requires export (their output folders and exported entries).
     *
     * @param projectFolder the project folder
     * @param includeSystemLibraries true to include the system libraries (the JRE container)
     * @return the file: URLs of the jars and class folders (folder URLs end with "/"); empty when
     * no Java project is at that folder
     */
    public List getProjectClassPathUrls(File projectFolder, boolean includeSystemLibraries) {
        IProject project = findProject(projectFolder);
        // A LinkedHashSet drops duplicate URLs while keeping the order entries were met, so a jar
        // reached through two projects appears once, at its first place.
        Set urls = new LinkedHashSet();
        if (project != null) {
            // The top project contributes all its entries (exportedOnly false); the fresh set of
            // visited project names stops cycles between projects that require each other.
            collectClassPath(JavaCore.create(project), false, includeSystemLibraries,
                             new HashSet(), urls);
        }
        // With no matching project the set stays empty and an empty list is returned, never null.
        return new ArrayList(urls);
    }

    /**
     * Takes a project the new project wizard made and opened: the files written past the
     * workspace (the web project's descriptor, copied contents) are read in, and the web
     * project of its folder is registered.
     *
     * @param project the new project
     */
    public void notifyNewProjectOpen(IProject project) {
        try {
            // The refresh brings in files written to disk outside the workspace API; a failure is
            // logged and registration still proceeds.
            project.refreshLocal(IResource.DEPTH_INFINITE, null);
        }
        catch (CoreException ex) {
            LogMgr.getUnhandledExceptionLogger().error("EclipseHostProjectMgr.notifyNewProjectOpen", ex);
        }
        if (project.getLocation() != null) {
            // The result is not kept: the call is made so the project manager registers the web
            // project at this folder.
            ProjectManager.getProjectManager().getProject(project.getLocation().toFile());
        }
    }

    /**
     * Builds the project at a folder from scratch, in a background job.
     *
     * @param projectFolder the project folder
     */
    public void fullBuild(File projectFolder) {
        final IProject project = findProject(projectFolder);
        if (project == null) {
            return;
        }
        // The build runs in the background under a workspace job; FULL_BUILD asks every builder of
        // the project to rebuild from scratch.
        WorkspaceJob job = new WorkspaceJob("Building " + project.getName()) {
            public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
                project.build(IncrementalProjectBuilder.FULL_BUILD, monitor);
                return Status.OK_STATUS;
            }
        };
        // The build rule keeps this job from running at the same time as other jobs that conflict
        // with a build.
        job.setRule(ResourcesPlugin.getWorkspace().getRuleFactory().buildRule());
        job.schedule();
    }

    /**
     * Tells the framework's listeners that a file was changed outside the editors: the workspace
     * is brought in step with a file of it (its change then reaches {@link FileChangeNotifier}),
     * else the notifier is told at once.
     *
     * @param projectFolder the folder of the file's project
     * @param projectName the name of that project
     * @param file the changed file
     * @param extra unused; null
     */
    public void fireFileModified(File projectFolder, String projectName, File file, Object extra) {
        // Every workspace file mapped to that location is returned; an empty array means the file
        // lies outside the workspace.
        IFile[] files = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(file.toURI());
        if (files.length == 0) {
            // Outside the workspace no resource delta will follow, so the notifier is called
            // directly and the method ends.
            FileChangeNotifier.fireFileChanged(FileUtil.getFileUrl(file), FileChangeNotifier.CHANGED);
            return;
        }
        try {
            // Refreshing the first match at depth zero lets the workspace see the new contents;
            // the POST_CHANGE delta that follows reaches FileChangeForwarder, which fires the
            // notifier, so it is not fired here as well.
            files[0].refreshLocal(IResource.DEPTH_ZERO, null);
        }
        catch (CoreException ex) {
            LogMgr.getUnhandledExceptionLogger().error(
                "EclipseHostProjectMgr.fireFileModified: " + projectName + ": " + file, ex);
        }
    }

    /**
     * @param folder a project folder
     * @return the open workspace project located at that folder, or null
     */
    public static IProject findProject(File folder) {
        // A null folder and a missing workspace (getWorkspace throws IllegalStateException) both
        // give null instead of failing.
        if (folder == null) {
            return null;
        }
        IProject[] projects;
        try {
            projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
        }
        catch (IllegalStateException ex) {
            return null;
        }
        // Both sides are made absolute and normalized so relative forms and "." or ".." segments
        // still match; for example ws/a/../p compares equal to ws/p.
        File wanted = folder.getAbsoluteFile().toPath().normalize().toFile();
        for (int i = 0; i < projects.length; i++) {
            IPath location = projects[i].getLocation();
            // Closed projects and projects without a local location are skipped; the first open
            // match wins.
            if (projects[i].isOpen() && location != null
                && location.toFile().getAbsoluteFile().toPath().normalize().toFile().equals(wanted)) {
                return projects[i];
            }
        }
        return null;
    }

    private void collectClassPath(IJavaProject javaProject, boolean exportedOnly,
                                  boolean includeSystemLibraries, Set visited, Set urls) {
        IProject project = javaProject.getProject();
        try {
            // visited.add is false for a name already seen, so each project is read at most once
            // per request; closed and non-Java projects contribute nothing.
            if (!visited.add(project.getName()) || !project.isOpen()
                || !project.hasNature(JavaCore.NATURE_ID)) {
                return;
            }
            // Raw entries still hold unresolved variables and containers, which addEntry expands.
            IClasspathEntry[] entries = javaProject.getRawClasspath();
            for (int i = 0; i < entries.length; i++) {
                IClasspathEntry entry = entries[i];
                // A source folder contributes its compiled output: its own output location if set,
                // else the project's default output; this holds even when only exported entries
                // are wanted, so a required project's classes are always included.
                if (entry.getEntryKind() == IClasspathEntry.CPE_SOURCE) {
                    IPath output = entry.getOutputLocation() != null ? entry.getOutputLocation()
                        : javaProject.getOutputLocation();
                    addFolder(output, urls);
                }
                else if (!exportedOnly || entry.isExported()) {
                    addEntry(javaProject, entry, includeSystemLibraries, visited, urls);
                }
            }
        }
        catch (CoreException ex) {
            // A failure stops this project's remaining entries but keeps URLs already added and
            // lets the other projects continue.
            LogMgr.getUnhandledExceptionLogger().error(
                "EclipseHostProjectMgr.getProjectClassPathUrls: " + project.getName(), ex);
        }
    }

    private void addEntry(IJavaProject javaProject, IClasspathEntry entry,
                          boolean includeSystemLibraries, Set visited, Set urls)
        throws JavaModelException {
        switch (entry.getEntryKind()) {
            case IClasspathEntry.CPE_LIBRARY:
                addLibrary(entry.getPath(), urls);
                break;
            case IClasspathEntry.CPE_VARIABLE:
                // A variable entry is resolved to the entry it stands for and dispatched again by
                // kind; an unresolved variable adds nothing.
                IClasspathEntry resolved = JavaCore.getResolvedClasspathEntry(entry);
                if (resolved != null) {
                    addEntry(javaProject, resolved, includeSystemLibraries, visited, urls);
                }
                break;
            case IClasspathEntry.CPE_PROJECT:
                // The required project is named by the last segment of the entry's path and walked
                // with exportedOnly true, giving its outputs and its exported entries.
                IProject required = ResourcesPlugin.getWorkspace().getRoot()
                    .getProject(entry.getPath().lastSegment());
                collectClassPath(JavaCore.create(required), true, includeSystemLibraries, visited,
                                 urls);
                break;
            case IClasspathEntry.CPE_CONTAINER:
                IClasspathContainer container =
                    JavaCore.getClasspathContainer(entry.getPath(), javaProject);
                // A missing container adds nothing, and JRE containers (K_SYSTEM,
                // K_DEFAULT_SYSTEM) are left out unless system libraries were asked for.
                if (container == null
                    || (!includeSystemLibraries
                        && (container.getKind() == IClasspathContainer.K_SYSTEM
                            || container.getKind() == IClasspathContainer.K_DEFAULT_SYSTEM))) {
                    break;
                }
                IClasspathEntry[] entries = container.getClasspathEntries();
                // A container's entries can be of any kind, so each is dispatched again; they are
                // not filtered by export because the container entry itself already passed.
                for (int i = 0; i < entries.length; i++) {
                    addEntry(javaProject, entries[i], includeSystemLibraries, visited, urls);
                }
                break;
            // Any other kind, including a source entry, adds nothing.
            default:
                break;
        }
    }

    /**
     * A library path is a workspace path when a workspace resource is there, else a file path.
     */
    private static void addLibrary(IPath path, Set urls) {
        // findMember turns a workspace path such as /lib/x.jar into a resource when one exists
        // there; otherwise the path is taken as an absolute file-system path.
        IResource member = ResourcesPlugin.getWorkspace().getRoot().findMember(path);
        IPath location = member != null ? member.getLocation() : path;
        // A member with no local location is skipped.
        if (location == null) {
            return;
        }
        File file = location.toFile();
        // Folders get a URL with a trailing slash; an existing directory on disk or any workspace
        // resource that is not a file counts as a folder, and everything else, including a jar
        // path that does not exist, gets a plain file URL.
        urls.add(file.isDirectory() || member != null && member.getType() != IResource.FILE
            ? folderUrl(file) : FileUtil.getFileUrl(file));
    }

    /**
     * Adds the folder at a workspace path (a project or a folder of one).
     */
    private static void addFolder(IPath path, Set urls) {
        if (path == null) {
            return;
        }
        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        // A one-segment path such as /proj names a project, because getFolder needs at least two
        // segments; /proj/bin is a folder of that project.
        IResource folder = path.segmentCount() == 1 ? root.getProject(path.lastSegment())
            : root.getFolder(path);
        // A resource whose location cannot be determined adds nothing; the folder need not exist
        // on disk.
        if (folder.getLocation() != null) {
            urls.add(folderUrl(folder.getLocation().toFile()));
        }
    }

    private static URL folderUrl(File folder) {
        URL url = FileUtil.getFileUrl(folder);
        // A URL already ending in "/" is returned as is; otherwise one is appended, so
        // file:/ws/p/bin becomes file:/ws/p/bin/.
        if (url.toExternalForm().endsWith("/")) {
            return url;
        }
        try {
            return new URL(url.toExternalForm() + "/");
        }
        catch (MalformedURLException ex) {
            // If the appended form cannot be parsed, the URL without the slash is returned.
            return url;
        }
    }

    /**
     * Hands the workspace's file changes (added, removed, content changed) to
     * {@link FileChangeNotifier}.
     */
    private static class FileChangeForwarder implements IResourceChangeListener,
        IResourceDeltaVisitor {

        public void resourceChanged(IResourceChangeEvent event) {
            // An event without a delta has nothing to visit.
            if (event.getDelta() == null) {
                return;
            }
            try {
                // accept walks the delta tree, calling visit for each resource; visit's return
                // value decides whether that resource's children are visited.
                event.getDelta().accept(this);
            }
            catch (CoreException ex) {
                LogMgr.getUnhandledExceptionLogger().error("EclipseHostProjectMgr", ex);
            }
        }

        public boolean visit(IResourceDelta delta) {
            IResource resource = delta.getResource();
            if (!(resource instanceof IFile)) {
                // Projects and folders are not reported themselves; returning true descends into
                // them so nested file changes are found.
                return true;
            }
            int kind;
            switch (delta.getKind()) {
                case IResourceDelta.ADDED:
                    kind = FileChangeNotifier.ADDED;
                    break;
                case IResourceDelta.REMOVED:
                    kind = FileChangeNotifier.REMOVED;
                    break;
                case IResourceDelta.CHANGED:
                    // A CHANGED delta is reported only when the contents changed, were replaced,
                    // or the resource's type changed; other changes, such as marker-only ones, end
                    // here without a notification.
                    int flags = IResourceDelta.CONTENT | IResourceDelta.REPLACED
                        | IResourceDelta.TYPE;
                    if ((delta.getFlags() & flags) == 0) {
                        return false;
                    }
                    kind = FileChangeNotifier.CHANGED;
                    break;
                default:
                    return false;
            }
            IPath location = resource.getLocation();
            if (location != null) {
                FileChangeNotifier.fireFileChanged(FileUtil.getFileUrl(location.toFile()), kind);
            }
            // Files have no children, so false ends the descent.
            return false;
        }
    }
}
