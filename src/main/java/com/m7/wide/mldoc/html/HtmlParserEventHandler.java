/*
 * Adjusts the base tree builder for HTML: unprefixed void tags are never pushed as open,
 * ExternalLanguageElem tags get raw-text content, and unprefixed end tags close start tags
 * whatever their case.
 */
package com.m7.wide.mldoc.html;

import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.elemkit.ExternalLanguageElem;
import com.m7.wide.mldoc.parser.ParserEventHandler;

import java.util.Arrays;
import java.util.List;

/**
 * Builds the tree of an HTML-like document: HTML's empty elements have no end tag, its script
 * and style elements hold raw text, and HTML tag names are matched without case.
 */
public class HtmlParserEventHandler extends ParserEventHandler {

    /**
     * Lower-case names; isEmptyElement lower-cases the tag name before the lookup, and a prefixed
     * tag is never empty.
     */
    private static final List sEmptyElements = Arrays.asList(new String[] {
        "area", "base", "br", "col", "embed", "hr", "img", "input", "link", "meta", "param",
        "source", "track", "wbr"});

    protected boolean isEmptyElement(TagElem elem) {
        return elem.getTagPrefix() == null && sEmptyElements.contains(elem.getTagName().toLowerCase());
    }

    protected boolean isRawTextElement(TagElem elem) {
        return elem instanceof ExternalLanguageElem;
    }

    /**
     * Case is ignored only when both names are unprefixed, so </DIV> closes <div>; prefixed names
     * still match exactly.
     */
    protected boolean isSameName(TagElem open, String prefix, String localName) {
        if (prefix == null && open.getTagPrefix() == null) {
            return localName.equalsIgnoreCase(open.getTagName());
        }
        return super.isSameName(open, prefix, localName);
    }
}
