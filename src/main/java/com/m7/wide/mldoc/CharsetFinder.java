/*
 * Base for charset sniffing: a subclass is built on a document's raw bytes and its target
 * document, reads them through the protected getters, and answers findCharsetName, where null
 * makes the caller fall back to a default charset.
 */
package com.m7.wide.mldoc;

/**
 * Finds the charset a document's raw bytes declare.
 */
public abstract class CharsetFinder {

    private byte[] mDocBytes;

    private Document mDocument;

    /**
     * @param docBytes the raw bytes
     * @param doc the document they are read into
     */
    public CharsetFinder(byte[] docBytes, Document doc) {
        mDocBytes = docBytes;
        mDocument = doc;
    }

    /**
     * @return the raw bytes
     */
    protected byte[] getDocBytes() {
        return mDocBytes;
    }

    /**
     * @return the document the bytes are read into
     */
    protected Document getDocument() {
        return mDocument;
    }

    /**
     * @return the charset the bytes declare, or null
     */
    public abstract String findCharsetName();
}
