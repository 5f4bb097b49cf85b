/*
 * Helpers that open JSP pages of test web apps and query them the way the editor does. The first
 * three helpers work on parsed JspDocuments directly. The last three open pages in the workbench's
 * source editor and ask it for completions and hyperlinks on the UI thread through
 * Workbench.syncExec.
 */
package com.m7.wide.test;

import com.m7.wide.eclipse.source.EclipseTextEditor;
import com.m7.wide.example.Editors;
import com.m7.wide.example.Workbench;
import com.m7.wide.jsp.JspDocument;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentFactory;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.ElementMessage;
import com.m7.wide.webapp.WebApp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.text.hyperlink.IHyperlink;

/**
 * Opens and checks the pages of test web apps as the editor does.
 */
public class Pages {

    /**
     * @return the page at a web-app path, read and parsed
     */
    public static JspDocument open(WebApp webApp, String path) throws Exception {
        // The cast means the path must name a page that DocumentFactory parses as a JspDocument.
        return (JspDocument) DocumentFactory.createDocument(webApp.resolveUri(path), webApp);
    }

    /**
     * @return the texts of the validation messages of a page
     */
    public static List messages(JspDocument doc) {
        List texts = new ArrayList();
        // Keeps only the message texts, in the order doValidate returns them, so tests can check
        // them with contains.
        for (Iterator iter = doc.doValidate().iterator(); iter.hasNext();) {
            texts.add(((ElementMessage) iter.next()).getMessage());
        }
        return texts;
    }

    /**
     * @return the deepest element at the first occurrence of a text in the page
     */
    public static DocumentElement at(JspDocument doc, String text) {
        // Looks up the element at the text's first index, so the text is expected to occur in the
        // page.
        return DocumentUtil.offsetToElement(doc, doc.getText().indexOf(text));
    }

    /**
     * @return a page of a test project opened in the workbench's JSP source editor
     */
    public static EclipseTextEditor edit(String project, String path) throws Exception {
        // The path is relative to the project, so "/" + project + "/" + path names the workspace
        // file; the editor is opened on the UI thread.
        return Workbench.syncExec(() -> Editors.open(
            ResourcesPlugin.getWorkspace().getRoot().getFile(new Path("/" + project + "/" + path))));
    }

    /**
     * @return the display strings of the editor's completion at an offset
     */
    public static List shown(EclipseTextEditor editor, int offset) throws Exception {
        return Workbench.syncExec(() -> Editors.shown(editor, offset));
    }

    /**
     * @return the region of the editor's first hyperlink at an offset and what following it
     * selects ("offset+length: file selects …"), or null when there is none
     */
    public static String follow(EclipseTextEditor editor, int offset) throws Exception {
        // Only the first hyperlink is used. The region and the target are joined as offset, "+",
        // length, ": " and what Editors.follow reports, so a link at offset 12 of length 5 gives
        // "12+5: " followed by that report.
        return Workbench.syncExec(() -> {
            List links = Editors.links(editor, offset);
            IHyperlink link = links.isEmpty() ? null : (IHyperlink) links.get(0);
            return link == null ? null : link.getHyperlinkRegion().getOffset() + "+"
                + link.getHyperlinkRegion().getLength() + ": " + Editors.follow(link);
        });
    }
}
