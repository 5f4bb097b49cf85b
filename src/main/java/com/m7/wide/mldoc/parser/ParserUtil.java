/*
 * Copies a map of names to string values onto a tag as plain AttributeValue objects; the element
 * must be a TagElem, or the cast throws.
 */
package com.m7.wide.mldoc.parser;

import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.TagElem;

import java.util.Iterator;
import java.util.Map;

/**
 * Helpers for parsers and scripting handlers.
 */
public final class ParserUtil {

    /**
     * Not instantiable; the class holds only a static helper.
     */
    private ParserUtil() {
    }

    /**
     * Sets each name → value of attrs as an attribute of the tag e.
     */
    public static void setStrAttributeValues(DocumentElement e, Map<String, String> attrs) {
        for (Iterator iter = attrs.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            ((TagElem) e).setAttributeValue((String) entry.getKey(), new AttributeValue((String) entry.getValue()));
        }
    }
}
