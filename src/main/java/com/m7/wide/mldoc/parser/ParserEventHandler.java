/*
 * Keeps a stack of open elements, with the document root at its bottom, and files every element
 * the Parser reports under the top of that stack; scripts are the exception and go to the context
 * the Parser names. A start tag is pushed unless it is self-ended or an empty element, and an end
 * tag pops back to its matching start tag. Subclasses decide which tags are empty, raw text or
 * same-named; attach must be called before startDocument.
 */
package com.m7.wide.mldoc.parser;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ParserAccess;
import com.m7.wide.mldoc.TagElem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Builds a document's element tree from the parser's events: each element goes into the
 * innermost open tag; an end tag closes its start tag and every tag opened after it.
 */
public class ParserEventHandler {

    private Parser mParser;

    private Document mDocument;

    /** the open elements, the root first */
    private List mOpen = new ArrayList();

    void attach(Parser parser, Document doc) {
        mParser = parser;
        mDocument = doc;
    }

    /**
     * Called before the first event.
     */
    public void startDocument() {
        // Starts from the root alone, whatever an earlier parse left on the stack.
        mOpen.clear();
        mOpen.add(mDocument.getRootElement());
    }

    /**
     * Called at the end of the text.
     *
     * @return false when the handler added content that must be parsed before it is asked
     * again
     */
    public boolean endDocument() {
        return true;
    }

    /**
     * @return the document
     */
    protected Document getDocument() {
        return mDocument;
    }

    /**
     * @return the running parser
     */
    protected Parser getParser() {
        return mParser;
    }

    /**
     * @return the innermost open element
     */
    protected DocumentElement getOpenedElement() {
        // Never empty during a parse, because endTag never removes index 0, the root.
        return (DocumentElement) mOpen.get(mOpen.size() - 1);
    }

    /**
     * Makes a tag element, gives it its attributes and place (length 0 for an element without
     * text of its own), puts it into the innermost open element and calls its parsed().
     *
     * @return the element
     */
    protected DocumentElement handleTag(String prefix, String localName, Map<String, String> attrs,
                                        int modelOffset, int modelLength, boolean selfEnded) {
        // No scanner info is passed, so scripts in these attribute values are not parsed.
        return startTag(prefix, localName, attrs, modelOffset, modelLength, selfEnded, null);
    }

    DocumentElement startTag(String prefix, String localName, Map attrs, int offset, int length,
                             boolean selfEnded, ScannerTagInfo info) {
        TagElem elem = mDocument.newTagElem(prefix, localName);
        // Attributes go in as not dynamic at first; attributeParsed later marks the ones holding
        // scripts.
        for (Iterator iter = attrs.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            ParserAccess.putAttribute(elem, (String) entry.getKey(), (String) entry.getValue(), false);
        }
        elem.setSelfEnded(selfEnded);
        // The tag must be placed before parseAttributeScripts, which adds the tag's model offset
        // to its value offsets.
        ParserAccess.place(elem, offset, length, mDocument.getText(offset, length));
        ParserAccess.adopt(getOpenedElement(), elem, null);
        if (info != null) {
            mParser.parseAttributeScripts(elem, info);
        }
        elem.parsed();
        // A self-ended or empty element is never open, so what follows goes to its parent.
        if (!selfEnded && !isEmptyElement(elem)) {
            mOpen.add(elem);
        }
        return elem;
    }

    /**
     * Puts the same string back with the dynamic flag set; values without scripts are left as they
     * were.
     */
    void attributeParsed(TagElem elem, String name, boolean dynamic) {
        if (dynamic) {
            ParserAccess.putAttribute(elem, name, (String) elem.getAttributeValue(name).getString(), true);
        }
    }

    void endTag(String prefix, String localName, int offset, int length) {
        // Searches from the innermost open tag outward, stopping before the root. With [root, div,
        // p] open, </div> matches at index 1, records the end tag on div and pops both p and div,
        // leaving p without an end tag of its own.
        for (int i = mOpen.size() - 1; i > 0; i--) {
            TagElem open = (TagElem) mOpen.get(i);
            if (isSameName(open, prefix, localName)) {
                ParserAccess.endTag(open, offset, length, mDocument.getText(offset, length));
                while (mOpen.size() > i) {
                    mOpen.remove(mOpen.size() - 1);
                }
                return;
            }
        }
        // An end tag matching no open tag becomes a separate END_TAG element in the innermost open
        // element and closes nothing.
        DocumentElement orphan = new DocumentElement(mDocument, DocumentElement.END_TAG);
        ParserAccess.name(orphan, prefix, localName);
        ParserAccess.place(orphan, offset, length, mDocument.getText(offset, length));
        ParserAccess.adopt(getOpenedElement(), orphan, null);
    }

    /**
     * The element is never pushed, so text after a script goes to the open tag, not into the
     * script.
     */
    void element(DocumentElement elem, DocumentElement context, String attrName, int offset, int length) {
        ParserAccess.place(elem, offset, length, mDocument.getText(offset, length));
        ParserAccess.adopt(context, elem, attrName);
        elem.parsed();
    }

    /**
     * Returned so the Parser can file a comment's scripts under it.
     */
    DocumentElement markup(int type, int offset, int length) {
        DocumentElement elem = new DocumentElement(mDocument, type);
        ParserAccess.place(elem, offset, length, mDocument.getText(offset, length));
        ParserAccess.adopt(getOpenedElement(), elem, null);
        return elem;
    }

    void text(int offset, int length) {
        // The Parser reports zero-length runs between adjacent elements; these make no element.
        if (length > 0) {
            markup(DocumentElement.TEXT, offset, length);
        }
    }

    /**
     * @return true for a tag that never has content or end tag; none here
     */
    protected boolean isEmptyElement(TagElem elem) {
        return false;
    }

    /**
     * @return true for a tag whose content is raw text up to its end tag; none here
     */
    protected boolean isRawTextElement(TagElem elem) {
        return false;
    }

    /**
     * @return true when an open tag has the name of an end tag
     */
    protected boolean isSameName(TagElem open, String prefix, String localName) {
        // Exact, case-sensitive match of name and prefix, where a missing prefix matches only a
        // missing prefix.
        return localName.equals(open.getTagName())
            && (prefix == null ? open.getTagPrefix() == null : prefix.equals(open.getTagPrefix()));
    }
}
