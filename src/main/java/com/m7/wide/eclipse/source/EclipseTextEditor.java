/*
 * A text editor whose viewer configuration asks getSourcePane for an EclipseSourcePane that pairs
 * the editor's text with the framework's parsed document of the page. Each feature first calls
 * syncDocument so the model matches the text, then asks DocContentAssistant or the tag library
 * handler. editTag works the other way: a Swing panel changes the model, then syncText writes the
 * changes back. Completion falls back to the Java processor when the page offers nothing, and
 * hyperlinks join a Java detector with page links. Files outside a web app get no pane, so
 * completion and hyperlinks give nothing.
 */
package com.m7.wide.eclipse.source;

import com.m7.util.FileUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.Marker;
import com.m7.wide.eclipse.Util;
import com.m7.wide.eclipse.doceditor.EclipseSourcePane;
import com.m7.wide.jsp.eclipse.source.JavaHyperlinkDetector;
import com.m7.wide.jsp.eclipse.source.completion.java.JavaContentAssistProcessor;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentFactory;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.TagLibBinding;
import com.m7.wide.mldoc.assist.ContentAssistantProposal;
import com.m7.wide.mldoc.assist.DocContentAssistant;
import com.m7.wide.mldoc.assist.DocumentScriptingHandler;
import com.m7.wide.mldoc.assist.NavigationAssistant;
import com.m7.wide.mldoc.parser.Scanner;
import com.m7.wide.mldoc.parser.StringPos;
import com.m7.wide.tagedit.TagEditorFactory;
import com.m7.wide.webapp.WebApp;

import java.awt.EventQueue;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.TextPresentation;
import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.hyperlink.IHyperlink;
import org.eclipse.jface.text.hyperlink.IHyperlinkDetector;
import org.eclipse.jface.text.presentation.IPresentationDamager;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.IPresentationRepairer;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Color;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.editors.text.TextSourceViewerConfiguration;
import org.eclipse.ui.texteditor.ITextEditorActionConstants;

/**
 * The source editor of the pages of web projects: a text editor whose completion, hyperlinks and
 * colours come from the page's assistants (EL, tag attribute values, tag definitions), and
 * from JDT in the Java of the page; its context menu edits the tag at the caret.
 */
public class EclipseTextEditor extends TextEditor {

    /** the id of the action that edits the tag at the caret */
    public static final String EDIT_TAG_ACTION = "com.m7.nitrox.editTag";

    /** the colour of each style name of the page's assistants */
    private static final Map sStyleColors = new HashMap();

    static {
        // The colours are made once and shared by every editor; style names missing from this map
        // are left uncoloured by PageColorer.
        sStyleColors.put("elPrefixPostfix", new Color(128, 0, 128));
        sStyleColors.put("elKeywordStyle", new Color(127, 0, 85));
        sStyleColors.put("elOperator", new Color(64, 64, 64));
        sStyleColors.put("elParenthesesqBracket", new Color(64, 64, 64));
        sStyleColors.put("elIdentifierStyle", new Color(0, 0, 192));
        sStyleColors.put("elImplicitObjStyle", new Color(0, 96, 160));
        sStyleColors.put("elFunctionStyle", new Color(160, 80, 0));
        sStyleColors.put("elLiteral", new Color(42, 0, 255));
        sStyleColors.put("languageScript", new Color(128, 0, 128));
        sStyleColors.put("serverScriptComment", new Color(63, 95, 191));
    }

    /**
     * Made by the first successful getSourcePane and kept; while it stays null every call tries
     * again.
     */
    private EclipseSourcePane mSourcePane;

