/*
 * Drives an open EclipseTextEditor by calling its viewer's configuration directly, instead of
 * going through key bindings or mouse events. viewer and configuration supply the two handles. The
 * ISourceViewer comes from the editor's adapter, and the SourceViewerConfiguration comes from a
 * protected AbstractTextEditor method reached by reflection. complete, links and colours all build
 * on these. whenShown watches on a daemon thread for a new modal Swing dialog, so editTag can
 * register it before running an action that may block while the dialog is open.
 */
package com.m7.wide.example;

import com.m7.wide.eclipse.source.EclipseTextEditor;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.hyperlink.IHyperlink;
import org.eclipse.jface.text.hyperlink.IHyperlinkDetector;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.AbstractTextEditor;

/**
 * Asks a page's source editor, on the workbench's thread, what the IDE asks of it: completion
 * (Ctrl+Space) from its content assistant, hyperlinks (Ctrl+click) from its hyperlink detectors,
 * the colours its text shows, and the "Edit Tag..." command of its context menu.
 */
public class Editors {

    /**
     * @return the file opened in the editor the workbench picks for it
     */
    public static EclipseTextEditor open(IFile file) throws Exception {
        // The cast expects the workbench's default editor for the file to be an EclipseTextEditor.
        // openEditor reuses an editor already open on the same file.
        return (EclipseTextEditor) IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(),
                                                  file);
    }

    public static ISourceViewer viewer(EclipseTextEditor editor) {
        // The viewer is the object the editor answers as its text operation target.
        return (ISourceViewer) editor.getAdapter(ITextOperationTarget.class);
    }

    /** the configuration the editor's viewer was set up with */
    private static SourceViewerConfiguration configuration(EclipseTextEditor editor) throws Exception {
        // getSourceViewerConfiguration is protected, so it is looked up on AbstractTextEditor,
        // which declares it, and made accessible before being invoked on the subclass instance.
        Method method = AbstractTextEditor.class.getDeclaredMethod("getSourceViewerConfiguration");
        method.setAccessible(true);
        return (SourceViewerConfiguration) method.invoke(editor);
    }

    /**
     * @return the proposals of the editor's content assistant at an offset (none as an empty array)
     */
    public static ICompletionProposal[] complete(EclipseTextEditor editor, int offset) throws Exception {
        // Asks the processor registered for the default content type, whatever partition the
        // offset lies in. The viewer is passed so the processor reads the editor's own document.
        ICompletionProposal[] proposals = configuration(editor).getContentAssistant(viewer(editor))
            .getContentAssistProcessor(IDocument.DEFAULT_CONTENT_TYPE).computeCompletionProposals(viewer(editor), offset);
        // A null from the processor becomes an empty array, so callers can loop without checking.
        return proposals == null ? new ICompletionProposal[0] : proposals;
    }

    /**
     * @return the display strings of the proposals at an offset
     */
    public static List shown(EclipseTextEditor editor, int offset) throws Exception {
        List shown = new ArrayList();
        for (ICompletionProposal proposal : complete(editor, offset)) {
            // The display string is the label the proposal popup would list.
            shown.add(proposal.getDisplayString());
        }
        return shown;
    }

    /**
     * @return the links that the editor's hyperlink detectors find at an offset
     */
    public static List links(EclipseTextEditor editor, int offset) throws Exception {
        List links = new ArrayList();
        // Every detector is asked, and links are gathered in detector order, so the list's first
        // link comes from the first detector that found one.
        for (IHyperlinkDetector detector : configuration(editor).getHyperlinkDetectors(viewer(editor))) {
            // A zero-length region at the offset is what a click there gives. Passing false tells
            // each detector that only one link can be shown, so each may return just one.
            IHyperlink[] some = detector.detectHyperlinks(viewer(editor), new Region(offset, 0), false);
            // A detector that finds nothing may return null, which counts as no links.
            links.addAll(some == null ? new ArrayList() : Arrays.asList(some));
        }
        return links;
    }

    /**
     * Follows a link as a click does.
     *
     * @return "file selects offset+length "text"" of the editor active afterwards
     */
    public static String follow(IHyperlink link) {
        // open can make another editor active, such as another page, so the selection is read from
        // whichever editor is active afterwards.
        link.open();
        IEditorPart active = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
        ITextSelection selection = (ITextSelection) active.getEditorSite().getSelectionProvider().getSelection();
        // For example: index.jsp selects 120+5 "bean1".
        return active.getEditorInput().getName() + " selects " + selection.getOffset() + "+" + selection.getLength()
            + " \"" + selection.getText() + "\"";
    }

    /**
     * @return "text#rrggbb" of each coloured token the editor shows in a range of its text
     */
    public static List colours(EclipseTextEditor editor, int offset, int length) {
        // getStyleRanges returns the styled ranges that fall in the span, as the widget paints
        // them.
        StyledText widget = viewer(editor).getTextWidget();
        List colours = new ArrayList();
        for (StyleRange range : widget.getStyleRanges(offset, length)) {
            // Ranges without a foreground use the widget's default colour and are left out.
            if (range.foreground != null) {
                // Each channel becomes two lowercase hex digits after the token's text, so a token
                // x in red 255, green 0, blue 0 gives x#ff0000.
                colours.add(widget.getTextRange(range.start, range.length) + String.format("#%02x%02x%02x",
                    range.foreground.getRed(), range.foreground.getGreen(), range.foreground.getBlue()));
            }
        }
        return colours;
    }

    /**
     * Puts the caret at an offset and runs the "Edit Tag..." command of the context menu; once
     * the tag's edit panel shows, edit changes its fields, then the panel is closed.
     */
    public static void editTag(EclipseTextEditor editor, int offset, Consumer<Container> edit) {
        // A zero-length selection moves the caret to offset without selecting text.
        editor.selectAndReveal(offset, 0);
        // The watcher starts before run, because the action may open a modal dialog and not return
        // until that dialog closes. edit fits Consumer<Window> because a Window is a Container.
        whenShown(edit::accept);
        editor.getAction(EclipseTextEditor.EDIT_TAG_ACTION).run();
    }

    /**
     * Answers the next modal dialog, one not showing yet: once it shows, action runs with it on
     * the event thread, then the dialog is closed if action did not close it.
     */
    public static void whenShown(Consumer<Window> action) {
        // Windows already showing are recorded first, so the watcher only picks a dialog that
        // appears after this call.
        List shown = new ArrayList();
        for (Window w : Window.getWindows()) {
            if (w.isShowing()) {
                shown.add(w);
            }
        }
        // Polls every 50 ms for up to 200 rounds, about ten seconds. If no new dialog shows by
        // then, the watcher ends and action never runs.
        Thread watcher = new Thread(() -> {
            for (int i = 0; i < 200; i++) {
                for (Window w : Window.getWindows()) {
                    // Only Dialog windows count, and the first new one found is taken.
                    if (w instanceof Dialog && w.isShowing() && !shown.contains(w)) {
                        // action runs on the Swing event thread, where the dialog's components may
                        // be touched; the watcher itself ends without waiting for it.
                        SwingUtilities.invokeLater(() -> {
                            try {
                                action.accept(w);
                            }
                            finally {
                                // a failed answer must not leave the caller waiting on the dialog
                                w.dispose();
                            }
                        });
                        // Each call answers at most one dialog.
                        return;
                    }
                }
                try {
                    Thread.sleep(50);
                }
                catch (InterruptedException ex) {
                    // An interrupt ends the watch without running action.
                    return;
                }
            }
        });
        // As a daemon, the watcher does not keep the JVM alive when no dialog ever shows.
        watcher.setDaemon(true);
        watcher.start();
    }
}
