package com.m7.wide.mldoc.elemkit;

/**
 * A child tag that sets an attribute of its parent tag.
 */
public interface TagAttributeElem {

    /**
     * @return the name of the parent's attribute it sets
     */
    String getAttributeName();
}
