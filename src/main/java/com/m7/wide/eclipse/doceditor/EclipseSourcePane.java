/*
 * Keeps an Eclipse text document and the Document model holding the same text. syncDocument copies
 * the viewer's whole text into the model. syncText replaces only the span where the two texts
 * differ.
 */
package com.m7.wide.eclipse.doceditor;

import com.m7.wide.LogMgr;
import com.m7.wide.mldoc.Document;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;

/**
 * The Eclipse text view of a document: the text the viewer edits, kept in step with the
 * document's model both ways.
 */
public class EclipseSourcePane {

    private Document mDocument;

    private IDocument mTextDocument;

    /**
     * @param doc the document's model
     * @param textDocument the text the viewer edits
     */
    public EclipseSourcePane(Document doc, IDocument textDocument) {
        mDocument = doc;
        mTextDocument = textDocument;
    }

    /**
     * @return the document's model
     */
    public Document getDocument() {
        return mDocument;
    }

    /**
     * Gives the model the text typed in the viewer, when it differs.
     */
    public void syncDocument() {
        String text = mTextDocument.get();
        // Skipping an equal text keeps the model from receiving a setText it does not need.
        if (!text.equals(mDocument.getText())) {
            mDocument.setText(text);
        }
    }

    /**
     * Gives the viewer the text of the model where it differs: after the model was edited.
     */
    public void syncText() {
        String text = mDocument.getText();
        String old = mTextDocument.get();
        int start = 0;
        // The common prefix is measured first, and the suffix scan below may not cross it, so the
        // two cannot overlap.
        while (start < text.length() && start < old.length() && text.charAt(start) == old.charAt(start)) {
            start++;
        }
        int end = text.length();
        int oldEnd = old.length();
        // Example: old "abcXdef", new "abcYZdef" gives start 3, then end 5 and oldEnd 4, so
        // replace(3, 1, "YZ"). Equal texts give a zero-length replacement of "".
        while (end > start && oldEnd > start && text.charAt(end - 1) == old.charAt(oldEnd - 1)) {
            end--;
            oldEnd--;
        }
        try {
            mTextDocument.replace(start, oldEnd - start, text.substring(start, end));
        }
        catch (BadLocationException ex) {
            LogMgr.getUnhandledExceptionLogger().error("EclipseSourcePane.syncText", ex);
        }
    }
}
