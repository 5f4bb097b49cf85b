/*
 * Base for tag elements that import a tag library; each subclass says where its library is, and
 * may give no URL at all.
 */
package com.m7.wide.mldoc.elemkit;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.TagElem;

import java.net.URL;

/**
 * A tag that imports a tag library.
 */
public abstract class TagLibElem extends TagElem {

    /**
     * @param d the document the tag belongs to
     */
    public TagLibElem(Document d) {
        super(d);
    }

    /**
     * @return the URL of the library imported, or null
     */
    public abstract URL getTaglibUrl();
}
