/*
 * Collects every matching element in the constructor, so a walk reflects the document as it was
 * when the iterator was made. hasNext and nextElement only step through that list.
 */
package com.m7.wide.mldoc;

import java.util.ArrayList;
import java.util.List;

/**
 * Walks the elements of a document in document order. The flags choose the element types, one
 * bit each ({@code 1 << (type - 3)}: 1 start tags, 2 end tags, 16 comments, 64 scripts,
 * 128 expressions), and whether the walk goes into children (256); otherwise it stays at the top
 * level.
 */
public class ElementIterator {

    /** the flag that takes the walk into the children of elements */
    public static final int DEEP = 256;

    private Document mDocument;

    /**
     * Filled once, in document order: each element, then its children when DEEP is set, then its
     * end tag.
     */
    private List mElements = new ArrayList();

    private int mIndex;

    /**
     * @param doc the document
     * @param range the elements starting in this range are walked
     * @param flags the element types and {@link #DEEP}
     * @param filter leaves elements out, with their children; may be null
     */
    public ElementIterator(Document doc, Range range, int flags, ElementFilter filter) {
        mDocument = doc;
        collect(doc.getRootElement(), range, flags, filter);
    }

    private void collect(DocumentElement parent, Range range, int flags, ElementFilter filter) {
        for (int i = 0; i < parent.getChildrenCount(); i++) {
            DocumentElement elem = parent.getChild(i);
            // A rejected element is skipped together with its children and its end tag.
            if (filter != null && filter.acceptElement(elem) == ElementFilter.REJECT) {
                continue;
            }
            add(elem, range, flags);
            if ((flags & DEEP) != 0) {
                collect(elem, range, flags, filter);
            }
            // The end tag is added after the children so that it follows them, matching document
            // order.
            if (elem instanceof TagElem && ((TagElem) elem).mEndTag != null) {
                add(((TagElem) elem).mEndTag, range, flags);
            }
        }
    }

    private void add(DocumentElement elem, Range range, int flags) {
        int type = elem.getType();
        // The type's bit is 1 << (type - START_TAG), so a start tag is bit 1, and types below
        // START_TAG are never taken. The range test includes its end: an element starting exactly
        // at offset + length is taken.
        if (type >= DocumentElement.START_TAG && (flags & (1 << (type - DocumentElement.START_TAG))) != 0
            && elem.mOffset >= range.mOffset && elem.mOffset <= range.mOffset + range.mLength) {
            mElements.add(elem);
        }
    }

    /**
     * @return true while elements remain
     */
    public boolean hasNext() {
        return mIndex < mElements.size();
    }

    /**
     * @return the next element
     */
    public DocumentElement nextElement() {
        // Past the end this throws IndexOutOfBoundsException, so check hasNext first.
        return (DocumentElement) mElements.get(mIndex++);
    }

    /**
     * @return the document walked
     */
    public Document getDocument() {
        return mDocument;
    }
}
