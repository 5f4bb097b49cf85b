/*
 * Specialises the base Document for HTML: it supplies the HTML tree builder, a charset finder that
 * reads meta tags, ISO-8859-1 as the fallback charset, and ExternalLanguageElem for unprefixed
 * script and style tags. That last choice is what makes those tags raw text, since
 * HtmlParserEventHandler treats every ExternalLanguageElem so.
 */
package com.m7.wide.mldoc.html;

import com.m7.wide.mldoc.CharsetFinder;
import com.m7.wide.mldoc.DocumentException;
import com.m7.wide.mldoc.DocumentMetaData;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.elemkit.ExternalLanguageElem;
import com.m7.wide.mldoc.html.internal.HtmlCharsetFinder;
import com.m7.wide.mldoc.parser.ParserEventHandler;
import com.m7.wide.webapp.WebApp;

/**
 * An HTML-like document: tags without prefix are HTML, whose script and style elements hold raw
 * text; the charset comes from a meta tag.
 */
public class HtmlDocument extends com.m7.wide.mldoc.Document {

    /**
     * @param md the document type
     * @param w the web app the document belongs to
     */
    public HtmlDocument(DocumentMetaData md, WebApp w) throws DocumentException {
        super(md, w);
    }

    protected ParserEventHandler createParserEventHandler() {
        return new HtmlParserEventHandler();
    }

    /**
     * A new finder for each call, bound to these bytes and this document.
     */
    protected CharsetFinder getCharsetFinder(byte[] docBytes) {
        return new HtmlCharsetFinder(docBytes, this);
    }

    /**
     * @return ISO-8859-1, the charset of HTML that declares none
     */
    protected String getDefaultCharsetName() {
        return "ISO-8859-1";
    }

    /**
     * @return an ExternalLanguageElem for the script and style elements of HTML
     */
    protected TagElem createDefaultTagElem(String prefix, String tagName) {
        // Case is ignored, so <SCRIPT> matches too; a prefixed tag such as x:script goes to the
        // superclass.
        if (prefix == null && ("script".equalsIgnoreCase(tagName) || "style".equalsIgnoreCase(tagName))) {
            return new ExternalLanguageElem(this);
        }
        return super.createDefaultTagElem(prefix, tagName);
    }
}
