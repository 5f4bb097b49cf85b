package com.m7.wide.mldoc.parser;

/**
 * Read access to the source text of a script an assistant works on.
 */
public class SourceReader {

    private String mText;

    private int mStartAt;

    /**
     * @param text the script's source text
     */
    public SourceReader(String text) {
        mText = text;
    }

    /**
     * @return the source text
     */
    public String getText() {
        return mText;
    }

    /**
     * @return the character at i
     */
    public char charAt(int i) {
        return mText.charAt(i);
    }

    /**
     * Sets where the script proper starts, past an opening attribute quote.
     */
    public void setStartAt(int i) {
        mStartAt = i;
    }

    /**
     * @return where the script proper starts
     */
    public int getStartAt() {
        return mStartAt;
    }
}
