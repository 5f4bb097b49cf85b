/*
 * Models one node of a parsed document: its type, the span of its own text in the document, its
 * parent and its children. Offsets and lengths are kept by Document, which shifts them on every
 * edit. Once an element is adopted, setText goes through Document.replaceText, so the element's
 * text and the document's text stay in step. Subclasses override the empty hooks and the tag
 * accessors that return null here.
 */
package com.m7.wide.mldoc;

import com.m7.wide.project.artifact.collectors.IArtifactCollectionMgr;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a document's model: a tag, a piece of text, a comment, a script… It has a type, the
 * offset and length of its own text in the document, a parent and children.
 */
public class DocumentElement implements Cloneable {

    /** the type of a document's root */
    public static final int ROOT = 1;

    /** the type of character data */
    public static final int TEXT = 2;

    /** the type of a start tag, with its attributes, children and end tag */
    public static final int START_TAG = 3;

    /** the type of an end tag */
    public static final int END_TAG = 4;

    /** the type of a declaration such as {@code <!DOCTYPE …>} */
    public static final int DECLARATION = 5;

    /** the type of a processing instruction such as {@code <?xml …?>} */
    public static final int PROCESSING_INSTRUCTION = 6;

    /** the type of a comment */
    public static final int COMMENT = 7;

    /** the type of a CDATA section */
    public static final int CDATA = 8;

    /** the type of a server script such as {@code <% … %>} */
    public static final int SCRIPT = 9;

    /** the type of an expression such as {@code <%= … %>} or {@code ${…}} */
    public static final int EXPRESSION = 10;

    private Document mDocument;

    private int mType;

    /**
     * The package fields are written directly by Document and DocFragmentElem, which keep offsets
     * in step with the text.
     */
    DocumentElement mParent;

    /**
     * Null until the first child is added; getChildrenCount treats null as zero.
     */
    List mChildren;

    /**
     * The offset in the document once the element is adopted; in a generated fragment, the offset
     * from the start of the generated text until it is inserted.
     */
    int mOffset;

    /**
     * The length of the element's own text only, e.g. a start tag, without children or end tag.
     */
    int mLength;

    /** the element's own text; null for a tag made in code whose text is generated */
    String mText;

    private boolean mImplied;

    /**
     * True for the root and everything attached under an adopted parent; it decides whether
     * setText also edits the document.
     */
    boolean mAdopted;

    String mTagPrefix;

    /**
     * Also set on generated end tags, copied from their start tag.
     */
    String mTagName;

    /** the attribute of the parent tag whose value holds this script; null otherwise */
    String mAttrName;

    /**
     * @param doc the document the element belongs to
     * @param type one of the type constants
     */
    public DocumentElement(Document doc, int type) {
        mDocument = doc;
        mType = type;
    }

    /**
     * @return the document the element belongs to
     */
    public Document getDocument() {
        return mDocument;
    }

    /**
     * @return one of the type constants
     */
    public int getType() {
        return mType;
    }

    /**
     * @return the parent, or null for the root and for an element not in a document tree
     */
    public DocumentElement getParent() {
        return mParent;
    }

    /**
     * @return the number of children
     */
    public int getChildrenCount() {
        return mChildren == null ? 0 : mChildren.size();
    }

    /**
     * @return the child at index i
     */
    public DocumentElement getChild(int i) {
        return (DocumentElement) mChildren.get(i);
    }

    void addChild(int index, DocumentElement child) {
        if (mChildren == null) {
            mChildren = new ArrayList();
        }
        // A negative index appends. The child and its whole subtree take the parent's adopted
        // state, so attaching under the root adopts them.
        mChildren.add(index < 0 ? mChildren.size() : index, child);
        child.mParent = this;
        child.setAdopted(mAdopted);
    }

    void setAdopted(boolean adopted) {
        mAdopted = adopted;
        for (int i = 0; i < getChildrenCount(); i++) {
            getChild(i).setAdopted(adopted);
        }
    }

    /**
     * @return true once the element is part of its document's tree
     */
    public boolean isAdopted() {
        return mAdopted;
    }

    /**
     * @return the definition of a tag; null here
     */
    public TagDefinition getTagDefinition() {
        return null;
    }

    /**
     * @return the prefix of a tag; null for other elements and for tags without prefix
     */
    public String getTagPrefix() {
        return mTagPrefix;
    }

