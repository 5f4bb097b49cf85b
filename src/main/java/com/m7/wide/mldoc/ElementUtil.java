/*
 * Reads and edits elements and their child tags: fixed attribute values, tag identity by prefix
 * and name, the unescaped text of a child tag, and setting or removing that text. New children are
 * placed in the order the document prescribes. Edits take one of two paths. A child that is
 * adopted is replaced or removed through the Document, so the document's text changes as well. A
 * child that is not adopted is edited straight in the parent's child list.
 */
package com.m7.wide.mldoc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Helpers on elements.
 */
public final class ElementUtil {

    private ElementUtil() {
    }

    /**
     * @return the attribute's value as written, or null when the element does not have it or it
     * is only known at request time; the name of a child tag's text (see NestedTagAttrUtil)
     * gives that text
     */
    public static String getFixedAttrValue(DocumentElement e, String attrName) {
        return getFixedAttrValue(e, e.getAttributeValue(attrName));
    }

    /**
     * @return the value as written, or null when it is null or only known at request time
     */
    public static String getFixedAttrValue(DocumentElement e, AttributeValue v) {
        return v == null || v.isDynamic() ? null : v.getString();
    }

    /**
     * @return the fixed values of an attribute across elements, those without one left out
     */
    public static List<String> getFixedAttrValues(List<? extends DocumentElement> elems, String attrName) {
        List<String> values = new ArrayList<String>();
        for (DocumentElement elem : elems) {
            String value = getFixedAttrValue(elem, attrName);
            if (value != null) {
                values.add(value);
            }
        }
        return values;
    }

    /**
     * @return true when e is the tag prefix:localName
     */
    public static boolean isSameTag(DocumentElement e, String prefix, String localName) {
        // A null prefix matches only an element without a prefix, and an element with a null tag
        // name never matches.
        return e.getTagName() != null && e.getTagName().equals(localName)
            && (prefix == null ? e.getTagPrefix() == null : prefix.equals(e.getTagPrefix()));
    }

    /**
     * @return true when both elements are the same tag (an end tag and its start tag)
     */
    public static boolean isSameTag(DocumentElement a, DocumentElement b) {
        return isSameTag(a, b.getTagPrefix(), b.getTagName());
    }

    /**
     * @return the first child tag of parent with that name, or null
     */
    static TagElem getChildTag(String childTagName, DocumentElement parent) {
        for (int i = 0; i < parent.getChildrenCount(); i++) {
            DocumentElement child = parent.getChild(i);
            // Only direct children are searched, and the first match wins.
            if (child instanceof TagElem && childTagName.equals(child.getTagName())) {
                return (TagElem) child;
            }
        }
        return null;
    }

    /**
     * @return the text of the first child tag of parent with that name, trimmed, or null when
     * there is no such child
     */
    public static String getTagText(String childTagName, DocumentElement parent) {
        TagElem child = getChildTag(childTagName, parent);
        if (child == null) {
            return null;
        }
        StringBuilder buf = new StringBuilder();
        appendText(child, buf);
        // The trim happens after joining, so whitespace between nested pieces is kept.
        return buf.toString().trim();
    }

    /**
     * Walks all descendants depth-first. Text is unescaped, CDATA loses its delimiters, and any
     * other element adds only its descendants' text, so markup is dropped. Example:
     * "<![CDATA[a<b]]>" gives "a<b".
     */
    private static void appendText(DocumentElement elem, StringBuilder buf) {
        for (int i = 0; i < elem.getChildrenCount(); i++) {
            DocumentElement child = elem.getChild(i);
            if (child.getType() == DocumentElement.TEXT) {
                buf.append(unescape(child.getText()));
            }
            else if (child.getType() == DocumentElement.CDATA) {
                String text = child.getText();
                buf.append(text, "<![CDATA[".length(), text.length() - "]]>".length());
            }
            else {
                appendText(child, buf);
            }
        }
    }

