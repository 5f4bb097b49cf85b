/*
 * Carries to an assistant the tag whose attribute value holds the assisted script, or null when
 * the script sits in body text.
 */
package com.m7.wide.mldoc.assist;

import com.m7.wide.mldoc.DocumentElement;

/**
 * Where an assisted script sits.
 */
public class AssistContextInfo {

    private DocumentElement mTag;

    /**
     * @param tag the tag in an attribute of which the script sits, or null
     */
    public AssistContextInfo(DocumentElement tag) {
        mTag = tag;
    }

    /**
     * @return the tag in an attribute of which the script sits, or null
     */
    public DocumentElement getTag() {
        return mTag;
    }
}
