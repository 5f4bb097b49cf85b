/*
 * Walks a document's text once, left to right, turning it into events on a ParserEventHandler,
 * which builds the element tree. At each offset a script from one of the document's scripting
 * handlers is tried first, then markup if the character is '<'; otherwise the character joins the
 * current text run, which is handed on as a text event just before the next element. Comments and
 * attribute values are searched again for scripts, which become children of the comment, or of the
 * tag under that attribute. parse must run before any other method, since it sets the text and the
 * handlers they read.
 */
package com.m7.wide.mldoc.parser;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.assist.DocumentScriptingHandler;
import com.m7.wide.mldoc.assist.ScanInfo;

import java.util.Iterator;
import java.util.Map;

/**
 * Parses a document's text into elements: markup (tags, end tags, comments, CDATA,
 * declarations, processing instructions), text, and the scripts the document's scripting
 * handlers recognise in text, comments and attribute values. A {@link ParserEventHandler} builds
 * the tree.
 */
public class Parser {

    private Document mDocument;

    private ParserEventHandler mHandler;

    /**
     * Set by parse; every offset used elsewhere points into this string.
     */
    private String mText;

    /**
     * Fetched once per parse; their order decides which handler wins when several share a prefix.
     */
    private DocumentScriptingHandler[] mScriptHandlers;

    /**
     * @param doc the document whose text is parsed
     * @param handler the handler that builds the tree
     */
    public Parser(Document doc, ParserEventHandler handler) {
        mDocument = doc;
        mHandler = handler;
    }

    /**
     * @return true while a part of a document is parsed again rather than the whole; this
     * parser always parses whole documents
     */
    public boolean isParsingFragment() {
        return false;
    }

    /**
     * Parses the whole text; the handler's endDocument is called until it says it is done.
     */
    public void parse(String text) {
        mText = text;
        mScriptHandlers = mDocument.getScriptingHandlers();
        // The handler is attached before startDocument, which reads the document's root.
        mHandler.attach(this, mDocument);
        mHandler.startDocument();
        // textStart marks where the pending text run begins and moves only when an element is
        // consumed. For "ab<br>c": offsets 0 and 1 stay text, at 2 the tag hands on text(0, 2) and
        // jumps to 6, and 'c' is flushed by the final text(6, 1).
        int textStart = 0;
        int pos = 0;
        while (pos < text.length()) {
            // Scripts are tried before markup, so a script prefix starting with '<' is taken as a
            // script rather than a tag.
            int next = parseScript(pos, text.length(), mHandler.getOpenedElement(), null, textStart);
            if (next < 0 && text.charAt(pos) == '<') {
                next = parseMarkup(pos, textStart);
            }
            if (next < 0) {
                // No element starts here, so the character stays in the text run.
                pos++;
            }
            else {
                pos = next;
                textStart = next;
            }
        }
        // Flushes the text after the last element; a zero length adds nothing.
        mHandler.text(textStart, pos - textStart);
        while (!mHandler.endDocument()) {
            // a handler that adds implied elements at the end is asked again
        }
    }

    /**
     * Parses a script starting at pos, if a scripting handler takes it; text before it since
     * textStart (when not negative) is handed on first.
     *
     * @return the offset past the script, or -1 when there is none at pos
     */
    private int parseScript(int pos, int end, DocumentElement context, String attrName, int textStart) {
        // Handlers are tried in order; one whose prefix matches but whose script has no end before
        // end, or whose parse returns null, lets the next one try.
        for (int i = 0; i < mScriptHandlers.length; i++) {
            DocumentScriptingHandler sh = mScriptHandlers[i];
            if (!mText.startsWith(sh.getScriptPrefix(), pos)) {
                continue;
            }
            int scriptEnd = findScriptEnd(sh, pos, end);
            if (scriptEnd < 0) {
                continue;
            }
            DocumentElement elem = sh.parse(mText, pos, scriptEnd - pos, mDocument, context, attrName);
            if (elem != null) {
                // textStart is -1 inside comments and attribute values, where no text events are
                // wanted.
                if (textStart >= 0) {
                    mHandler.text(textStart, pos - textStart);
                }
                // The script goes into context rather than the innermost open tag, and under
                // attrName when it sits in an attribute value.
                mHandler.element(elem, context, attrName, pos, scriptEnd - pos);
                return scriptEnd;
            }
        }
        return -1;
    }

    /**
     * @return the offset past the script's suffix, not counting suffixes in its literals (in
     * quoted attribute values when the handler scans it as a tag), or -1
     */
    private int findScriptEnd(DocumentScriptingHandler sh, int pos, int end) {
        // The first pass uses the handler's own literal rules; if the handler scans the script
        // found as a tag, the end is found again with only quotes as literals and no escape, so a
        // suffix inside a quoted attribute value does not end it.
        int scriptEnd = findScriptEnd(sh, pos, end, sh.getLiteralDelimiters(), sh.getLiteralEscapeChar());
        ScanInfo info = scriptEnd < 0 ? null : sh.getScanInfo(mText.substring(pos, scriptEnd));
        return info != null && info.isScanAsTag() ? findScriptEnd(sh, pos, end, "\"'", (char) 0) : scriptEnd;
    }

