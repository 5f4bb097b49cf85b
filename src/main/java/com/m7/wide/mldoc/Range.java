/*
 * Holds a span of document text as public offset and length fields that callers read and write
 * directly; the no-argument constructor leaves both at zero.
 */
package com.m7.wide.mldoc;

/**
 * A range of a document's text: an offset and a length.
 */
public class Range {

    /** the offset of the first character */
    public int mOffset;

    /** the number of characters */
    public int mLength;

    /**
     * An empty range at offset 0.
     */
    public Range() {
    }

    /**
     * @param offset the offset of the first character
     * @param length the number of characters
     */
    public Range(int offset, int length) {
        mOffset = offset;
        mLength = length;
    }
}
