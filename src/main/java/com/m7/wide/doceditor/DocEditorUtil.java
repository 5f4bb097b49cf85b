/*
 * Static helpers that walk up an element tree to find an enclosing tag of a given class.
 */
package com.m7.wide.doceditor;

import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.TagElem;

/**
 * Helpers of editors that work on element trees.
 */
public final class DocEditorUtil {

    private DocEditorUtil() {
    }

    /**
     * @return the nearest ancestor of elem (not elem itself) that is an instance of tagClass,
     * or null
     */
    public static TagElem getTagParent(DocumentElement elem, Class tagClass) {
        // The walk starts at the parent, so elem itself never matches, even when it is of
        // tagClass.
        for (DocumentElement parent = elem.getParent(); parent != null; parent = parent.getParent()) {
            if (tagClass.isInstance(parent)) {
                return (TagElem) parent;
            }
        }
        return null;
    }
}
