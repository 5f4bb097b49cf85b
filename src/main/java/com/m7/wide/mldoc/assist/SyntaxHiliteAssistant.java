/*
 * Base for a language's highlighter, used as a token cursor: initialize loads a script, and each
 * getNextTokenStyle call moves to the next token and returns its style until it returns null. The
 * offset and length describe the token most recently returned. By default the whole script is one
 * token in the default style, so a subclass that splits it further must override all three token
 * methods together.
 */
package com.m7.wide.mldoc.assist;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.parser.SourceReader;

/**
 * Splits a script into styled tokens: {@link #initialize}, then {@link #getNextTokenStyle()}
 * until it gives null, reading {@link #getStyleOffset()} and {@link #getStyleLength()} after
 * each token. Here the whole script is one token of the default style.
 */
public abstract class SyntaxHiliteAssistant {

    /** the script's source */
    protected SourceReader mReader;

    private Document mDocument;

    private boolean mInsideTag;

    /**
     * Set by the first getNextTokenStyle so the second call returns null; initialize clears it,
     * which lets an instance be reused for another script.
     */
    private boolean mDone;

    /**
     * @param d the document
     * @param reader the script's source
     * @param isAttrScript true when the script sits in a tag attribute
     */
    public void initialize(Document d, SourceReader reader, boolean isAttrScript) {
        mDocument = d;
        mReader = reader;
        mInsideTag = isAttrScript;
        mDone = false;
    }

    protected Document getDocument() {
        return mDocument;
    }

    /**
     * @return true when the script sits in a tag attribute
     */
    protected boolean isInsideTag() {
        return mInsideTag;
    }

    /**
     * @return the style of the script's text
     */
    public abstract String getDefaultStyleName();

    /**
     * @return the style of the next token, or null when there are no more
     */
    public String getNextTokenStyle() {
        if (mDone) {
            return null;
        }
        mDone = true;
        return getDefaultStyleName();
    }

    /**
     * @return the offset of the last token in the script's text
     */
    public int getStyleOffset() {
        // Relative to the reader's text; DocContentAssistant.getStyleRanges adds the script's
        // document offset.
        return 0;
    }

    /**
     * @return the length of the last token
     */
    public int getStyleLength() {
        return mReader.getText().length();
    }
}
