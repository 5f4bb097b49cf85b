package com.m7.wide.jsp.scripting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.m7.wide.Marker;
import com.m7.wide.doceditor.marker.ValueRefMarker;
import com.m7.wide.jsp.JspDocument;
import com.m7.wide.jwebapp.JavaWebApp;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.assist.ContentAssistantProposal;
import com.m7.wide.mldoc.assist.DocContentAssistant;
import com.m7.wide.mldoc.assist.NavigationAssistant;
import com.m7.wide.test.EquinoxRunner;
import com.m7.wide.test.JspApps;
import com.m7.wide.test.Pages;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EquinoxRunner.class)
public class ELAssistTest {

    static final String HEAD = "<%@ taglib prefix=\"u\" uri=\"http://example.com/util\" %>"
        + "<jsp:useBean id=\"day\" class=\"java.util.Date\"/>";

    private static List proposals(JspDocument doc, int offset) {
        List shown = new ArrayList();
        ContentAssistantProposal[] ps = DocContentAssistant.getProposals(doc, offset);
        for (int i = 0; i < ps.length; i++) {
            shown.add(ps[i].getDisplayString());
        }
        return shown;
    }

    @Test
    public void completionProposesVariablesFunctionsAndFields() throws Exception {
        String page = HEAD + "${da} ${day.t} ${pageContext.r} ${u:";
        JavaWebApp webApp = JspApps.create("complete", "p.jsp", page);
        JspDocument doc = Pages.open(webApp, "p.jsp");
        assertEquals("[day]", proposals(doc, page.indexOf("${da") + 4).toString());
        List fields = proposals(doc, page.indexOf("${day.t") + 7);
        assertTrue(fields.toString(), fields.contains("time  long") && fields.contains("timezoneOffset  int"));
        ContentAssistantProposal time = DocContentAssistant.getProposals(doc, page.indexOf("${day.t") + 7)[0];
        assertEquals(page.indexOf("${day.t") + 6, time.getReplaceOffset());
        assertEquals("[u:now, u:upper]", proposals(doc, page.length()).toString());
        assertTrue(proposals(doc, page.indexOf(".r}") + 2).toString().startsWith("[request  "));
        List all = proposals(doc, page.indexOf("${da") + 2);
        assertTrue(all.toString(), all.contains("pageContext") && all.contains("u:upper(string)"));
    }

    @Test
    public void completionOffersNothingWhereNoNameGoes() throws Exception {
        String page = HEAD + "${'da} ${12.5} ${1e+";
        JavaWebApp webApp = JspApps.create("completeNone", "p.jsp", page, "q.jsp",
                                           "<%@ page isELIgnored=\"true\" %>${da");
        JspDocument doc = Pages.open(webApp, "p.jsp");
        assertTrue(proposals(doc, page.indexOf("${'da") + 5).isEmpty());
        assertTrue(proposals(doc, page.indexOf("${12") + 5).isEmpty());
        // an exponent at the very end of the text
        assertTrue(proposals(doc, page.length()).isEmpty());
        assertTrue(proposals(Pages.open(webApp, "q.jsp"), 34).isEmpty());
    }

    @Test
    public void navigationFindsTheVariableAndProperty() throws Exception {
        String page = HEAD + "${day.time} ${u:upper('x')}";
        JavaWebApp webApp = JspApps.create("navigate", "p.jsp", page);
        JspDocument doc = Pages.open(webApp, "p.jsp");
        NavigationAssistant day = DocContentAssistant.getNavigationAssistant(doc, page.indexOf("${day") + 3);
        Range range = day.getNavigationRange();
        assertEquals(page.indexOf("${day") + 2, range.mOffset);
        assertEquals(3, range.mLength);
        NavigationAssistant time = DocContentAssistant.getNavigationAssistant(doc, page.indexOf(".time") + 2);
        assertEquals(page.indexOf(".time") + 1, time.getNavigationRange().mOffset);
        // the variable's declaration is the useBean tag; its property is its getter
        Marker decl = new ValueRefMarker(DocumentUtil.createValueRef(doc, page.length(), "day"),
                                         Pages.at(doc, "${day")).getLocation();
        assertEquals(String.valueOf(HEAD.indexOf("<jsp:useBean")), decl.getAttributeValue("offset"));
        Marker getter = new ValueRefMarker(DocumentUtil.createValueRef(doc, page.length(), "day.time"),
                                           Pages.at(doc, "${day")).getLocation();
        assertEquals("getTime", getter.getAttributeValue("java.method"));
        assertEquals("java.util.Date", getter.getAttributeValue("java.class"));
        assertNull(DocumentUtil.createValueRef(doc, page.length(), "nosuch"));
    }

    @Test
    public void highlightingStylesTheTokens() throws Exception {
        String page = "${empty a.b or 'x' == 1} <%-- note --%>";
        JavaWebApp webApp = JspApps.create("hilite", "p.jsp", page);
        JspDocument doc = Pages.open(webApp, "p.jsp");
        assertEquals("[elPrefixPostfix@0+1, elPrefixPostfix@1+1, elKeywordStyle@2+5, languageScript@7+1, "
                     + "elIdentifierStyle@8+1, elOperator@9+1, elIdentifierStyle@10+1, languageScript@11+1, "
                     + "elKeywordStyle@12+2, languageScript@14+1, elLiteral@15+3, languageScript@18+1, "
                     + "elOperator@19+1, elOperator@20+1, languageScript@21+1, elLiteral@22+1, elPrefixPostfix@23+1]",
                     DocContentAssistant.getStyleRanges(doc, 3).toString());
        assertEquals("[serverScriptComment@25+14]",
                     DocContentAssistant.getStyleRanges(doc, page.indexOf("note")).toString());
    }
}
