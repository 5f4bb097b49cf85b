/*
 * Reads the text of one tag without any document tree: scanTag breaks it into kind, name and
 * attributes with offsets into the tag text, and findTagEnd finds where a tag ends in larger text.
 * Both rely on valueEnd and skipScript, so a '>' or a quote inside a quoted value, a <% … %> or a
 * ${…} never ends a tag or a value early. Nothing is kept between calls.
 */
package com.m7.wide.mldoc.parser;

import com.m7.wide.mldoc.Document;

/**
 * Scans the text of single tags.
 */
public class Scanner {

    /**
     * Scans one tag: {@code <name a="v" …>}, {@code </name>} or {@code <%@ name a="v" … %>}.
     * Values may hold scripts ({@code <%= %>}, {@code ${}}) whose quotes do not end them.
     *
     * @return what the tag holds, or null when the text is no tag
     */
    public static ScannerTagInfo scanTag(String tagText, Document context) {
        int type;
        int pos;
        // Spaces after "<%@" are skipped, so "<%@ page" gives the name "page".
        if (tagText.startsWith("<%@")) {
            type = ScannerTagInfo.DIRECTIVE;
            pos = skipSpace(tagText, 3);
        }
        else if (tagText.startsWith("</")) {
            type = ScannerTagInfo.END_TAG;
            pos = 2;
        }
        else if (tagText.length() > 1 && tagText.charAt(0) == '<' && isNameStart(tagText.charAt(1))) {
            type = ScannerTagInfo.START_TAG;
            pos = 1;
        }
        else {
            return null;
        }
        int nameEnd = pos;
        while (nameEnd < tagText.length() && isNamePart(tagText.charAt(nameEnd))) {
            nameEnd++;
        }
        // An empty name, as in "</ >", means no tag.
        if (nameEnd == pos) {
            return null;
        }
        ScannerTagInfo info = new ScannerTagInfo(type, tagText.substring(pos, nameEnd));
        pos = nameEnd;
        while (true) {
            pos = skipSpace(tagText, pos);
            // The attribute loop ends at the end of the text, at '>', or at "%>" for a directive.
            if (pos >= tagText.length() || tagText.startsWith("%>", pos) || tagText.charAt(pos) == '>') {
                break;
            }
            if (tagText.startsWith("/>", pos)) {
                info.setSelfEnded(true);
                break;
            }
            int nameStart = pos;
            // A script in attribute position, as in <a <%= x %>>, is read whole and becomes an
            // attribute name.
            if (tagText.startsWith("<%", pos)) {
                pos = skipScript(tagText, pos);
            }
            else {
                while (pos < tagText.length() && !Character.isWhitespace(tagText.charAt(pos))
                       && "=>".indexOf(tagText.charAt(pos)) < 0 && !tagText.startsWith("/>", pos)
                       && !tagText.startsWith("%>", pos)) {
                    pos++;
                }
            }
            // A character that starts no name, such as a stray '=', is stepped over.
            if (pos == nameStart) {
                pos++;
                continue;
            }
            StringPos name = new StringPos(tagText.substring(nameStart, pos), nameStart);
            StringPos value = null;
            int eq = skipSpace(tagText, pos);
            // Without '=' the attribute gets a null value.
            if (eq < tagText.length() && tagText.charAt(eq) == '=') {
                int valueStart = skipSpace(tagText, eq + 1);
                pos = valueEnd(tagText, valueStart);
                // a quoted value is kept without its quotes, at the offset of its first character
                boolean quoted = pos - valueStart >= 2 && "\"'".indexOf(tagText.charAt(valueStart)) >= 0
                                 && tagText.charAt(pos - 1) == tagText.charAt(valueStart);
                // For <a href="x"> the name is "href" at 3 and the value "x" at 9; an unclosed
                // quote at the end of the text keeps its quote in the value.
                value = quoted ? new StringPos(tagText.substring(valueStart + 1, pos - 1), valueStart + 1)
                               : new StringPos(tagText.substring(valueStart, pos), valueStart);
            }
            info.addAttribute(name, value);
        }
        return info;
    }

    /**
     * @return the offset just past the tag that starts at start ({@code >} outside quotes and
     * scripts), or -1 when the text ends first
     */
    public static int findTagEnd(String text, int start) {
        // Starts after the opening '<' so the tag's own '<' is not taken for the start of a
        // script. In <a title="x>y"> the quoted '>' is passed over and the result is just past the
        // last '>'.
        int pos = start + 1;
        while (pos < text.length()) {
            char c = text.charAt(pos);
            if (c == '"' || c == '\'') {
                pos = valueEnd(text, pos);
            }
            else if (text.startsWith("<%", pos) || text.startsWith("${", pos)) {
                pos = skipScript(text, pos);
            }
            else if (c == '>') {
                return pos + 1;
            }
            else {
                pos++;
            }
        }
        // An unclosed tag gives -1.
        return -1;
    }

    /**
     * @return the end of the attribute value that starts at start: past its closing quote, or
     * at the next space or tag end for an unquoted value
     */
    private static int valueEnd(String text, int start) {
        // A value missing at the end of the text has zero length.
        if (start >= text.length()) {
            return start;
        }
        char quote = text.charAt(start);
        // Unquoted: runs up to a space, '>', "/>" or "%>", with any script inside read whole.
        if (quote != '"' && quote != '\'') {
            int pos = start;
            while (pos < text.length() && !Character.isWhitespace(text.charAt(pos))
                   && text.charAt(pos) != '>' && !text.startsWith("/>", pos) && !text.startsWith("%>", pos)) {
                pos = text.startsWith("<%", pos) || text.startsWith("${", pos) ? skipScript(text, pos) : pos + 1;
            }
            return pos;
        }
        int pos = start + 1;
        while (pos < text.length() && text.charAt(pos) != quote) {
            if (text.startsWith("<%", pos) || text.startsWith("${", pos)) {
                pos = skipScript(text, pos);
            }
            else {
                // A backslash skips the next character, so \" does not close a double-quoted
                // value.
                pos += text.charAt(pos) == '\\' ? 2 : 1;
            }
        }
        // Just past the closing quote, but never past the text when the quote is missing.
        return Math.min(pos + 1, text.length());
    }

    /**
     * @return the offset past the script that starts at start: {@code <% … %>} or {@code ${…}}
     * (whose string literals may hold '}')
     */
    private static int skipScript(String text, int start) {
        if (text.startsWith("<%", start)) {
            int end = text.indexOf("%>", start + 2);
            // An unclosed <% script runs to the end of the text.
            return end < 0 ? text.length() : end + 2;
        }
        int pos = start + 2;
        // Quoted strings inside ${…} are skipped with their escapes, so ${a == '}'} ends at its
        // last brace.
        while (pos < text.length() && text.charAt(pos) != '}') {
            char c = text.charAt(pos);
            if (c == '"' || c == '\'') {
                pos++;
                while (pos < text.length() && text.charAt(pos) != c) {
                    pos += text.charAt(pos) == '\\' ? 2 : 1;
                }
            }
            pos++;
        }
        return Math.min(pos + 1, text.length());
    }

    private static int skipSpace(String text, int pos) {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
        return pos;
    }

    /**
     * @return true for a character that may start a tag name
     */
    public static boolean isNameStart(char c) {
        return Character.isLetter(c) || c == '_' || c == ':';
    }

    /**
     * Digits, '-' and '.' may follow but not start a name, so "<1" is no tag.
     */
    private static boolean isNamePart(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == ':' || c == '-' || c == '.';
    }
}
