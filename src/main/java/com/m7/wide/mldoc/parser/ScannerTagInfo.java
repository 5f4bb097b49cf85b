package com.m7.wide.mldoc.parser;

import com.m7.wide.mldoc.Document;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What {@link Scanner} found in the text of one tag.
 */
public class ScannerTagInfo {

    /** a start tag {@code <name …>} */
    public static final int START_TAG = 3;

    /** an end tag {@code </name>} */
    public static final int END_TAG = 4;

    /** a directive {@code <%@ name … %>} */
    public static final int DIRECTIVE = 7;

    private int mTagType;

    private String mPrefix;

    private String mName;

    private boolean mSelfEnded;

    private Map mAttributes = new LinkedHashMap();

    private Map mPosAttributes = new LinkedHashMap();

    ScannerTagInfo(int tagType, String qualifiedName) {
        mTagType = tagType;
        int colon = qualifiedName.indexOf(':');
        mPrefix = colon < 0 ? null : qualifiedName.substring(0, colon);
        mName = qualifiedName.substring(colon + 1);
    }

    void addAttribute(StringPos name, StringPos value) {
        mPosAttributes.put(name, value);
        mAttributes.put(name.getString(), value == null ? "" : value.getString());
    }

    void setSelfEnded(boolean selfEnded) {
        mSelfEnded = selfEnded;
    }

    /**
     * @return the tag's name without prefix, or the directive's name
     */
    public String getName() {
        return mName;
    }

    /**
     * @return the tag's prefix, or null
     */
    public String getPrefix() {
        return mPrefix;
    }

    /**
     * @return {@link #START_TAG}, {@link #END_TAG} or {@link #DIRECTIVE}
     */
    public int getTagType() {
        return mTagType;
    }

    /**
     * @return true for a tag written {@code <x …/>}
     */
    public boolean isSelfEnded() {
        return mSelfEnded;
    }

    /**
     * @return the attributes: name → value without its quotes, in order
     */
    public Map getAttributes() {
        return mAttributes;
    }

    /**
     * @return the attributes as the document takes them
     */
    public Map getAttributesFiltered(Document d) {
        return mAttributes;
    }

    /**
     * @return the attributes with their places: name → value as written, quotes included (null
     * for an attribute without value), in order
     */
    public Map getPosAttributes() {
        return mPosAttributes;
    }
}
