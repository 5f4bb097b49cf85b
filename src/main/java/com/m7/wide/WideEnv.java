/*
 * Holds the one framework environment and the host services built on the Eclipse workbench:
 * preferences, form look, project manager, code analyzers, file writes, refreshes and opening
 * editors. The constructor installs the instance in a static field; getEnv returns it after that
 * and null before. File writes and refreshes go through the workspace whenever it maps the disk
 * location, so the workspace's view of the file stays current. openEditor accepts calls from any
 * thread and moves to the UI thread itself. It opens Java elements through JDT, workspace files
 * with their own editor, and other URLs read-only through UrlEditorInput.
 */
package com.m7.wide;

import com.m7.wide.eclipse.EclipseHostProjectMgr;
import com.m7.wide.eclipse.jsp.JDTCodeAnalyzer;
import com.m7.wide.eclipse.jsp.JDTCodeVarAnalyzer;
import com.m7.wide.webapp.CodeAnalyzer;
import com.m7.wide.webapp.CodeVarAnalyzer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.ITextEditor;
import org.osgi.framework.FrameworkUtil;

/**
 * The framework environment: the host's services, one instance, made when the plug-in starts.
 */
public class WideEnv {

    /**
     * Set by the constructor; the most recently constructed environment is the one returned.
     */
    private static WideEnv sEnv;

    /**
     * The read-only input of a file that is no resource, such as a jar's entry, read from its URL.
     */
    private static class UrlEditorInput extends PlatformObject implements IStorageEditorInput, IStorage {

        private URL mUrl;

        UrlEditorInput(URL url) {
            mUrl = url;
        }

        public IStorage getStorage() {
            return this;
        }

        public InputStream getContents() throws CoreException {
            try {
                // A new stream is opened on every call, so each reader gets the content from the
                // start.
                return mUrl.openStream();
            }
            catch (IOException ex) {
                // Read failures become CoreException with the URL as the message and the
                // IOException as cause.
                throw new CoreException(Status.error(mUrl.toExternalForm(), ex));
            }
        }

        public IPath getFullPath() {
            // Null because the file has no workspace path.
            return null;
        }

        public String getName() {
            // For "jar:file:/x.jar!/a/b.tld" the path is "file:/x.jar!/a/b.tld", so the editor tab
            // shows "b.tld".
            return mUrl.getPath().substring(mUrl.getPath().lastIndexOf('/') + 1);
        }

        public boolean isReadOnly() {
            return true;
        }

        public boolean exists() {
            // Returns true without checking that the URL can be read.
            return true;
        }

        public ImageDescriptor getImageDescriptor() {
            return null;
        }

        public IPersistableElement getPersistable() {
            // With no persistable element the workbench does not restore this editor after a
            // restart.
            return null;
        }

        public String getToolTipText() {
            return mUrl.toExternalForm();
        }

        public boolean equals(Object o) {
            // Equality by the URL's external form lets the workbench reuse an editor already open
            // on the same URL instead of opening a second one.
            return o instanceof UrlEditorInput && ((UrlEditorInput) o).getToolTipText().equals(getToolTipText());
        }

        public int hashCode() {
            return getToolTipText().hashCode();
        }
    }

    private EclipseHostProjectMgr mHostProjectMgr;

    private FormUIManager mFormUIManager = new FormUIManager();

    private PreferenceManager mPreferenceManager = new PreferenceManager();

    /**
     * Makes the environment the installed one.
     *
     * @param hostProjectMgr the host's project manager
     */
    public WideEnv(EclipseHostProjectMgr hostProjectMgr) {
        mHostProjectMgr = hostProjectMgr;
        // Installing in the constructor makes the instance reachable through getEnv as soon as it
        // is built.
        sEnv = this;
    }

    /**
     * @return the installed environment
     */
    public static WideEnv getEnv() {
        return sEnv;
    }

    /**
     * @return the user's lasting preferences
     */
    public PreferenceManager getPreferenceManager() {
        return mPreferenceManager;
    }

    /**
     * Runs work at once, with a busy cursor when it runs on the UI thread.
     */
    public void runBusy(Runnable work) {
        // Display.getCurrent() is non-null only on a UI thread. The work runs at once on the
        // calling thread in both branches, with the busy cursor only on a UI thread.
        if (Display.getCurrent() != null) {
            BusyIndicator.showWhile(Display.getCurrent(), work);
        }
        else {
            work.run();
        }
    }

    /**
     * @return the look of form editors
     */
    public FormUIManager getFormUIManager() {
        return mFormUIManager;
    }

    /**
     * @return the host's project manager
     */
    public EclipseHostProjectMgr getHostProjectMgr() {
        return mHostProjectMgr;
    }

    /**
     * @return the analyzer of the calls Java code makes, through JDT
     */
    public CodeAnalyzer getCodeAnalyzer() {
        // A new analyzer is made for every call.
        return new JDTCodeAnalyzer();
    }

    /**
     * @return the analyzer of the variables and returned strings of Java code, through JDT
     */
    public CodeVarAnalyzer getCodeVarAnalyzer() {
        return new JDTCodeVarAnalyzer();
    }

