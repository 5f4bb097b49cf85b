/*
 * Opens a workspace file in a Swing editor embedded in an Eclipse editor part. The Swing class
 * name comes from the executable extension data. init turns the file into a Document and
 * createPartControl builds the Swing editor on it, so init must come first. The Swing editor
 * reports edits back through setDirty, which may run off the SWT thread. doSave writes the
 * document's source bytes back into the file.
 */
package com.m7.wide.eclipse.doceditor;

import com.m7.util.FileUtil;
import com.m7.wide.HostEditor;
import com.m7.wide.LogMgr;
import com.m7.wide.doceditor.MultiPaneEditor;
import com.m7.wide.eclipse.Util;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentFactory;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.webapp.WebApp;

import java.awt.Frame;
import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

import javax.swing.SwingUtilities;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

/**
 * The Eclipse editor part of a Swing document editor (a MultiPaneEditor), shown in the editor
 * area through SWT_AWT. plugin.xml names the Swing editor's class after a colon:
 * {@code class="com.m7.wide.eclipse.doceditor.EclipseDocEditor:com.x.MyEditor"}; it is built
 * with its (Document, HostEditor) constructor on the document of the file, which must be in a
 * web project.
 */
public class EclipseDocEditor extends EditorPart implements HostEditor, IExecutableExtension {

    private String mEditorClassName;

    private Document mDocument;

    private MultiPaneEditor mEditor;

    private Composite mEmbedded;

    private boolean mDirty;

    public void setInitializationData(IConfigurationElement config, String propertyName, Object data) {
        // The class declaration's text after the colon reaches the part as this String data, e.g.
        // "com.x.MyEditor".
        mEditorClassName = (String) data;
    }

    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        // Only workspace files are accepted, because both the web app lookup and doSave need the
        // IFile.
        if (!(input instanceof IFileEditorInput)) {
            throw new PartInitException("not a file: " + input.getName());
        }
        setSite(site);
        setInput(input);
        setPartName(input.getName());
        IFile file = ((IFileEditorInput) input).getFile();
        WebApp webApp = Util.getWebApp(file);
        if (webApp == null) {
            throw new PartInitException(file.getFullPath() + " is in no web project");
        }
        try {
            // The Document is read from the file's location on disk, not through the workspace
            // stream.
            mDocument = DocumentFactory.createDocument(FileUtil.getFileUrl(file.getLocation().toFile()), webApp);
        }
        catch (Exception ex) {
            throw new PartInitException("cannot read " + file.getFullPath(), ex);
        }
    }

    /**
     * @return the Swing editor, or null until the part's control is made
     */
    public MultiPaneEditor getEditor() {
        return mEditor;
    }

    public void createPartControl(Composite parent) {
        // SWT_AWT.new_Frame requires a composite created with SWT.EMBEDDED.
        mEmbedded = new Composite(parent, SWT.EMBEDDED | SWT.NO_BACKGROUND);
        final Frame frame = SWT_AWT.new_Frame(mEmbedded);
        try {
            // Swing components must be built on the AWT event thread. invokeAndWait blocks the SWT
            // thread until the editor is in the frame. If construction fails it is only logged,
            // and mEditor stays null.
            SwingUtilities.invokeAndWait(() -> {
                try {
                    // The named class must have a public (Document, HostEditor) constructor and be
                    // a MultiPaneEditor.
                    mEditor = (MultiPaneEditor) Class.forName(mEditorClassName)
                        .getConstructor(new Class[] {Document.class, HostEditor.class})
                        .newInstance(new Object[] {mDocument, this});
                    frame.add(mEditor.getComponent());
                    frame.validate();
                }
                catch (Exception ex) {
                    LogMgr.getUnhandledExceptionLogger().error("EclipseDocEditor: " + mEditorClassName, ex);
                }
            });
        }
        catch (Exception ex) {
            LogMgr.getUnhandledExceptionLogger().error("EclipseDocEditor.createPartControl", ex);
        }
    }

    public void setDirty(final boolean dirty) {
        // The Swing editor may call this from the AWT thread. asyncExec moves the change onto the
        // SWT thread. Comparing with the old value means repeated calls with the same state fire
        // no extra PROP_DIRTY events.
        Display display = getSite().getShell().getDisplay();
        display.asyncExec(() -> {
            if (mDirty != dirty) {
                mDirty = dirty;
                firePropertyChange(PROP_DIRTY);
            }
        });
    }

    public boolean isDirty() {
        return mDirty;
    }

    /**
     * Writes the document's text to the file.
     */
    public void doSave(IProgressMonitor monitor) {
        try {
            ((IFileEditorInput) getEditorInput()).getFile().setContents(
                new ByteArrayInputStream(DocumentUtil.getDocSourceBytes(mDocument)), true, true, monitor);
            // The part is marked clean only after setContents succeeds. A failure is logged and
            // the part stays dirty.
            mDirty = false;
            firePropertyChange(PROP_DIRTY);
        }
        catch (CoreException | UnsupportedEncodingException ex) {
            LogMgr.getUnhandledExceptionLogger().error("EclipseDocEditor.doSave", ex);
        }
    }

    /**
     * Saves to the same file: the part offers no "Save As".
     */
    public void doSaveAs() {
        // A null monitor is passed, so no save progress is shown.
        doSave(null);
    }

    public boolean isSaveAsAllowed() {
        return false;
    }

    public void setFocus() {
        mEmbedded.setFocus();
    }
}
