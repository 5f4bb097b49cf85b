/*
 * Lets the parser build the element tree by writing the package-private fields of elements and
 * tags directly. Each call sets one part of an element: its name, its place and text, an
 * attribute, or its link under a parent. For a tag, endTag builds the end tag element.
 */
package com.m7.wide.mldoc;

/**
 * What the parser package needs of the elements to build a document's tree.
 */
public final class ParserAccess {

    private ParserAccess() {
    }

    /**
     * Sets an attribute of a tag being built, without changing its text.
     *
     * @param dynamic true when the value holds a script
     */
    public static void putAttribute(TagElem tag, String name, String value, boolean dynamic) {
        // Stores the value straight in the tag's attribute map, unlike TagElem.setAttributeValue,
        // which would also rewrite the tag's text and the document's.
        tag.putAttribute(name, new AttributeValue(value, dynamic));
    }

    /**
     * Gives an element its place and own text.
     */
    public static void place(DocumentElement elem, int offset, int length, String text) {
        elem.mOffset = offset;
        elem.mLength = length;
        elem.mText = text;
    }

    /**
     * Gives an element without tag definition its tag name.
     */
    public static void name(DocumentElement elem, String prefix, String name) {
        elem.mTagPrefix = prefix;
        elem.mTagName = name;
    }

    /**
     * Puts an element into the tree as the last child of parent.
     *
     * @param attrName the attribute of parent whose value holds the element, or null
     */
    public static void adopt(DocumentElement parent, DocumentElement elem, String attrName) {
        elem.mAttrName = attrName;
        parent.addChild(-1, elem);
    }

    /**
     * Closes a tag with its end tag.
     */
    public static void endTag(TagElem tag, int offset, int length, String text) {
        // The end tag is a separate END_TAG element carrying the tag's prefix and name. It is
        // given the tag's parent and marked adopted, but it is never added to a child list. It is
        // reached through the tag's mEndTag, and getTotalModelLength reads its offset and length.
        DocumentElement end = new DocumentElement(tag.getDocument(), DocumentElement.END_TAG);
        name(end, tag.getTagPrefix(), tag.getTagName());
        place(end, offset, length, text);
        end.mParent = tag.getParent();
        end.mAdopted = true;
        tag.mEndTag = end;
    }
}
