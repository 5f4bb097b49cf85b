package com.m7.wide.jsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.m7.wide.jwebapp.JavaWebApp;
import com.m7.wide.mldoc.DocumentMetaData;
import com.m7.wide.mldoc.html.HtmlDocument;
import com.m7.wide.test.EquinoxRunner;
import com.m7.wide.test.TestProjects;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EquinoxRunner.class)
public class JspCharsetFinderTest {

    static final String WEB_XML =
        "<web-app version=\"2.4\"><jsp-config><jsp-property-group>"
        + "<url-pattern>/utf/*</url-pattern><page-encoding>UTF-8</page-encoding>"
        + "</jsp-property-group></jsp-config></web-app>";

    private static String find(JavaWebApp webApp, String path, String page) throws Exception {
        final URL url = webApp.resolveUri(path);
        HtmlDocument doc = new HtmlDocument(DocumentMetaData.getMetaDataByType("text/xml/webapp-config", null),
                                            webApp) {
            public URL getDocumentUrl() {
                return url;
            }
        };
        return new JspCharsetFinder(page.getBytes(StandardCharsets.ISO_8859_1), doc).findCharsetName();
    }

    @Test
    public void propertyGroupEncodingWinsOverThePage() throws Exception {
        JavaWebApp webApp = TestProjects.create("charset1", "WEB-INF/web.xml", WEB_XML);
        assertEquals("UTF-8", find(webApp, "utf/a.jsp", "<%@ page pageEncoding=\"ISO-8859-1\" %>"));
    }

    @Test
    public void pageDirectivesGiveTheCharset() throws Exception {
        JavaWebApp webApp = TestProjects.create("charset2", "WEB-INF/web.xml", WEB_XML);
        assertEquals("ISO-8859-2", find(webApp, "a.jsp",
            "<% int i; %><%@ page contentType=\"text/html; charset=Shift_JIS\" pageEncoding=\"ISO-8859-2\" %>"));
        assertEquals("Shift_JIS", find(webApp, "a.jsp", "<%@ tag contentType=\"text/html;charset=Shift_JIS\" %>"));
        assertEquals("KOI8-R", find(webApp, "a.jsp",
            "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=KOI8-R\"></head>"));
        // a directive written without a space is not seen, and body content ends the search
        assertNull(find(webApp, "a.jsp", "<%@page pageEncoding=\"UTF-16\"%><body><meta http-equiv=\"Content-Type\" "
                                         + "content=\"text/html; charset=KOI8-R\">"));
        // a page directive without either attribute gives nothing itself; the search goes on
        assertEquals("KOI8-R", find(webApp, "a.jsp", "<%@ page import=\"java.util.*\" %><meta http-equiv="
                                    + "\"Content-Type\" content=\"text/html; charset=KOI8-R\">"));
    }
}