    private static String unescape(String text) {
        if (text.indexOf('&') < 0) {
            return text;
        }
        // &amp; is replaced last so that "&amp;lt;" becomes "&lt;" rather than being decoded twice
        // into "<"; numeric character references are left as written.
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
            .replace("&apos;", "'").replace("&amp;", "&");
    }

    /**
     * Sets the text of the first child tag of parent with that name, making the child when it is
     * missing (before the first child tag its document orders later); a null text removes the
     * child. In a document, its text changes with it.
     */
    public static void setTagText(String childTagName, TagElem parent, String text) {
        TagElem old = getChildTag(childTagName, parent);
        Document doc = parent.getDocument();
        // A null text removes the child, through the document when it is adopted and from the list
        // otherwise; with no such child nothing happens.
        if (text == null) {
            if (old != null && old.isAdopted()) {
                doc.removeElement(old);
            }
            else if (old != null) {
                parent.mChildren.remove(old);
            }
            return;
        }
        // An existing child is cloned and the clone is edited and swapped in, while a new child
        // takes the parent's prefix.
        TagElem child = old != null ? (TagElem) old.clone() : doc.createTagElement(
            DocumentElement.START_TAG, parent.getTagPrefix(), childTagName);
        // All former content, text or nested tags, is dropped so the child ends up holding only
        // the new text node.
        if (child.mChildren != null) {
            child.mChildren.clear();
        }
        DocumentElement textElem = new DocumentElement(doc, DocumentElement.TEXT);
        // & is escaped first so that the &lt; and &gt; made next are not escaped again; quotes are
        // left as they are.
        textElem.mText = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        child.addChild(-1, textElem);
        // Cleared so that the child is closed by an end tag and can hold its text.
        child.setSelfEnded(false);
        if (old == null) {
            // A new child goes in as a fragment before the first sibling that must follow it. When
            // none must follow, the position is null and the child becomes the last one, as
            // appendEndedTag also relies on.
            parent.insertChildBefore(new DocFragmentElem(child), getNextTag(parent, childTagName));
        }
        else if (old.isAdopted()) {
            doc.replaceElement(old, child);
        }
        else {
            // The clone takes the old child's slot in the list and is linked to parent here, since
            // no document call is made on this path.
            parent.mChildren.set(parent.mChildren.indexOf(old), child);
            child.mParent = parent;
        }
    }

    /**
     * @return the first child tag of parent that its document orders after a childTagName tag,
     * or null (also where the document gives no order)
     */
    public static TagElem getNextTag(TagElem parent, String childTagName) {
        List order = parent.getDocument().getChildTagOrder(parent);
        // Example: with order [a, b, c] and childTagName "b", the first child named c is returned,
        // never one named a or one the order does not list (rank -1). A name missing from the
        // order, or no order at all, gives null.
        int rank = order == null ? -1 : order.indexOf(childTagName);
        for (int i = 0; rank >= 0 && i < parent.getChildrenCount(); i++) {
            DocumentElement child = parent.getChild(i);
            if (child instanceof TagElem && order.indexOf(child.getTagName()) > rank) {
                return (TagElem) child;
            }
        }
        return null;
    }

    /**
     * @return the library of a tag, or null
     */
    public static TagLibrary getTagLib(DocumentElement e) {
        return e instanceof TagElem ? ((TagElem) e).getTagLibrary() : null;
    }

    /**
     * @return the length of an element with its children and end tag
     */
    public static int getTotalElemLen(DocumentElement e) {
        return e.getTotalModelLength();
    }

    /**
     * Adds child as the last child of parent, closed by an end tag.
     */
    public static void appendEndedTag(TagElem parent, TagElem child) {
        // Cleared first so the child gets an end tag even if it was self-ended; a null position
        // makes it the last child.
        child.setSelfEnded(false);
        parent.insertChildBefore(new DocFragmentElem(child), null);
    }
}