    /**
     * An editor with completion, triggered by '.', hyperlinks and colours of the page's
     * assistants and of Java.
     */
    public EclipseTextEditor() {
        setSourceViewerConfiguration(new TextSourceViewerConfiguration(EditorsUI.getPreferenceStore()) {
            public IContentAssistant getContentAssistant(ISourceViewer viewer) {
                // A file that is no page gets no assistant at all, so not even Java completion.
                if (getSourcePane() == null) {
                    return null;
                }
                ContentAssistant assistant = new ContentAssistant();
                // The Java processor is subclassed so page proposals take precedence; it is set
                // only for the default content type, the only type this configuration uses.
                assistant.setContentAssistProcessor(new JavaContentAssistProcessor(
                    mSourcePane.getDocument(), viewer, mSourcePane) {
                    public ICompletionProposal[] computeCompletionProposals(ITextViewer v, int offset) {
                        mSourcePane.syncDocument();
                        ContentAssistantProposal[] ps = DocContentAssistant.getProposals(mSourcePane.getDocument(), offset);
                        if (ps.length == 0) {
                            return super.computeCompletionProposals(v, offset);
                        }
                        ICompletionProposal[] proposals = new ICompletionProposal[ps.length];
                        for (int i = 0; i < ps.length; i++) {
                            // Each page proposal becomes a JFace proposal with its replacement,
                            // replaced range and caret position, no image or context information,
                            // and the additional info shown beside it.
                            proposals[i] = new CompletionProposal(ps[i].getReplacement(), ps[i].getReplaceOffset(),
                                ps[i].getReplaceLength(), ps[i].getCursorPos(), null, ps[i].getDisplayString(),
                                null, ps[i].getAdditionalInfo());
                        }
                        return proposals;
                    }
                }, IDocument.DEFAULT_CONTENT_TYPE);
                assistant.enableAutoActivation(true);
                return assistant;
            }

            public IHyperlinkDetector[] getHyperlinkDetectors(ISourceViewer viewer) {
                if (getSourcePane() == null) {
                    return null;
                }
                // The Java detector is listed before the page-link detector, and both pass on only
                // the region's offset, ignoring its length and the multiple-links flag.
                final JavaHyperlinkDetector detector = new JavaHyperlinkDetector(EclipseTextEditor.this);
                return new IHyperlinkDetector[] {new IHyperlinkDetector() {
                    public IHyperlink[] detectHyperlinks(ITextViewer textViewer, IRegion region,
                                                         boolean canShowMultipleHyperlinks) {
                        return detector.detectHyperlinks(textViewer, region.getOffset());
                    }
                }, new IHyperlinkDetector() {
                    public IHyperlink[] detectHyperlinks(ITextViewer textViewer, IRegion region,
                                                         boolean canShowMultipleHyperlinks) {
                        IHyperlink link = getPageHyperlink(region.getOffset());
                        // null rather than an empty array means no link at this offset.
                        return link == null ? null : new IHyperlink[] {link};
                    }
                }};
            }

            public IPresentationReconciler getPresentationReconciler(ISourceViewer viewer) {
                PresentationReconciler reconciler = new PresentationReconciler();
                // One object serves as both damager and repairer, so its damage region and its
                // colouring always cover the same text.
                PageColorer colorer = new PageColorer();
                reconciler.setDamager(colorer, IDocument.DEFAULT_CONTENT_TYPE);
                reconciler.setRepairer(colorer, IDocument.DEFAULT_CONTENT_TYPE);
                return reconciler;
            }
        });
    }

    /**
     * A link over a source range that runs an action when followed.
     */
    private static class PageHyperlink implements IHyperlink {

        private IRegion mRegion;

        private Runnable mOpen;

        PageHyperlink(int offset, int length, Runnable open) {
            mRegion = new Region(offset, length);
            mOpen = open;
        }

        public IRegion getHyperlinkRegion() {
            return mRegion;
        }

        public String getTypeLabel() {
            return null;
        }

        public String getHyperlinkText() {
            return null;
        }

        public void open() {
            // Following the link runs the stored action, such as a navigation assistant's navigate
            // or a marker's open.
            mOpen.run();
        }
    }

    /**
     * Colours the whole text by the style ranges of the page's scripts.
     */
    private class PageColorer implements IPresentationDamager, IPresentationRepairer {

        private IDocument mText;

        public void setDocument(IDocument document) {
            mText = document;
        }

