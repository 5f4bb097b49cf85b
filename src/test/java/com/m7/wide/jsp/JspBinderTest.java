/*
 * Checks how the JSP document binder turns a value reference into page text. It writes a jsp tag
 * when nothing is replaced and EL when the page allows it, and falls back to a JSP expression when
 * EL is ignored or the value comes from a scripting variable. Resource binding is refused. The
 * same useBean page is opened twice, once with isELIgnored, so only that setting differs.
 */
package com.m7.wide.jsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.m7.wide.jwebapp.JavaWebApp;
import com.m7.wide.mldoc.DocumentBinder;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.test.EquinoxRunner;
import com.m7.wide.test.JspApps;
import com.m7.wide.test.Pages;
import com.m7.wide.webapp.ScriptingVariable;
import com.m7.wide.webapp.ValueReference;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EquinoxRunner.class)
public class JspBinderTest {

    @Test
    public void valueReferencesBindAsTagsElOrJspExpressions() throws Exception {
        String page = "<jsp:useBean id=\"day\" class=\"java.util.Date\"/><p>x</p>";
        // old.jsp differs only by the directive that turns EL off.
        JavaWebApp webApp = JspApps.create("bind", "p.jsp", page, "old.jsp",
                                           "<%@ page isELIgnored=\"true\" %>" + page);
        JspDocument doc = Pages.open(webApp, "p.jsp");
        DocumentBinder binder = webApp.getPlugin(JspPlugin.PLUGIN_TYPE).getDocBinder("text/jsp");
        // The reference is made at the end of the document, after the useBean tag, so the bean day
        // is in scope there.
        ValueReference time = DocumentUtil.createValueRef(doc, doc.getLength(), "day.time");
        // nothing replaced: a tag that writes the value out
        DocumentElement tag = binder.createValRefElem(time, doc, null);
        // With no element to replace, a jsp get-property tag is made that writes the value.
        assertTrue(tag instanceof GetPropertyElem);
        assertEquals("jsp", tag.getTagPrefix());
        // replacing an element: EL first
        DocumentElement text = Pages.at(doc, "x");
        assertTrue(binder.canBindToValRef(text, time));
        // The text "x" may be replaced, and with EL on the property is written as "${day.time}".
        assertEquals("${day.time}", binder.createValRefElem(time, doc, text).getText());
        // no EL in the page, and a text is no tag: a JSP expression
        JspDocument old = Pages.open(webApp, "old.jsp");
        // With EL off, the property is written as a getter call, "time" becoming "getTime()".
        assertEquals("<%= day.getTime() %>", binder.createValRefElem(time, old, Pages.at(old, "x")).getText());
        // a scripting variable: a JSP expression, never a tag
        ValueReference script = new ValueReference(new ScriptingVariable("d", time.getVariable().getType(), 0), "time");
        assertEquals("<%= d.getTime() %>", binder.createValRefElem(script, doc, null).getText());
        assertFalse(binder.canBindToRsrc(text));
        // Text cannot be bound to a resource bundle key, and asking for such an element gives
        // null.
        assertNull(binder.createResourceElem("b", "k", doc, text));
    }
}
