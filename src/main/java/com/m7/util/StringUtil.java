/*
 * Splits strings into token lists on a separator character, joins collections back into strings
 * with a separator, and replaces literal substrings.
 */
package com.m7.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Helpers for strings.
 */
public class StringUtil {

    /**
     * Splits a string on a separator; the tokens are not trimmed.
     */
    public static List strToList(String s, char sep) {
        // Tokens keep their surrounding white space.
        return strToList(s, sep, false);
    }

    /**
     * Splits a string on a separator.
     *
     * @param s the string
     * @param sep the separator
     * @param trim true to trim each token
     * @return the tokens, empty ones included
     */
    public static List strToList(String s, char sep, boolean trim) {
        List list = new ArrayList();
        int start = 0;
        while (true) {
            // The string is scanned one separator at a time. For example, "a,,b" with ',' gives
            // "a", "" and "b"; "a," gives "a" and ""; "" gives [""]. The list is therefore never
            // empty, and a null string throws NullPointerException.
            int end = s.indexOf(sep, start);
            String token = end < 0 ? s.substring(start) : s.substring(start, end);
            list.add(trim ? token.trim() : token);
            if (end < 0) {
                return list;
            }
            // Skips the separator itself, so the next token starts just after it.
            start = end + 1;
        }
    }

    /**
     * Joins the string forms of a collection's elements with a separator.
     */
    public static String listToStr(Collection c, char sep) {
        return listToStr(c, String.valueOf(sep));
    }

    /**
     * Joins the string forms of a collection's elements with a separator.
     */
    public static String listToStr(Collection c, String sep) {
        StringBuilder buf = new StringBuilder();
        for (Iterator iter = c.iterator(); iter.hasNext();) {
            // StringBuilder writes a null element as "null"; an empty collection gives "".
            buf.append(iter.next());
            // The separator goes only between elements, never after the last one.
            if (iter.hasNext()) {
                buf.append(sep);
            }
        }
        return buf.toString();
    }

    /**
     * Replaces every occurrence of a literal string.
     */
    public static String strReplace(String s, String find, String repl) {
        // String.replace matches find literally, not as a regular expression, and replaces every
        // non-overlapping occurrence from left to right.
        return s.replace(find, repl);
    }

    /**
     * Replaces every occurrence of a literal string.
     */
    public static String strReplaceAll(String s, String find, String repl) {
        // Same literal replacement as strReplace; find is not read as a regular expression.
        return strReplace(s, find, repl);
    }
}