    /**
     * @return the name of a tag without its prefix; null for other elements
     */
    public String getTagName() {
        return mTagName;
    }

    /**
     * @return an attribute's value; null here
     */
    public AttributeValue getAttributeValue(String name) {
        return null;
    }

    /**
     * @return true when the element has no text of its own in the source
     */
    public boolean isImplied() {
        return mImplied;
    }

    /**
     * Sets whether the element has no text of its own in the source.
     */
    public void setImplied(boolean implied) {
        mImplied = implied;
    }

    /**
     * @return the offset of the element's own text in the document
     */
    public int getModelOffset() {
        return mOffset;
    }

    /**
     * Anchors an element that is not in the tree at an offset.
     */
    public void setModelOffset(int offset) {
        mOffset = offset;
    }

    /**
     * @return the length of the element's own text (of a tag: its start tag)
     */
    public int getModelLength() {
        return mLength;
    }

    /**
     * Sets the length of an element that is not in the tree.
     */
    public void setModelLength(int length) {
        mLength = length;
    }

    /**
     * @return the length of the element's own text, its children and its end tag
     */
    public int getTotalModelLength() {
        // Takes the later of the element's own end and the last child's total end, recursively;
        // e.g. an element at 10 of length 5 whose last child spans 15 to 30 gives 20. This assumes
        // the last child ends last.
        int end = mOffset + mLength;
        if (getChildrenCount() > 0) {
            DocumentElement last = getChild(getChildrenCount() - 1);
            end = Math.max(end, last.mOffset + last.getTotalModelLength());
        }
        return end - mOffset;
    }

    /**
     * @return the element's own text: a start tag, a script with its delimiters, a piece of
     * text…
     */
    public String getText() {
        return mText == null ? "" : mText;
    }

    /**
     * Sets the element's own text; in a document, the document's text changes with it.
     */
    public void setText(String text) {
        // Document.replaceText gets this element as exclude, so it keeps its own offset while
        // later elements move; its length is then set here.
        if (mAdopted) {
            mDocument.replaceText(mOffset, mLength, text, this);
            mLength = text.length();
        }
        mText = text;
    }

    /**
     * @return the attribute of the parent tag whose value holds this script, or null
     */
    public String getAttrName() {
        return mAttrName;
    }

    /**
     * A deep copy: children, attributes and end tag are copied. The copy belongs to the same
     * document but not to its tree, so it can be changed without changing the document.
     */
    public Object clone() {
        DocumentElement copy;
        try {
            // super.clone copies fields shallowly, so the child list would be shared; it is
            // rebuilt below from cloned children.
            copy = (DocumentElement) super.clone();
        }
        catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
        // Cleared so the copy is detached; addChild then marks the cloned children unadopted too,
        // so edits to the copy never reach the document's text, though the copy keeps the source
        // offsets.
        copy.mParent = null;
        copy.mAdopted = false;
        if (mChildren != null) {
            copy.mChildren = new ArrayList();
            for (int i = 0; i < mChildren.size(); i++) {
                copy.addChild(-1, (DocumentElement) getChild(i).clone());
            }
        }
        return copy;
    }

    /**
     * Called once the parser has made the element and put it in the tree, before what follows
     * it is parsed.
     */
    public void parsed() {
    }

    /**
     * Adds the element's validation messages (ElementMessage) to errors.
     */
    public void validate(List errors) {
    }

    /**
     * Records the artifacts the element depends on.
     */
    public void collectArtifacts(IArtifactCollectionMgr mgr) {
    }

    /**
     * A Java type changed.
     *
     * @return 0 when the element is not affected, 2 when it dropped what it had worked out from
     * types and its document must be validated again
     */
    public int typeChanged(String typeName) {
        // The base element depends on no types, so it is never affected.
        return 0;
    }

    /**
     * Drops what the element worked out from its text.
     *
     * @param invalidateAttrValuesCache true to drop what it worked out from attribute values too
     */
    protected void invalidateCache(boolean invalidateAttrValuesCache) {
    }

    public String toString() {
        // E.g. an element at offset 12 of length 4 gives its class name followed by "[12+4]".
        return getClass().getName() + "[" + mOffset + "+" + mLength + "]";
    }
}
