/*
 * Pairs a prefix with the tag library it stands for in one document, and marks whether the binding
 * is explicit or made implicitly.
 */
package com.m7.wide.mldoc;

/**
 * A prefix bound to a tag library in a document.
 */
public class TagLibBinding {

    private TagLibrary mTagLibrary;

    private String mPrefix;

    private boolean mImplicit;

    /**
     * An explicit binding, as a taglib directive makes.
     */
    public TagLibBinding(TagLibrary lib, String prefix) {
        this(lib, prefix, false);
    }

    /**
     * Package-private, so implicit bindings can be created only within this package; the public
     * constructor always makes explicit ones.
     */
    TagLibBinding(TagLibrary lib, String prefix, boolean implicit) {
        mTagLibrary = lib;
        mPrefix = prefix;
        mImplicit = implicit;
    }

    /**
     * @return the library
     */
    public TagLibrary getTagLibrary() {
        return mTagLibrary;
    }

    /**
     * @return the prefix
     */
    public String getPrefix() {
        return mPrefix;
    }

    /**
     * @return true for a binding the document type makes itself
     */
    public boolean isImplicit() {
        return mImplicit;
    }
}
