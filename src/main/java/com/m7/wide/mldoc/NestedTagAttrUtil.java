/*
 * Maps between a child tag's name and the pseudo-attribute name that stands for the child's text,
 * by wrapping the name in angle brackets and stripping them back off.
 */
package com.m7.wide.mldoc;

/**
 * Lets the text of a child tag be seen as an attribute of its parent: in a TLD, the
 * {@code <name>} child of {@code <tag>} is the parent's attribute "&lt;name&gt;".
 */
public final class NestedTagAttrUtil {

    private NestedTagAttrUtil() {
    }

    /**
     * @return the attribute name standing for the text of the child tag childTagName
     */
    public static String getNestedTagAttrName(String childTagName) {
        return "<" + childTagName + ">";
    }

    /**
     * @return the child tag name an attribute name stands for, or null for a plain attribute
     */
    public static String getNestedTagName(String attrName) {
        // The length test needs at least one character between the brackets, so "<>" and "<" stay
        // plain attributes, while "<name>" gives "name".
        if (attrName.length() > 2 && attrName.startsWith("<") && attrName.endsWith(">")) {
            return attrName.substring(1, attrName.length() - 1);
        }
        return null;
    }
}
