/*
 * Filters the direct children of a tag by class and, if given, by tag name, always into a new
 * list. Grandchildren are never examined.
 */
package com.m7.wide.mldoc;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers to pick children.
 */
public final class ElementIteratorUtil {

    private ElementIteratorUtil() {
    }

    /**
     * @return the children of parent that are instances of cls, in order; empty for a null
     * parent
     */
    public static List getTags(Class cls, TagElem parent) {
        // Passes no tag name, so every child of class cls is returned.
        return getTags(null, parent, cls);
    }

    /**
     * @param tagName the tag name, or null for any
     * @return the children of parent with that tag name that are instances of cls, in order;
     * empty for a null parent
     */
    public static <T> List<T> getTags(String tagName, TagElem parent, Class<T> cls) {
        List<T> tags = new ArrayList<T>();
        // The null check on parent is in the loop condition, so a null parent gives an empty list
        // instead of an exception.
        for (int i = 0; parent != null && i < parent.getChildrenCount(); i++) {
            DocumentElement child = parent.getChild(i);
            if (cls.isInstance(child) && (tagName == null || tagName.equals(child.getTagName()))) {
                tags.add(cls.cast(child));
            }
        }
        return tags;
    }
}