    /**
     * Writes a file through the workspace when it is part of it, so the workspace stays in
     * step; else straight to the disk.
     */
    public void setFileContent(File f, InputStream content) throws Exception {
        // Finds every workspace file mapped to this disk location; only the first one is written.
        IFile[] files = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(f.toURI());
        if (files.length == 0) {
            // Outside the workspace the file is written straight to disk, replacing any old
            // content. The parent folder must already exist.
            Files.copy(content, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        else if (files[0].exists()) {
            // FORCE writes even when the workspace is out of step with the disk, and KEEP_HISTORY
            // saves the old content in local history.
            files[0].setContents(content, IResource.FORCE | IResource.KEEP_HISTORY, null);
        }
        else {
            // The workspace maps the location but has no file there yet, so it is created, with
            // force true.
            files[0].create(content, true, null);
        }
    }

    /**
     * @return the workspace's scratch folder of the framework (in the plug-in's state folder),
     * made when missing
     */
    public File getScratchFolder() {
        File folder = new File(Platform.getStateLocation(FrameworkUtil.getBundle(WideEnv.class)).toFile(),
                               "scratch");
        // mkdirs does nothing when the folder already exists.
        folder.mkdirs();
        return folder;
    }

    /**
     * Brings the workspace in step with a file or folder of the disk and what is below it.
     */
    public void refreshPath(File f) {
        // A path that does not exist is not a directory, so it is looked up as a file.
        IResource[] resources = f.isDirectory()
            ? ResourcesPlugin.getWorkspace().getRoot().findContainersForLocationURI(f.toURI())
            : ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(f.toURI());
        for (int i = 0; i < resources.length; i++) {
            try {
                // DEPTH_INFINITE also refreshes everything below a folder.
                resources[i].refreshLocal(IResource.DEPTH_INFINITE, null);
            }
            catch (CoreException ex) {
                // Each failure is logged and the remaining resources are still refreshed.
                LogMgr.getUnhandledExceptionLogger().error("WideEnv.refreshPath: " + f, ex);
            }
        }
    }

    /**
     * Opens an editor at a marker's place: a Java class or method of the web app's project, a
     * file, or a range of a file. Called off the UI thread (from a Swing editor), it opens the
     * editor later on the UI thread.
     */
    public void openEditor(final Marker location) {
        try {
            if (Display.getCurrent() == null) {
                // Off the UI thread the call is queued and this method returns at once. The caller
                // does not wait, and failures are logged on the UI thread later.
                PlatformUI.getWorkbench().getDisplay().asyncExec(() -> openEditor(location));
                return;
            }
            // Throws when no workbench window is active; the exception is logged by the outer
            // catch.
            IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
            if ("java".equals(location.getType())) {
                // findType takes the fully qualified name and searches the Java project behind the
                // marker's web app; it gives null when the class is not found.
                IType type = JavaCore.create(location.getWebApp().getProject().getEclipseProject())
                    .findType(location.getAttributeValue("java.class"));
                IJavaElement target = type;
                String method = location.getAttributeValue("java.method");
                IMethod[] methods = type == null || method == null ? new IMethod[0] : type.getMethods();
                // The loop stops at the first method with the given name, so among overloads the
                // first one listed is opened. When none matches, the class itself is opened.
                for (int i = 0; i < methods.length && target == type; i++) {
                    if (methods[i].getElementName().equals(method)) {
                        target = methods[i];
                    }
                }
                // A class that was not found opens nothing.
                if (target != null) {
                    JavaUI.openInEditor(target);
                }
                return;
            }
            URL url = new URL(location.getAttributeValue("url"));
            // Only file: URLs can be workspace files; any other URL skips the workspace lookup.
            IFile[] files = !"file".equals(url.getProtocol()) ? new IFile[0]
                : ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(url.toURI());
            // A workspace file opens in its own default editor. Anything else opens read-only in
            // the text editor through UrlEditorInput, where an already open editor with the same
            // URL is reused.
            IEditorPart editor = files.length > 0 ? IDE.openEditor(page, files[0])
                : page.openEditor(new UrlEditorInput(url), EditorsUI.DEFAULT_TEXT_EDITOR_ID);
            String offset = location.getAttributeValue("offset");
            // Only a workspace file can be reopened this way. MATCH_INPUT | MATCH_ID reuses a text
            // editor already open on the same file.
            if (offset != null && !(editor instanceof ITextEditor) && files.length > 0) {
                // a range is shown in the text of a file whose own editor is a form
                editor = page.openEditor(new FileEditorInput(files[0]), EditorsUI.DEFAULT_TEXT_EDITOR_ID, true,
                                         IWorkbenchPage.MATCH_INPUT | IWorkbenchPage.MATCH_ID);
            }
            // "length" must be set whenever "offset" is. A value that does not parse throws
            // NumberFormatException, which is logged like every other failure here.
            if (offset != null && editor instanceof ITextEditor) {
                ((ITextEditor) editor).selectAndReveal(Integer.parseInt(offset),
                                                       Integer.parseInt(location.getAttributeValue("length")));
            }
        }
        catch (Exception ex) {
            // Nothing is thrown to the caller; every failure is only logged.
            LogMgr.getUnhandledExceptionLogger().error("WideEnv.openEditor", ex);
        }
    }
}
