/*
 * Checks which charset a JSP's charset finder reads from the raw page bytes before decoding. A JSP
 * property group encoding overrides the page. The page or tag directive comes next, with
 * pageEncoding before contentType, then a meta Content-Type. The search stops at body content, and
 * an unrecognised directive gives nothing.
 */
package com.m7.wide.jsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.m7.wide.jwebapp.JavaWebApp;
import com.m7.wide.test.EquinoxRunner;
import com.m7.wide.test.JspApps;
import com.m7.wide.test.Pages;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EquinoxRunner.class)
public class JspCharsetFinderTest {

    /** the charset the page's finder finds in its bytes, before they are decoded and parsed */
    private static String find(JavaWebApp webApp, String path) throws Exception {
        JspDocument doc = Pages.open(webApp, path);
        // The page text is turned back into bytes with ISO-8859-1. Every character here is ASCII,
        // so each one becomes one byte as the finder would read it from disk.
        return doc.getCharsetFinder(doc.getText().getBytes(StandardCharsets.ISO_8859_1)).findCharsetName();
    }

    @Test
    public void thePropertyGroupEncodingWins() throws Exception {
        JavaWebApp webApp = JspApps.create("charset1", "grouped/a.jsp", "<%@ page pageEncoding=\"ISO-8859-2\" %>");
        // The page asks for ISO-8859-2, but pages under grouped/ get UTF-8 from the property
        // group.
        assertEquals("UTF-8", find(webApp, "grouped/a.jsp"));
    }

    @Test
    public void pageDirectivesGiveTheCharset() throws Exception {
        JavaWebApp webApp = JspApps.create("charset2",
            "a.jsp", "<% int i; %><%@ page contentType=\"text/html; charset=Shift_JIS\" pageEncoding=\"ISO-8859-2\" %>",
            "b.jsp", "<%@ tag contentType=\"text/html;charset=Shift_JIS\" %>",
            "c.jsp", "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=KOI8-R\"></head>",
            // written without a space the directive is not seen, and body content ends the search
            "d.jsp", "<%@page pageEncoding=\"UTF-16\"%><body><meta http-equiv=\"Content-Type\" "
                     + "content=\"text/html; charset=KOI8-R\">",
            // a page directive without either attribute gives nothing itself; the search goes on
            "e.jsp", "<%@ page import=\"java.util.*\" %><meta http-equiv=\"Content-Type\" "
                     + "content=\"text/html; charset=KOI8-R\">");
        // With both attributes present, pageEncoding is chosen over the contentType charset, even
        // though a scriptlet comes first.
        assertEquals("ISO-8859-2", find(webApp, "a.jsp"));
        // A tag directive's contentType gives the charset, with no space needed after the
        // semicolon.
        assertEquals("Shift_JIS", find(webApp, "b.jsp"));
        // With no directive, the meta Content-Type is used.
        assertEquals("KOI8-R", find(webApp, "c.jsp"));
        // "<%@page" is not recognised, and the body tag stops the search before the meta, so no
        // charset is found.
        assertNull(find(webApp, "d.jsp"));
        // A page directive without either attribute does not stop the search, so the meta that
        // follows is still used.
        assertEquals("KOI8-R", find(webApp, "e.jsp"));
    }
}
