/*
 * Checks the JSP document model after parsing: imports, page flags, beans and variables, taglib
 * bindings including an implied prelude from a property group, and the messages page checks
 * produce. Each test builds a project holding one page, opens it with Pages, and asserts on
 * elements found by their text and on message strings.
 */
package com.m7.wide.jsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.m7.wide.jwebapp.JavaWebApp;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.TagLibBinding;
import com.m7.wide.mldoc.elemkit.ExpressionElem;
import com.m7.wide.test.EquinoxRunner;
import com.m7.wide.test.JspApps;
import com.m7.wide.test.Pages;
import com.m7.wide.webapp.Variable;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EquinoxRunner.class)
public class JspDocumentTest {

    @Test
    public void aPageParsesIntoItsModel() throws Exception {
        // The page uses both the standard directive and its XML form, a request-scoped bean, and a
        // tag with prefix "pre" that no directive in the page declares.
        String page = "<%@ page import=\"java.util.*, java.io.File\" %><jsp:directive.page isErrorPage=\"true\"/>\n"
            + "<jsp:useBean id=\"names\" class=\"java.util.ArrayList\" scope=\"request\"/>\n"
            + "<html><body><pre:out value=\"x\"/></body></html>\n";
        JavaWebApp webApp = JspApps.create("parse", "grouped/index.jsp", page);
        JspDocument doc = Pages.open(webApp, "grouped/index.jsp");
        // Imports from one directive are split on commas and kept in order.
        assertEquals(Arrays.asList("java.util.*", "java.io.File"), doc.getImportedTypeNames());
        // isErrorPage is set by the XML-form directive jsp:directive.page, not by the standard
        // one.
        assertTrue(doc.isErrorPage());
        // EL is on, as nothing in the page or its group turns it off.
        assertTrue(doc.isELEnabled());
        assertTrue(Pages.at(doc, "<%@ page") instanceof PageDirectiveElem);
        // The bean is looked up at the end of the document, with its type taken from the class
        // attribute.
        Variable names = DocumentUtil.findVariable(doc, doc.getLength(), "names");
        assertEquals("java.util.ArrayList", names.getType().getName());
        // the prelude of the property group is an implied include whose taglib is bound here
        assertTrue(doc.getRootElement().getChild(0) instanceof IncludeDirectiveElem);
        assertTrue(doc.getRootElement().getChild(0).isImplied());
        TagLibBinding pre = DocumentUtil.getTagLibBinding(doc, "pre");
        // The "pre" prefix resolves to the TLD the prelude declares.
        assertEquals(webApp.resolveUri("WEB-INF/util.tld"), pre.getTagLibrary().getUrl());
        assertNotNull(Pages.at(doc, "<pre:out").getTagDefinition());
        // the implicit JSP library is bound to "jsp"
        assertTrue(((TagLibBinding) doc.getTagLibBindings().get(0)).isImplicit());
        // A page whose prefixes, imports and bean all resolve yields no messages.
        assertTrue(Pages.messages(doc).isEmpty());
    }

    @Test
    public void pageChecksReportTheirErrors() throws Exception {
        // The lines repeat a prefix, a uri and a tagdir, give an encoding that disagrees with the
        // group, declare a bean with neither class nor type, set an attribute twice and name an
        // unknown one.
        String page = "<%@ taglib prefix=\"u\" uri=\"http://example.com/util\" %>\n"
            + "<%@ taglib prefix=\"u\" uri=\"/WEB-INF/util.tld\" %>\n"
            + "<%@ taglib prefix=\"v\" uri=\"http://example.com/util\" %>\n"
            + "<%@ taglib prefix=\"t\" tagdir=\"/WEB-INF/tags\" %>\n"
            + "<%@ taglib prefix=\"t2\" tagdir=\"/WEB-INF/tags\" %>\n"
            + "<%@ page pageEncoding=\"ISO-8859-1\" %>\n"
            + "<jsp:useBean id=\"b\"/>\n"
            + "<u:out value=\"1\"><jsp:attribute name=\"value\">2</jsp:attribute>"
            + "<jsp:attribute name=\"nosuch\">3</jsp:attribute></u:out>\n";
        // The page lies under grouped/, so the group's UTF-8 encoding is compared with the
        // directive's ISO-8859-1.
        JavaWebApp webApp = JspApps.create("checks", "grouped/checks.jsp", page);
        List messages = Pages.messages(Pages.open(webApp, "grouped/checks.jsp"));
        assertTrue(messages.toString(), messages.contains("The value \"u\" of \"prefix\" is already used."));
        assertTrue(messages.toString(), messages.contains("The value \"http://example.com/util\" of \"uri\" is already used."));
        assertTrue(messages.toString(), messages.contains("The value \"/WEB-INF/tags\" of \"tagdir\" is already used."));
        assertTrue(messages.contains("The page encoding \"ISO-8859-1\" does not match the page encoding \"UTF-8\" "
                                     + "of the JSP property group in web.xml."));
        assertTrue(messages.contains("The jsp:useBean tag needs a class or a type attribute."));
        // The value attribute set both inline and through jsp:attribute counts as a duplicate.
        assertTrue(messages.contains("The attribute \"value\" is already set on the tag \"out\"."));
        assertTrue(messages.contains("The tag \"out\" has no attribute \"nosuch\"."));
    }

    @Test
    public void scriptingHandlersMakeTheirElements() throws Exception {
        // The page holds three expressions, a scriptlet, a variable declared in a comment, a
        // property set in a comment, and a plain comment.
        String page = "<jsp:useBean id=\"day\" class=\"java.util.Date\"/>"
            + "<%= day.getTime() %><%= day.getNoSuch() %><%= day.getTime() + 1 %><% int i = 0; %>"
            + "<%-- nitrox:var name=\"account\" type=\"java.lang.StringBuffer\" --%>"
            + "<%-- nitrox:set-property property=\"validation.compile\" value=\"false\" --%>"
            + "<%-- a plain comment --%>";
        JavaWebApp webApp = JspApps.create("scripting", "s.jsp", page);
        JspDocument doc = Pages.open(webApp, "s.jsp");
        ExpressionElem time = (ExpressionElem) Pages.at(doc, "<%= day.getTime() %>");
        // An expression of the "<%= %>" form is marked as server script.
        assertTrue(time.isServerScript());
        // The expression, the scriptlet and the plain comment each carry their own type code.
        assertEquals(10, time.getType());
        assertEquals(9, Pages.at(doc, "<% int").getType());
        assertEquals(7, Pages.at(doc, "<%-- a plain").getType());
        // The comment declares a variable of the named type, found at the document's end.
        assertEquals("java.lang.StringBuffer",
                     DocumentUtil.findVariable(doc, doc.getLength(), "account").getType().getName());
        // The property comment sets compile validation to false, overriding the default of true
        // passed here.
        assertFalse(doc.getContentProperties().getBooleanProperty("validation.compile", true));
        // getter chains are value references, checked against the bean: only getNoSuch is reported
        assertEquals(Arrays.asList("The type of \"day\" has no property \"noSuch\"."), Pages.messages(doc));
    }
}
