/*
 * Applies an edit to the whole text: the replaced span is cut out, the fragment's generated text
 * is put in its place, and the result is set back as the document's text.
 */
package com.m7.wide.mldoc;

/**
 * Edits a document's text through its model.
 */
public class DocumentModifier {

    private Document mDocument;

    DocumentModifier(Document doc) {
        mDocument = doc;
    }

    /**
     * Replaces a range of the text (length 0 inserts) with the text of a fragment, then parses
     * the document again.
     */
    public void replace(Range modelRange, DocFragmentElem frag) {
        String text = mDocument.getText();
        // Model offsets are used as text offsets. Example: text "abcdef", offset 2, length 1 gives
        // "ab" + fragment + "def"; a range past the text end throws
        // StringIndexOutOfBoundsException.
        StringBuilder buf = new StringBuilder(text.substring(0, modelRange.mOffset));
        frag.generate(buf, "");
        buf.append(text.substring(modelRange.mOffset + modelRange.mLength));
        mDocument.setText(buf.toString());
    }
}
