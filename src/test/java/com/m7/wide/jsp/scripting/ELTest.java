/*
 * Tests how EL in JSP pages is parsed and checked. The first test parses expressions in attribute
 * values and in template text and resolves a bean property through a value reference. The second
 * puts one faulty expression after another and expects exactly one message for each fault, with
 * the syntax error placed precisely. The third shows that a page that ignores EL yields no EL
 * elements and no messages.
 */
package com.m7.wide.jsp.scripting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.m7.wide.jsp.JspDocument;
import com.m7.wide.jwebapp.JavaWebApp;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.ElementMessage;
import com.m7.wide.test.EquinoxRunner;
import com.m7.wide.test.JspApps;
import com.m7.wide.test.Pages;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EquinoxRunner.class)
public class ELTest {

    static final String HEAD = "<%@ taglib prefix=\"u\" uri=\"http://example.com/util\" %>"
        + "<%@ taglib prefix=\"j\" uri=\"http://example.com/jarred\" %>"
        + "<jsp:useBean id=\"day\" class=\"java.util.Date\"/>";

    @Test
    public void elExpressionsParseIntoValueReferences() throws Exception {
        // Covers EL in a tag's attribute, a function call with a property argument, and operators
        // with both kinds of string quotes.
        String page = HEAD + "<u:out value=\"${day.time}\"/> ${u:upper(day.time)} ${param.id + 1 > 2 ? 'a' : \"b\"}";
        JavaWebApp webApp = JspApps.create("el", "p.jsp", page);
        JspDocument doc = Pages.open(webApp, "p.jsp");
        // EL inside an attribute value becomes its own element, which knows the name of the
        // attribute it sits in.
        ELExpressionElem attr = (ELExpressionElem) Pages.at(doc, "${day.time}");
        assertEquals("value", attr.getAttrName());
        assertTrue(Pages.at(doc, "${u:upper") instanceof ELExpressionElem);
        assertTrue(Pages.messages(doc).isEmpty());
        // The value reference is made at the end of the document, where "day" is in scope, and
        // resolves "day.time" to the field "time".
        assertEquals("time", DocumentUtil.createValueRef(doc, doc.getLength(), "day.time").getFieldName());
    }

    @Test
    public void elChecksReportTheirErrors() throws Exception {
        // Ten expressions are checked; ${param.anything} gives no message. "j" is bound to a
        // library, but that library has no functions, so it reports like the unbound "x".
        String page = HEAD + "${} ${day.} ${day.nosuch} ${u:nosuch(1)} ${u:upper(1, 2)} ${u:now(1)} "
            + "${x:f(1)} ${j:f(1)} ${f(1)} ${param.anything}";
        JavaWebApp webApp = JspApps.create("elErrors", "p.jsp", page);
        JspDocument doc = Pages.open(webApp, "p.jsp");
        List errors = doc.doValidate();
        List messages = Pages.messages(doc);
        String all = messages.toString();
        assertTrue(all, messages.contains("The EL expression is empty."));
        assertTrue(all, messages.contains("The type of \"day\" has no property \"nosuch\"."));
        assertTrue(all, messages.contains("The tag library of the prefix \"u\" has no function \"nosuch\"."));
        assertTrue(all, messages.contains("The function \"upper\" takes 1 argument(s)."));
        assertTrue(all, messages.contains("The function \"now\" takes no arguments."));
        assertTrue(all, messages.contains("The prefix \"x\" is not bound to a tag library with functions."));
        assertTrue(all, messages.contains("The prefix \"j\" is not bound to a tag library with functions."));
        // The unprefixed call may render its prefix as empty or as "null", and either is accepted.
        assertTrue(all, messages.contains("The prefix \"\" is not bound to a tag library with functions.")
                        || all.contains("The prefix \"null\""));
        // Eight messages are matched by text above; the ninth is the syntax error from "${day.}".
        assertEquals(all, 9, messages.size());
        // the syntax error is placed just past the last good token: after "day."
        ElementMessage syntax = (ElementMessage) errors.get(messages.indexOf(messages.get(1)));
        // "${day." is 6 characters long, so the offset is just after the dot, where a property
        // name was expected.
        assertEquals(page.indexOf("${day.}") + 6, syntax.getOffset());
    }

    @Test
    public void elIgnoredPagesHaveNoExpressions() throws Exception {
        JavaWebApp webApp = JspApps.create("elIgnored", "p.jsp", "<%@ page isELIgnored=\"true\" %>${}");
        JspDocument doc = Pages.open(webApp, "p.jsp");
        // With isELIgnored set, "${}" is not parsed as an EL expression, so no empty-expression
        // message is reported either.
        assertEquals(2, Pages.at(doc, "${}").getType());
        assertTrue(Pages.messages(doc).isEmpty());
    }
}