        public IRegion getDamageRegion(ITypedRegion partition, DocumentEvent event, boolean changed) {
            // Any change damages the whole text, so every edit recolours everything; this keeps
            // scripts that span the edit coloured right.
            return new Region(0, mText.getLength());
        }

        public void createPresentation(TextPresentation presentation, ITypedRegion damage) {
            if (getSourcePane() == null) {
                return;
            }
            mSourcePane.syncDocument();
            Document doc = mSourcePane.getDocument();
            String text = doc.getText();
            DocumentScriptingHandler[] handlers = doc.getScriptingHandlers();
            // from is where the next prefix search starts and done is the end of the last coloured
            // range. Each pass finds the earliest prefix of any handler at or after from and asks
            // for the style ranges just after it. Only ranges starting at or after done are
            // coloured, so overlapping ranges are not coloured twice. Example: "${" at 10 and "<%"
            // at 30; ranges end at 25, then from = max(11, 25) = 25 finds 30.
            for (int from = 0, done = 0; from < text.length();) {
                int start = -1;
                String prefix = null;
                for (int i = 0; i < handlers.length; i++) {
                    int at = text.indexOf(handlers[i].getScriptPrefix(), from);
                    // The earliest prefix wins; on a tie the first handler keeps it.
                    if (at >= 0 && (start < 0 || at < start)) {
                        start = at;
                        prefix = handlers[i].getScriptPrefix();
                    }
                }
                if (start < 0) {
                    break;
                }
                List ranges = DocContentAssistant.getStyleRanges(doc, start + prefix.length());
                for (Iterator iter = ranges.iterator(); iter.hasNext();) {
                    DocContentAssistant.StyleRange range = (DocContentAssistant.StyleRange) iter.next();
                    // Ranges with unknown style names are skipped and do not move done.
                    if (range.mOffset >= done && sStyleColors.containsKey(range.mStyle)) {
                        presentation.addStyleRange(new StyleRange(range.mOffset, range.mLength,
                                                                  (Color) sStyleColors.get(range.mStyle), null));
                        done = range.mOffset + range.mLength;
                    }
                }
                // Moving at least one past start keeps the search from finding the same prefix
                // forever when no range was coloured.
                from = Math.max(start + 1, done);
            }
        }
    }

    /**
     * @return the link at a source offset outside the page's Java: to where the navigation
     * assistant of a script goes, or to the definition of the custom tag or attribute whose name
     * holds offset (not of the implicit libraries' tags); null when there is none
     */
    private IHyperlink getPageHyperlink(int offset) {
        // Only reached from the detector that checked getSourcePane first, so mSourcePane is set.
        mSourcePane.syncDocument();
        Document doc = mSourcePane.getDocument();
        final NavigationAssistant nav = DocContentAssistant.getNavigationAssistant(doc, offset);
        // A script's navigation assistant takes precedence, and its link covers the navigation
        // range it reports.
        if (nav != null) {
            return new PageHyperlink(nav.getNavigationRange().mOffset, nav.getNavigationRange().mLength, nav::navigate);
        }
        DocumentElement elem = DocumentUtil.offsetToElement(doc, offset);
        TagLibBinding binding = DocumentUtil.getTagLibBinding(doc, elem.getTagPrefix());
        if (!(elem instanceof TagElem) || binding == null || binding.isImplicit()) {
            return null;
        }
        TagElem tag = (TagElem) elem;
        // The +1 skips '<'. An offset at the very end also counts, so "<c:out" at 100 gives start
        // 101, length 5, and offsets 101 to 106.
        int start = tag.getModelOffset() + 1;
        int length = tag.getQualifiedName().length();
        Marker marker = null;
        if (offset >= start && offset <= start + length) {
            marker = doc.getWebApp().getTagLibHandler().getTagMarker(tag.getTagLibrary(), tag.getTagName());
        }
        // Attribute name positions are relative to the tag's text and are added to its model
        // offset; the loop stops once a marker is found, from the tag name or an attribute.
        for (Iterator iter = Scanner.scanTag(tag.getText(), doc).getPosAttributes().keySet().iterator();
             marker == null && iter.hasNext();) {
            StringPos name = (StringPos) iter.next();
            start = tag.getModelOffset() + name.getStart();
            length = name.getString().length();
            if (offset >= start && offset <= start + length) {
                marker = doc.getWebApp().getTagLibHandler().getTagAttrMarker(tag.getTagLibrary(), tag.getTagName(),
                                                                            name.getString());
            }
        }
        // The link covers the last name tested: the tag name when its marker was found there, else
        // the matching attribute name.
        return marker == null ? null : new PageHyperlink(start, length, marker::open);
    }

