package com.m7.wide.eclipse.doceditor;

import com.m7.wide.mldoc.Document;

import org.eclipse.jface.text.IDocument;

/**
 * The Eclipse text view of a document: the text the viewer edits, kept in step with the
 * document's model.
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
        if (!text.equals(mDocument.getText())) {
            mDocument.setText(text);
        }
    }
}