    /**
     * Starts just past the prefix: an escape character skips itself and the next one, a delimiter
     * skips to the same delimiter, and the first suffix outside these ends the script. With prefix
     * "<%", suffix "%>" and '"' as delimiter, in <% s = "%>"; %> the quoted "%>" is passed over
     * and the result is just past the last "%>".
     */
    private int findScriptEnd(DocumentScriptingHandler sh, int pos, int end, String delimiters, char escape) {
        String suffix = sh.getScriptSuffix();
        int i = pos + sh.getScriptPrefix().length();
        while (i < end) {
            char c = mText.charAt(i);
            if (escape != 0 && c == escape) {
                i += 2;
            }
            else if (delimiters != null && delimiters.indexOf(c) >= 0) {
                i++;
                while (i < end && mText.charAt(i) != c) {
                    i += escape != 0 && mText.charAt(i) == escape ? 2 : 1;
                }
                // An unterminated literal runs to end, and the loop then gives -1.
                i++;
            }
            else if (mText.startsWith(suffix, i)) {
                // A suffix that would run past end, the bound of a comment or attribute value,
                // means no script.
                return i + suffix.length() <= end ? i + suffix.length() : -1;
            }
            else {
                i++;
            }
        }
        return -1;
    }

    /**
     * Parses the markup starting with '<' at pos.
     *
     * @return the offset past it, or -1 when it is no markup
     */
    private int parseMarkup(int pos, int textStart) {
        int end;
        int type;
        if (mText.startsWith("<!--", pos)) {
            // Searching from pos + 4 keeps the opening's own dashes from closing it, so "<!-->" is
            // not a whole comment.
            end = endAfter("-->", pos + 4);
            type = DocumentElement.COMMENT;
        }
        else if (mText.startsWith("<![CDATA[", pos)) {
            end = endAfter("]]>", pos + 9);
            type = DocumentElement.CDATA;
        }
        else if (mText.startsWith("<!", pos)) {
            // A declaration with an internal subset, as in <!DOCTYPE x [<!ENTITY e "v">]>, has its
            // first '[' before its first '>', so its end is looked for from the first ']' and the
            // '>' inside the subset is passed over.
            end = endAfter(">", mText.indexOf(']', pos) >= 0 && mText.indexOf('[', pos) >= 0
                           && mText.indexOf('[', pos) < mText.indexOf('>', pos) ? mText.indexOf(']', pos) : pos);
            type = DocumentElement.DECLARATION;
        }
        else if (mText.startsWith("<?", pos)) {
            end = endAfter("?>", pos + 2);
            type = DocumentElement.PROCESSING_INSTRUCTION;
        }
        else {
            return parseTag(pos, textStart);
        }
        // Text before the markup is handed on only once it is known to be markup; for a plain tag
        // parseTag does this.
        mHandler.text(textStart, pos - textStart);
        DocumentElement elem = mHandler.markup(type, pos, end - pos);
        if (type == DocumentElement.COMMENT) {
            // Scripts inside a comment become children of the comment element; textStart -1 keeps
            // the comment's other text out of the events.
            for (int i = pos + 4; i < end;) {
                int next = parseScript(i, end, elem, null, -1);
                i = next < 0 ? i + 1 : next;
            }
        }
        return end;
    }

    /**
     * An unclosed comment, CDATA section, declaration or processing instruction runs to the end of
     * the text.
     */
    private int endAfter(String close, int from) {
        int i = mText.indexOf(close, from);
        return i < 0 ? mText.length() : i + close.length();
    }

    /**
     * Parses a start or end tag at pos; the text of a raw-text tag (an HTML script) is taken to
     * its end tag.
     */
    private int parseTag(int pos, int textStart) {
        int end = Scanner.findTagEnd(mText, pos);
        // An unclosed tag, non-tag text or a directive returns -1, so its '<' stays in the text
        // run and scanning moves on one character.
        if (end < 0) {
            return -1;
        }
        ScannerTagInfo info = Scanner.scanTag(mText.substring(pos, end), mDocument);
        if (info == null || info.getTagType() == ScannerTagInfo.DIRECTIVE) {
            return -1;
        }
        mHandler.text(textStart, pos - textStart);
        if (info.getTagType() == ScannerTagInfo.END_TAG) {
            mHandler.endTag(info.getPrefix(), info.getName(), pos, end - pos);
            return end;
        }
        DocumentElement elem = mHandler.startTag(info.getPrefix(), info.getName(), info.getAttributes(),
                                                 pos, end - pos, info.isSelfEnded(), info);
        // For a raw-text element the content up to "</" plus its qualified name, matched without
        // case, becomes one text event, and the end tag itself is parsed at close on the next
        // turn; with no end tag the text runs to the end.
        if (!info.isSelfEnded() && mHandler.isRawTextElement((TagElem) elem)) {
            int close = indexOfIgnoreCase("</" + ((TagElem) elem).getQualifiedName(), end);
            mHandler.text(end, close - end);
            return close;
        }
        return end;
    }

    private int indexOfIgnoreCase(String s, int from) {
        int i = mText.toLowerCase().indexOf(s.toLowerCase(), from);
        return i < 0 ? mText.length() : i;
    }

    /**
     * Parses the scripts in the attribute values of a tag just made; the values that hold one
     * are marked dynamic.
     */
    void parseAttributeScripts(TagElem elem, ScannerTagInfo info) {
        // Value offsets are relative to the tag's text, so the tag's model offset is added: for a
        // tag at 100, <a href="${x}"> has its value at 9, giving the range 109 to 113.
        Map pos = info.getPosAttributes();
        for (Iterator iter = pos.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            StringPos value = (StringPos) entry.getValue();
            // An attribute written without '=' has no value and is not reported.
            if (value == null) {
                continue;
            }
            String name = ((StringPos) entry.getKey()).getString();
            int start = elem.getModelOffset() + value.getStart();
            int end = start + value.getString().length();
            boolean dynamic = false;
            for (int i = start; i < end;) {
                // Each script found in the value becomes a child of the tag under this attribute
                // name; any one of them makes the value dynamic.
                int next = parseScript(i, end, elem, name, -1);
                dynamic |= next >= 0;
                i = next < 0 ? i + 1 : next;
            }
            mHandler.attributeParsed(elem, name, dynamic);
        }
    }
}