    protected void createActions() {
        super.createActions();
        // Registered under EDIT_TAG_ACTION so the context menu can add it by that id.
        setAction(EDIT_TAG_ACTION, new Action("Edit Tag...") {
            public void run() {
                editTag();
            }
        });
    }

    protected void editorContextMenuAboutToShow(IMenuManager menu) {
        super.editorContextMenuAboutToShow(menu);
        // The menu item is added only for pages.
        if (getSourcePane() != null) {
            addAction(menu, ITextEditorActionConstants.GROUP_EDIT, EDIT_TAG_ACTION);
        }
    }

    /**
     * Shows the edit panel of the tag at the caret, then writes what it changed into the text.
     */
    private void editTag() {
        if (getSourcePane() == null) {
            return;
        }
        mSourcePane.syncDocument();
        DocumentElement elem = DocumentUtil.offsetToElement(mSourcePane.getDocument(),
            ((ITextSelection) getSelectionProvider().getSelection()).getOffset());
        // Climbs from the element at the caret to the nearest enclosing tag, so text inside a tag
        // edits that tag.
        while (elem != null && !(elem instanceof TagElem)) {
            elem = elem.getParent();
        }
        final DocumentElement tag = elem;
        if (tag == null) {
            return;
        }
        try {
            // invokeAndWait blocks this thread until the modal Swing dialog closes, so the panel's
            // edits are finished before syncText. A failure, interruption included, is logged and
            // the sync still runs.
            EventQueue.invokeAndWait(() -> JOptionPane.showMessageDialog(null,
                TagEditorFactory.createTagEditor(tag).getEditPanel(), "Edit Tag", JOptionPane.PLAIN_MESSAGE));
        }
        catch (Exception ex) {
            LogMgr.getUnhandledExceptionLogger().error("EclipseTextEditor.editTag", ex);
        }
        // Writes the model's changes back into the editor's text.
        mSourcePane.syncText();
    }

    /**
     * @return the pane linking the editor's text to the model of its page, or null when the
     * file is no page of a web project
     */
    public EclipseSourcePane getSourcePane() {
        if (mSourcePane == null) {
            IEditorInput input = getEditorInput();
            IFile file = input instanceof IFileEditorInput ? ((IFileEditorInput) input).getFile() : null;
            WebApp webApp = Util.getWebApp(file);
            // Without a web app no pane is made; a failed parse is logged and also leaves the pane
            // null, so a later call tries again.
            if (webApp != null) {
                try {
                    Document doc = DocumentFactory.createDocument(FileUtil.getFileUrl(file.getLocation().toFile()),
                                                                  webApp);
                    // The pane pairs the parsed page with the provider's text document of the same
                    // input.
                    mSourcePane = new EclipseSourcePane(doc, getDocumentProvider().getDocument(input));
                }
                catch (Exception ex) {
                    LogMgr.getUnhandledExceptionLogger().error("EclipseTextEditor.getSourcePane", ex);
                }
            }
        }
        return mSourcePane;
    }

    /**
     * Selects and shows a range of the text.
     *
     * @param activate true to make the editor the active part too
     */
    public void selectAndReveal(int offset, int length, boolean activate) {
        selectAndReveal(offset, length);
        if (activate) {
            // When asked, the editor is made the active part of its workbench page after the range
            // is selected.
            getSite().getPage().activate(this);
        }
    }
}
