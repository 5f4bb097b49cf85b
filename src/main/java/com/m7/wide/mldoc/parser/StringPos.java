package com.m7.wide.mldoc.parser;

/**
 * A string and where it starts in the text it was scanned from.
 */
public class StringPos {

    private String mString;

    private int mStart;

    StringPos(String string, int start) {
        mString = string;
        mStart = start;
    }

    /**
     * @return the string
     */
    public String getString() {
        return mString;
    }

    /**
     * @return the offset of the string in the scanned text
     */
    public int getStart() {
        return mStart;
    }
}
