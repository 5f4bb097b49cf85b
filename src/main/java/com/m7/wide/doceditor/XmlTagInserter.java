/*
 * Adds one new tag under a parent path of an XML document. The tag is made, set up by initTag, and
 * optionally shown in an OK/Cancel dialog built from its tag editor's insert panel. Only after
 * that is the parent path ensured and the tag inserted. So a cancelled insert never creates the
 * parent path. Subclasses change the set-up and whether the dialog appears.
 */
package com.m7.wide.doceditor;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.xml.XmlDocumentUtil;
import com.m7.wide.tagedit.TagEditorFactory;

import javax.swing.JOptionPane;

/**
 * Inserts a new tag under a parent tag path of an XML document, making the path when it is
 * missing; the user may fill the tag in first.
 */
public class XmlTagInserter {

    private Document mDocument;

    private String mTagName;

    private String mParentPath;

    /**
     * @param parentPath the '/'-separated tag path of the parent
     */
    public XmlTagInserter(Document doc, String tagName, String parentPath) {
        mDocument = doc;
        mTagName = tagName;
        mParentPath = parentPath;
    }

    /**
     * Sets up the new tag before it is shown or inserted; by default nothing is set.
     */
    protected void initTag(TagElem tag) {
    }

    /**
     * @return true to let the user edit the tag in a dialog before it is inserted
     */
    protected boolean shouldInteract() {
        return true;
    }

    /**
     * Makes the tag, sets it up, lets the user edit it when {@link #shouldInteract()}, and
     * inserts it under the parent where {@link XmlDocumentUtil#insertTag} places a tag with no ref.
     *
     * @return the tag inserted, or null when the user cancels
     */
    public TagElem insert() {
        TagElem tag = mDocument.createTagElement(TagElem.START_TAG, null, mTagName);
        initTag(tag);
        // Short-circuit: when shouldInteract is false, no dialog is shown and the tag is always
        // inserted. Closing the dialog in any way other than OK counts as a cancel.
        if (shouldInteract()
            && JOptionPane.showConfirmDialog(null, TagEditorFactory.createTagEditor(tag).getInsertPanel(null),
                                             mTagName, JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
            return null;
        }
        // The parent path is made only here, after the user agreed. The tag goes under whatever
        // element ensureTagPath returns.
        XmlDocumentUtil.insertTag(tag, XmlDocumentUtil.ensureTagPath(mDocument, mParentPath), null);
        return tag;
    }
}
