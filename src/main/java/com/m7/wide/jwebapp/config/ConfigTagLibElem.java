/*
 * Reads and writes the two children of a web.xml taglib element through ElementUtil, mapping a
 * tag-library URI to the location of its descriptor; the setters create a child when it is
 * missing.
 */
package com.m7.wide.jwebapp.config;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagElem;

/**
 * A {@code <taglib>} element of web.xml: a tag-library URI and the location of its descriptor.
 */
public class ConfigTagLibElem extends TagElem {

    /**
     * @param doc the web.xml document
     */
    public ConfigTagLibElem(Document doc) {
        super(doc);
    }

    /**
     * @return the text of {@code <taglib-uri>}, or null when there is none
     */
    public String getTagLibUri() {
        return ElementUtil.getTagText("taglib-uri", this);
    }

    /**
     * @return the text of {@code <taglib-location>}; "" when there is none
     */
    public String getTagLibLocation() {
        String location = ElementUtil.getTagText("taglib-location", this);
        // A missing location comes back as "", so callers can use it without a null check; a
        // missing URI, in contrast, stays null.
        return location != null ? location : "";
    }

    /**
     * Sets the text of {@code <taglib-uri>}, creating it when missing.
     *
     * @param uri the tag-library URI
     */
    public void setTagLibUri(String uri) {
        ElementUtil.setTagText("taglib-uri", this, uri);
    }

    /**
     * Sets the text of {@code <taglib-location>}, creating it when missing.
     *
     * @param location the web URI of the descriptor
     */
    public void setTagLibLocation(String location) {
        ElementUtil.setTagText("taglib-location", this, location);
    }
}
