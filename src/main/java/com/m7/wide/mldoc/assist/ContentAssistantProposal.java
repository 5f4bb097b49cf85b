/*
 * Immutable description of one completion: mReplaceLength characters at mReplaceOffset are
 * replaced by mReplacement, and the caret is then placed mCursorPos characters into the inserted
 * text. The display string is what proposal lists show, and it is the key
 * DocContentAssistant.ProposalComparator sorts by.
 */
package com.m7.wide.mldoc.assist;

import java.net.URL;

/**
 * A completion: the text that replaces a range of the source.
 */
public class ContentAssistantProposal {

    private String mReplacement;

    /**
     * A document offset. Together with mReplaceLength it can cover text already typed, so
     * accepting a proposal can replace a whole attribute value instead of inserting at the caret.
     */
    private int mReplaceOffset;

    private int mReplaceLength;

    /**
     * Relative to the start of the replacement. Replacing at offset 40 with "true" and a cursor
     * position of 4 leaves the caret at 44.
     */
    private int mCursorPos;

    private URL mIconUrl;

    /**
     * ProposalComparator calls compareTo on this string, so a proposal that is sorted must have a
     * non-null display string.
     */
    private String mDisplayString;

    private String mAdditionalInfo;

    /**
     * Attribute value proposals from DocContentAssistant always set this to true.
     */
    private boolean mAutoInsertable;

    /**
     * @param replacement the text inserted
     * @param replaceOffset the source offset of the range replaced
     * @param replaceLength the length of the range replaced
     * @param cursorPosInReplacement the caret position in the replacement afterwards
     * @param iconUrl the icon, or null
     * @param displayString the text shown in the list
     * @param additionalInfo more information shown beside it, or null
     * @param autoInsertable true when the only proposal may be inserted without asking
     */
    public ContentAssistantProposal(String replacement, int replaceOffset, int replaceLength,
                                    int cursorPosInReplacement, URL iconUrl, String displayString,
                                    String additionalInfo, boolean autoInsertable) {
        mReplacement = replacement;
        mReplaceOffset = replaceOffset;
        mReplaceLength = replaceLength;
        mCursorPos = cursorPosInReplacement;
        mIconUrl = iconUrl;
        mDisplayString = displayString;
        mAdditionalInfo = additionalInfo;
        mAutoInsertable = autoInsertable;
    }

    /**
     * @return the text inserted
     */
    public String getReplacement() {
        return mReplacement;
    }

    /**
     * @return the source offset of the range replaced
     */
    public int getReplaceOffset() {
        return mReplaceOffset;
    }

    /**
     * @return the length of the range replaced
     */
    public int getReplaceLength() {
        return mReplaceLength;
    }

    /**
     * @return the caret position in the replacement afterwards
     */
    public int getCursorPos() {
        return mCursorPos;
    }

    /**
     * @return the icon, or null
     */
    public URL getIconUrl() {
        return mIconUrl;
    }

    /**
     * @return the text shown in the list
     */
    public String getDisplayString() {
        return mDisplayString;
    }

    /**
     * @return more information, or null
     */
    public String getAdditionalInfo() {
        return mAdditionalInfo;
    }

    /**
     * @return true when the only proposal may be inserted without asking
     */
    public boolean isAutoInsertable() {
        return mAutoInsertable;
    }
}
