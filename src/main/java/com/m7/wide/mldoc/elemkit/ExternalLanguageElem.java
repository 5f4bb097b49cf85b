/*
 * Tag element whose body is raw text in another language; its content is the first plain-text
 * child, if the tag has one.
 */
package com.m7.wide.mldoc.elemkit;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.TagElem;

/**
 * A tag whose content is raw text of another language, such as an HTML script or style.
 */
public class ExternalLanguageElem extends TagElem {

    /**
     * @param d the document the tag belongs to
     */
    public ExternalLanguageElem(Document d) {
        super(d);
    }

    /**
     * @return the element holding the content, or null when there is none
     */
    public DocumentElement getContentElement() {
        for (int i = 0; i < getChildrenCount(); i++) {
            // Only the first TEXT child is returned; any later text children are ignored.
            if (getChild(i).getType() == DocumentElement.TEXT) {
                return getChild(i);
            }
        }
        return null;
    }
}
