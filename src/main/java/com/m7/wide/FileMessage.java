/*
 * Holds the text and severity of a problem reported against a file.
 */
package com.m7.wide;

/**
 * A problem reported against a file.
 */
public class FileMessage {

    /** the severity of an error */
    public static final int ERROR = 1;

    /** the severity of a warning */
    public static final int WARNING = 2;

    private String mMessage;

    private int mType;

    /**
     * @param message the text shown to the user
     * @param type the severity
     */
    public FileMessage(String message, int type) {
        mMessage = message;
        // The type is stored as given; nothing checks that it is ERROR or WARNING.
        mType = type;
    }

    /**
     * @return the text shown to the user
     */
    public String getMessage() {
        return mMessage;
    }

    /**
     * @return the severity
     */
    public int getType() {
        return mType;
    }
}
