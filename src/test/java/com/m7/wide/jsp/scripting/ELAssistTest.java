/*
 * Tests EL support in the JSP text editor: completion proposals, applying a proposal, hyperlink
 * navigation, value-reference resolution and syntax colouring. Each test creates a web app holding
 * the page, opens it in an editor, and asks at caret offsets computed from the page text. HEAD
 * binds the "u" library and declares a Date bean named "day", so the expressions after it have a
 * variable, its properties and functions to resolve.
 */
package com.m7.wide.jsp.scripting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.m7.wide.Marker;
import com.m7.wide.doceditor.marker.ValueRefMarker;
import com.m7.wide.eclipse.source.EclipseTextEditor;
import com.m7.wide.example.Editors;
import com.m7.wide.example.Workbench;
import com.m7.wide.jsp.JspDocument;
import com.m7.wide.jwebapp.JavaWebApp;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.test.EquinoxRunner;
import com.m7.wide.test.JspApps;
import com.m7.wide.test.Pages;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EquinoxRunner.class)
public class ELAssistTest {

    static final String HEAD = "<%@ taglib prefix=\"u\" uri=\"http://example.com/util\" %>"
        + "<jsp:useBean id=\"day\" class=\"java.util.Date\"/>";

    @Test
    public void completionProposesVariablesFunctionsAndFields() throws Exception {
        String page = HEAD + "${da} ${day.t} ${pageContext.r} ${u:";
        JspApps.create("complete", "p.jsp", page);
        EclipseTextEditor editor = Pages.edit("complete", "p.jsp");
        // The caret sits just after "da" (indexOf plus 4), so the only name starting with "da" is
        // the bean.
        assertEquals("[day]", Pages.shown(editor, page.indexOf("${da") + 4).toString());
        // Plus 7 puts the caret after "${day.t". Proposals show a property's name, two spaces,
        // then its type.
        List fields = Pages.shown(editor, page.indexOf("${day.t") + 7);
        assertTrue(fields.toString(), fields.contains("time  long") && fields.contains("timezoneOffset  int"));
        // At the very end, after "${u:", only the functions of the "u" library are offered, with
        // their prefix.
        assertEquals("[u:now, u:upper]", Pages.shown(editor, page.length()).toString());
        // Plus 2 puts the caret after ".r" inside "${pageContext.r}", so the request property
        // comes first.
        assertTrue(Pages.shown(editor, page.indexOf(".r}") + 2).toString().startsWith("[request  "));
        // Plus 2 puts the caret right after "${" with no prefix typed, so variables and functions
        // are all offered together.
        List all = Pages.shown(editor, page.indexOf("${da") + 2);
        assertTrue(all.toString(), all.contains("pageContext") && all.contains("u:upper(string)"));
        // a proposal applied replaces the range it names
        String applied = Workbench.syncExec(() -> {
            // The first proposal after "day.t" replaces the typed "t" with "time", giving
            // "${day.time}" while leaving the rest of the page untouched.
            Editors.complete(editor, page.indexOf("${day.t") + 7)[0].apply(Editors.viewer(editor).getDocument());
            return Editors.viewer(editor).getDocument().get();
        });
        assertTrue(applied, applied.contains("${day.time} ${pageContext"));
    }

    @Test
    public void completionOffersNothingWhereNoNameGoes() throws Exception {
        // The caret positions are inside a quoted string, after a number, and at the end after an
        // unfinished exponent. q.jsp ignores EL altogether.
        String page = HEAD + "${'da} ${12.5} ${1e+";
        JspApps.create("completeNone", "p.jsp", page, "q.jsp", "<%@ page isELIgnored=\"true\" %>${da");
        EclipseTextEditor editor = Pages.edit("completeNone", "p.jsp");
        assertTrue(Pages.shown(editor, page.indexOf("${'da") + 5).isEmpty());
        assertTrue(Pages.shown(editor, page.indexOf("${12") + 5).isEmpty());
        // an exponent at the very end of the text
        assertTrue(Pages.shown(editor, page.length()).isEmpty());
        // The q.jsp directive is 30 characters long and "${da" adds 4, so 34 is the end of that
        // page's text.
        assertTrue(Pages.shown(Pages.edit("completeNone", "q.jsp"), 34).isEmpty());
    }

    @Test
    public void navigationFindsTheVariableAndProperty() throws Exception {
        String page = HEAD + "${day.time} ${u:upper('x')}";
        JavaWebApp webApp = JspApps.create("navigate", "p.jsp", page);
        EclipseTextEditor editor = Pages.edit("navigate", "p.jsp");
        // the variable's link goes to its declaration, the useBean tag
        String useBean = "<jsp:useBean id=\"day\" class=\"java.util.Date\"/>";
        // The expected text reads: link start plus length, the file, then the selected start plus
        // length and the selected text. The link covers "day" from just after "${".
        assertEquals((page.indexOf("${day") + 2) + "+3: p.jsp selects " + HEAD.indexOf(useBean) + "+" + useBean.length()
                     + " \"" + useBean + "\"", Pages.follow(editor, page.indexOf("${day") + 3));
        // the property's link opens Date, at its getter
        String time = Pages.follow(editor, page.indexOf(".time") + 2);
        // The property link starts just after the dot and covers the 4 characters of "time".
        assertTrue(time, time.startsWith((page.indexOf(".time") + 1) + "+4: Date.class"));
        JspDocument doc = Pages.open(webApp, "p.jsp");
        // The value reference is made at the end of the page, where the bean is in scope. Its
        // marker's location carries the getter's method and class as attributes.
        Marker getter = new ValueRefMarker(DocumentUtil.createValueRef(doc, page.length(), "day.time"),
                                           Pages.at(doc, "${day")).getLocation();
        assertEquals("getTime", getter.getAttributeValue("java.method"));
        assertEquals("java.util.Date", getter.getAttributeValue("java.class"));
        // A name that no variable has gives no value reference at all.
        assertNull(DocumentUtil.createValueRef(doc, page.length(), "nosuch"));
    }

    @Test
    public void highlightingStylesTheTokens() throws Exception {
        String page = "${empty a.b or 'x' == 1} <%-- note --%>";
        JspApps.create("hilite", "p.jsp", page);
        EclipseTextEditor editor = Pages.edit("hilite", "p.jsp");
        // Every token gets its own entry, including the single spaces between tokens. "==" comes
        // out as two "=" tokens, and the JSP comment is one token.
        assertEquals("[$#800080, {#800080, empty#7f0055,  #800080, a#0000c0, .#404040, b#0000c0,  #800080, "
                     + "or#7f0055,  #800080, 'x'#2a00ff,  #800080, =#404040, =#404040,  #800080, 1#2a00ff, }#800080, "
                     + "<%-- note --%>#3f5fbf]",
                     Workbench.syncExec(() -> Editors.colours(editor, 0, page.length())).toString());
    }
}
