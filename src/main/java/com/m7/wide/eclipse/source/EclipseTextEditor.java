package com.m7.wide.eclipse.source;

import com.m7.util.FileUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.eclipse.Util;
import com.m7.wide.eclipse.doceditor.EclipseSourcePane;
import com.m7.wide.jsp.eclipse.source.JavaHyperlinkDetector;
import com.m7.wide.jsp.eclipse.source.completion.java.JavaContentAssistProcessor;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentFactory;
import com.m7.wide.webapp.WebApp;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.hyperlink.IHyperlink;
import org.eclipse.jface.text.hyperlink.IHyperlinkDetector;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.editors.text.TextSourceViewerConfiguration;

/**
 * The source editor of the pages of web projects: a text editor whose Java completion and
 * hyperlinks work on the Java of the page.
 */
public class EclipseTextEditor extends TextEditor {

    private EclipseSourcePane mSourcePane;

    /**
     * An editor with Java completion, triggered by '.', and Java hyperlinks.
     */
    public EclipseTextEditor() {
        setSourceViewerConfiguration(new TextSourceViewerConfiguration(EditorsUI.getPreferenceStore()) {
            public IContentAssistant getContentAssistant(ISourceViewer viewer) {
                if (getSourcePane() == null) {
                    return null;
                }
                ContentAssistant assistant = new ContentAssistant();
                assistant.setContentAssistProcessor(new JavaContentAssistProcessor(
                    mSourcePane.getDocument(), viewer, mSourcePane), IDocument.DEFAULT_CONTENT_TYPE);
                assistant.enableAutoActivation(true);
                return assistant;
            }

            public IHyperlinkDetector[] getHyperlinkDetectors(ISourceViewer viewer) {
                if (getSourcePane() == null) {
                    return null;
                }
                final JavaHyperlinkDetector detector = new JavaHyperlinkDetector(EclipseTextEditor.this);
                return new IHyperlinkDetector[] {new IHyperlinkDetector() {
                    public IHyperlink[] detectHyperlinks(ITextViewer textViewer, IRegion region,
                                                         boolean canShowMultipleHyperlinks) {
                        return detector.detectHyperlinks(textViewer, region.getOffset());
                    }
                }};
            }
        });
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
            if (webApp != null) {
                try {
                    Document doc = DocumentFactory.createDocument(FileUtil.getFileUrl(file.getLocation().toFile()),
                                                                  webApp);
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
            getSite().getPage().activate(this);
        }
    }
}
