/*
 * A FileMessage tied to an element by a span stored relative to the element's start. The document
 * offset is worked out on each call, so it follows the element's current model offset. By default
 * the span covers the element's own model length.
 */
package com.m7.wide.mldoc;

import com.m7.wide.FileMessage;

/**
 * A validation message about an element, or about a span of its text.
 */
public class ElementMessage extends FileMessage {

    /** the severity of what is most likely an error, though the model cannot be sure */
    public static final int WANNABE_ERROR = 3;

    private DocumentElement mElement;

    private int mErrorOffset;

    private int mErrorLen;

    /**
     * A message covering the whole element.
     */
    public ElementMessage(DocumentElement element, String message, int severity) {
        // The span length is the element's model length at construction and stays fixed if the
        // element later grows or shrinks.
        this(element, message, severity, 0, element.getModelLength());
    }

    /**
     * @param offsetInElem the start of the span, relative to the element's offset
     * @param len the length of the span
     */
    public ElementMessage(DocumentElement element, String message, int severity,
                          int offsetInElem, int len) {
        super(message, severity);
        mElement = element;
        mErrorOffset = offsetInElem;
        mErrorLen = len;
    }

    /**
     * @return the element the message is about
     */
    public DocumentElement getElement() {
        return mElement;
    }

    /**
     * @return the start of the span, relative to the element's offset
     */
    public int getElementErrorOffset() {
        return mErrorOffset;
    }

    /**
     * Moves the span's start, relative to the element's offset.
     */
    public void setElementErrorOffset(int offset) {
        mErrorOffset = offset;
    }

    /**
     * @return the length of the span
     */
    public int getElementErrorLen() {
        return mErrorLen;
    }

    /**
     * Sets the length of the span.
     */
    public void setElementErrorLen(int len) {
        mErrorLen = len;
    }

    /**
     * @return the document offset of the span
     */
    public int getOffset() {
        // Example: an element at model offset 120 with a span start of 4 gives document offset
        // 124.
        return mElement.getModelOffset() + mErrorOffset;
    }

    public String toString() {
        // Example: offset 124, span length 6 and message "bad" give "124+6: bad".
        return getOffset() + "+" + mErrorLen + ": " + getMessage();
    }
}
