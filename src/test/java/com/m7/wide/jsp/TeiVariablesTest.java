/*
 * Checks that a tag whose descriptor names a TagExtraInfo class gets its scripting variables from
 * that class once the class is compiled in the project. It also checks that a missing class is
 * reported and the report clears once the class appears. Both tests share the descriptor, Java
 * source and page. The first compiles the class before opening the page. The second opens the page
 * first, then writes, refreshes and builds.
 */
package com.m7.wide.jsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.m7.wide.jwebapp.JavaWebApp;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.test.EquinoxRunner;
import com.m7.wide.test.JspApps;
import com.m7.wide.test.Pages;
import com.m7.wide.test.TestProjects;
import com.m7.wide.webapp.Variable;

import java.io.File;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EquinoxRunner.class)
public class TeiVariablesTest {

    static final String TEI_TLD = JspApps.UTIL_TLD.replace("</taglib>",
        "<tag><name>count</name><tag-class>x.Count</tag-class><tei-class>example.CountTei</tei-class>"
        + "<body-content>empty</body-content><attribute><name>var</name></attribute></tag></taglib>");

    /**
     * The class names its variable after the var attribute, types it Integer and declares it
     * AT_END, so n exists only after the count tag.
     */
    static final String TEI = "package example; import javax.servlet.jsp.tagext.*;\n"
        + "public class CountTei extends TagExtraInfo {\n"
        + "  public VariableInfo[] getVariableInfo(TagData d) {\n"
        + "    return new VariableInfo[] {new VariableInfo(d.getAttributeString(\"var\"), \"java.lang.Integer\","
        + " true, VariableInfo.AT_END)};\n"
        + "  }\n"
        + "}\n";

    static final String PAGE = "<%@ taglib prefix=\"u\" uri=\"http://example.com/util\" %><u:count var=\"n\"/>";

    @Test
    public void aTeiClassDeclaresScriptingVariables() throws Exception {
        JavaWebApp webApp = JspApps.create("tei", "WEB-INF/util.tld", TEI_TLD, "p.jsp", PAGE,
                                           "src/example/CountTei.java", TEI);
        // A full build compiles CountTei before the page is opened.
        webApp.getProject().getEclipseProject().build(IncrementalProjectBuilder.FULL_BUILD, null);
        JspDocument doc = Pages.open(webApp, "p.jsp");
        Variable n = DocumentUtil.findVariable(doc, doc.getLength(), "n");
        assertEquals("java.lang.Integer", n.getType().getName());
        assertEquals(Variable.AT_END, n.getScope());
        assertTrue(n.isScriptable());
        // At the start of the count tag, n is not yet declared, since AT_END variables begin after
        // the tag.
        assertNull(DocumentUtil.findVariable(doc, PAGE.indexOf("<u:count"), "n"));
        assertTrue(Pages.messages(doc).isEmpty());
    }

    @Test
    public void aMissingTeiClassIsReportedUntilItIsMade() throws Exception {
        JavaWebApp webApp = JspApps.create("teiMissing", "WEB-INF/util.tld", TEI_TLD, "p.jsp", PAGE);
        JspDocument doc = Pages.open(webApp, "p.jsp");
        assertEquals("[The TagExtraInfo class \"example.CountTei\" was not found.]", Pages.messages(doc).toString());
        TestProjects.write(new File(webApp.getProject().getProjectFolder(), "src/example/CountTei.java"), TEI);
        webApp.getProject().getEclipseProject().refreshLocal(IResource.DEPTH_INFINITE, null);
        webApp.getProject().getEclipseProject().build(IncrementalProjectBuilder.FULL_BUILD, null);
        // The document is told the class now exists; 2 is the value typeChanged returns for this
        // page.
        assertEquals(2, doc.typeChanged("example.CountTei"));
        assertTrue(Pages.messages(doc).isEmpty());
        assertEquals("java.lang.Integer", DocumentUtil.findVariable(doc, doc.getLength(), "n").getType().getName());
    }
}
