/*
 * Base for jumping from a point in a script to what it refers to. A caller stores the document,
 * the script's text and offsets, and where the script sits through initialize; subclasses read
 * them through the protected getters. getNavigationRange must be asked after initialize, and
 * navigate is meaningful only when that range is non-null.
 */
package com.m7.wide.mldoc.assist;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.Range;

/**
 * Navigation from a point of a script: {@link #initialize}, then {@link #getNavigationRange()}
 * to mark the link and {@link #navigate()} to follow it.
 */
public abstract class NavigationAssistant {

    private Document mDocument;

    private String mScriptText;

    private String mPartitionType;

    /**
     * Document offset of the script's first character. Subtract it from mNavigationOffset to index
     * into mScriptText.
     */
    private int mScriptOffset;

    private int mNavigationOffset;

    private AssistContextInfo mContextInfo;

    /**
     * @param d the document
     * @param scriptText the script's source
     * @param partitionType the kind of the script's partition
     * @param scriptOffset the source offset where the script starts
     * @param navigationOffset the source offset navigated from
     * @param aci where the script sits
     */
    public void initialize(Document d, String scriptText, String partitionType, int scriptOffset,
                           int navigationOffset, AssistContextInfo aci) {
        mDocument = d;
        mScriptText = scriptText;
        mPartitionType = partitionType;
        mScriptOffset = scriptOffset;
        mNavigationOffset = navigationOffset;
        mContextInfo = aci;
    }

    protected Document getDocument() {
        return mDocument;
    }

    protected String getScriptText() {
        return mScriptText;
    }

    protected String getPartitionType() {
        return mPartitionType;
    }

    protected int getScriptOffset() {
        return mScriptOffset;
    }

    protected int getNavigationOffset() {
        return mNavigationOffset;
    }

    protected AssistContextInfo getContextInfo() {
        return mContextInfo;
    }

    /**
     * @return the source range of the link, or null when there is nothing to navigate to
     */
    public Range getNavigationRange() {
        // The default gives null, so a subclass that does not override this is never handed out by
        // DocContentAssistant.getNavigationAssistant.
        return null;
    }

    /**
     * Goes to the target of the link.
     */
    public abstract void navigate();
}
