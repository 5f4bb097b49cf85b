/*
 * Writes out the text of an element tree built outside a document and stamps each element with its
 * offset and length in the output buffer; Document.insertElement and replaceElement then shift
 * those offsets to the insertion point. Generation recurses depth first: an element's own text,
 * then its children, then, for a tag that has children, a newly made end tag. Children that are
 * all tags go on separate lines, indented two spaces deeper than their parent.
 */
package com.m7.wide.mldoc;

/**
 * An element tree made in code or cloned, to be put into a document: its text is generated when
 * it is inserted.
 */
public class DocFragmentElem {

    private DocumentElement mRoot;

    /**
     * @param root the element to insert, not in a document tree
     */
    public DocFragmentElem(DocumentElement root) {
        mRoot = root;
    }

    /**
     * @return the element to insert
     */
    public DocumentElement getRoot() {
        return mRoot;
    }

    /**
     * Appends the text of the tree to buf and gives each element its offset in buf.
     *
     * @param indent the indentation of the line the tree starts on
     */
    void generate(StringBuilder buf, String indent) {
        generate(mRoot, buf, indent);
    }

    private static void generate(DocumentElement elem, StringBuilder buf, String indent) {
        elem.mOffset = buf.length();
        String text = elem.getText();
        // A tag that was given children but is written self-closing, e.g. "<a/>", is rewritten to
        // "<a>" so that an end tag can follow it.
        if (elem instanceof TagElem && elem.getChildrenCount() > 0 && text.endsWith("/>")) {
            text = text.substring(0, text.length() - 2).trim() + ">";
            elem.mText = text;
        }
        buf.append(text);
        elem.mLength = text.length();
        if (elem.mText == null && elem.mTagName != null) {
            elem.mText = text;
        }
        if (!(elem instanceof TagElem)) {
            for (int i = 0; i < elem.getChildrenCount(); i++) {
                generate(elem.getChild(i), buf, indent);
            }
            return;
        }
        TagElem tag = (TagElem) elem;
        // Self-closed tags without children, and directives, get no end tag, and any stale end tag
        // is dropped.
        if (tag.isSelfEnded() && tag.getChildrenCount() == 0
            || tag.getTagDefinition() != null && tag.getTagDefinition().isDirective()) {
            tag.mEndTag = null;
            return;
        }
        tag.setSelfEnded(false);
        // tagsOnly is false when there are no children or when any child is not a tag, e.g. text,
        // so mixed content stays inline without added newlines.
        boolean tagsOnly = tag.getChildrenCount() > 0;
        for (int i = 0; i < tag.getChildrenCount(); i++) {
            tagsOnly &= tag.getChild(i) instanceof TagElem;
        }
        String childIndent = indent + "  ";
        for (int i = 0; i < tag.getChildrenCount(); i++) {
            if (tagsOnly) {
                buf.append('\n').append(childIndent);
            }
            generate(tag.getChild(i), buf, childIndent);
        }
        if (tagsOnly) {
            buf.append('\n').append(indent);
        }
        DocumentElement end = new DocumentElement(tag.getDocument(), DocumentElement.END_TAG);
        end.mTagPrefix = tag.mTagPrefix;
        end.mTagName = tag.mTagName;
        end.mText = "</" + tag.getQualifiedName() + ">";
        end.mOffset = buf.length();
        end.mLength = end.mText.length();
        buf.append(end.mText);
        tag.mEndTag = end;
    }
}
