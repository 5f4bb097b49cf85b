/*
 * Guesses a document's charset from its leading markup before the real charset is known. The bytes
 * are read as ISO-8859-1, which maps each byte to one character, so ASCII markup is readable
 * whatever the real encoding. findCharsetName walks the tags from the start, asks
 * getCharsetNameFromTag for a charset in each, and stops at the first one found or at the first
 * tag after which couldCharsetTagBeAfter expects no charset meta tag.
 */
package com.m7.wide.mldoc.html.internal;

import com.m7.wide.mldoc.CharsetFinder;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.parser.Scanner;
import com.m7.wide.mldoc.parser.ScannerTagInfo;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Finds the charset of HTML in the content type of a {@code <meta http-equiv="Content-Type">}
 * tag among the leading tags.
 */
public class HtmlCharsetFinder extends CharsetFinder {

    /**
     * @param docBytes the raw bytes
     * @param d the document they are read into
     */
    public HtmlCharsetFinder(byte[] docBytes, Document d) {
        super(docBytes, d);
    }

    /**
     * Looks at each tag in turn, whole ({@code <…>}, {@code <% … %>}, {@code <!-- … -->}), until
     * one gives a charset or no charset tag can follow.
     *
     * @return the charset, or null
     */
    public String findCharsetName() {
        String text = new String(getDocBytes(), StandardCharsets.ISO_8859_1);
        int pos = text.indexOf('<');
        while (pos >= 0) {
            int end;
            // Server scripts and comments are cut at their own closers, so a '>' inside them does
            // not end them early.
            if (text.startsWith("<%", pos)) {
                end = text.indexOf("%>", pos);
                end = end < 0 ? -1 : end + 2;
            }
            else if (text.startsWith("<!--", pos)) {
                end = text.indexOf("-->", pos);
                end = end < 0 ? -1 : end + 3;
            }
            else {
                end = Scanner.findTagEnd(text, pos);
            }
            // An unclosed tag ends the search with no charset.
            if (end < 0) {
                return null;
            }
            String tag = text.substring(pos, end);
            String charset = getCharsetNameFromTag(tag);
            if (charset != null) {
                return charset;
            }
            // Example: in <!DOCTYPE html><html><head><meta http-equiv="Content-Type"
            // content="text/html; charset=UTF-8"> the first three tags let the search go on and
            // the meta gives "UTF-8"; a <body> before the meta would end it with null.
            if (!couldCharsetTagBeAfter(tag)) {
                return null;
            }
            // Text between tags is passed over; only what starts with '<' is looked at.
            pos = text.indexOf('<', end);
        }
        return null;
    }

    /**
     * @return the charset of a {@code <meta http-equiv="Content-Type" content="…">} tag, else
     * null
     */
    protected String getCharsetNameFromTag(String tagStr) {
        ScannerTagInfo info = Scanner.scanTag(tagStr, getDocument());
        // Names and values are compared without case, so <META HTTP-EQUIV="content-type"> counts
        // as well.
        if (info == null || !"meta".equalsIgnoreCase(info.getName())) {
            return null;
        }
        Map attrs = info.getAttributes();
        for (Object key : attrs.keySet()) {
            if ("http-equiv".equalsIgnoreCase((String) key)
                && "content-type".equalsIgnoreCase((String) attrs.get(key))) {
                // The content attribute is looked for only once http-equiv has matched; a matching
                // meta without content gives null.
                for (Object name : attrs.keySet()) {
                    if ("content".equalsIgnoreCase((String) name)) {
                        return getCharsetFromMetaTag((String) attrs.get(name));
                    }
                }
            }
        }
        return null;
    }

    /**
     * @return true while a charset tag may still follow: in the prolog and the head
     */
    protected boolean couldCharsetTagBeAfter(String tagStr) {
        ScannerTagInfo info = Scanner.scanTag(tagStr, getDocument());
        if (info == null) {
            // Text that is no tag keeps the search going only for "<!" (comments, DOCTYPE) and
            // "<?"; anything else, such as a server script, ends it.
            return tagStr.startsWith("<!") || tagStr.startsWith("<?");
        }
        // End tags count by their name too, so </title> and </head> keep the search going.
        String name = info.getName().toLowerCase();
        return name.equals("html") || name.equals("head") || name.equals("meta") || name.equals("title")
            || name.equals("link") || name.equals("base") || name.equals("script") || name.equals("style");
    }

    /**
     * @return the charset of a content type ("text/html; charset=UTF-8" gives "UTF-8"), or null
     */
    public static String getCharsetFromMetaTag(String contentType) {
        // The match is made on a lower-cased copy, so "Charset=" works too; the value runs to the
        // next ';' and is trimmed, so "text/html; charset= UTF-8 ; x" gives "UTF-8".
        int i = contentType.toLowerCase().indexOf("charset=");
        if (i < 0) {
            return null;
        }
        String charset = contentType.substring(i + "charset=".length()).trim();
        int end = charset.indexOf(';');
        return (end < 0 ? charset : charset.substring(0, end)).trim();
    }
}
