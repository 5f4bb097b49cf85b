/*
 * Immutable choice a scripting handler makes for how to scan a script's text: as a tag, so that
 * quoted attribute values may hold the script's suffix, or plainly. It also gives the element type
 * the scan produces.
 */
package com.m7.wide.mldoc.assist;

/**
 * How a script is scanned: as a tag, whose quoted attribute values may hold the script's
 * suffix, giving an element of a type; or plainly.
 */
public class ScanInfo {

    private boolean mScanAsTag;

    /**
     * An element type code as used by DocumentElement, such as its COMMENT or EXPRESSION
     * constants.
     */
    private int mElemType;

    /**
     * @param scanAsTag true to scan the script as a tag
     * @param elemType the type of the element the script gives
     */
    public ScanInfo(boolean scanAsTag, int elemType) {
        mScanAsTag = scanAsTag;
        mElemType = elemType;
    }

    /**
     * @return true to scan the script as a tag
     */
    public boolean isScanAsTag() {
        return mScanAsTag;
    }

    /**
     * @return the type of the element the script gives
     */
    public int getElemType() {
        return mElemType;
    }
}
