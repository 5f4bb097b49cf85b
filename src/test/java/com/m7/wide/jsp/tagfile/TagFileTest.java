/*
 * Tests the tag definition built from a tag file's directives, and how a page sees the variables
 * that tag declares. The first test reads the name, display name, body content, dynamic
 * attributes, attributes and variables from a valid tag file. It then checks in a page where each
 * variable is in scope. The second test writes a tag file with one error per directive and expects
 * each check's message.
 */
package com.m7.wide.jsp.tagfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.m7.wide.jsp.JspDocument;
import com.m7.wide.jsp.JspTagAttribute;
import com.m7.wide.jsp.TagFileDefinition;
import com.m7.wide.jwebapp.JavaWebApp;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.TagDefinition;
import com.m7.wide.test.EquinoxRunner;
import com.m7.wide.test.JspApps;
import com.m7.wide.test.Pages;
import com.m7.wide.webapp.VariableMetaData;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EquinoxRunner.class)
public class TagFileTest {

    @Test
    public void tagFileDirectivesMakeTheTagDefinition() throws Exception {
        // Variables are declared in both the directive syntax and the XML syntax; the invoke uses
        // the fragment attribute.
        String tag = "<%@ tag display-name=\"Box\" body-content=\"scriptless\" dynamic-attributes=\"extras\" %>\n"
            + "<%@ attribute name=\"title\" required=\"true\" %>\n"
            + "<%@ attribute name=\"body\" fragment=\"true\" %>\n"
            + "<%@ variable name-given=\"count\" variable-class=\"java.lang.Integer\" scope=\"AT_END\" %>\n"
            + "<jsp:directive.variable name-given=\"first\" scope=\"AT_BEGIN\"/>\n"
            + "<jsp:invoke fragment=\"body\"/>\n";
        String page = "<%@ taglib prefix=\"t\" tagdir=\"/WEB-INF/tags\" %><t:box title=\"a\">${first}</t:box>${count}";
        JavaWebApp webApp = JspApps.create("tagdef", "WEB-INF/tags/box.tag", tag, "p.jsp", page);
        JspDocument doc = Pages.open(webApp, "WEB-INF/tags/box.tag");
        assertTrue(doc.isTagFile());
        // The tag's name comes from the file name box.tag, since the tag directive gives only a
        // display name.
        TagDefinition td = doc.createTagFileTagDefinition(null);
        assertEquals("box", td.getName());
        assertEquals("Box", td.getDisplayName());
        // A scriptless body content makes the tag non-empty.
        assertFalse(td.isEmpty());
        assertTrue(td.hasDynaAttributes());
        assertTrue(td.getAttribute("title").isRequired());
        assertTrue(((JspTagAttribute) td.getAttribute("body")).isFragment());
        // Variables keep their declaration order, so count, declared first, is at index 0.
        assertEquals("count", ((VariableMetaData) td.getVariablesMetaData().get(0)).getNameGiven());
        assertEquals("/WEB-INF/tags/box.tag", ((TagFileDefinition) td).getTagFilePath());
        assertTrue(Pages.messages(doc).isEmpty());
        // in a page, first is seen from the start tag on, count after the end tag only
        JspDocument p = Pages.open(webApp, "p.jsp");
        // At the start tag's own offset, the AT_BEGIN variable is not in scope yet.
        assertNull(DocumentUtil.findVariable(p, page.indexOf("<t:box"), "first"));
        // Inside the body, the AT_END variable is not in scope yet.
        assertNull(DocumentUtil.findVariable(p, page.indexOf("${first"), "count"));
        // At the end of the page, after the end tag, count is in scope with its declared class.
        assertEquals("java.lang.Integer", DocumentUtil.findVariable(p, page.length(), "count").getType().getName());
        assertTrue(Pages.messages(p).isEmpty());
    }

    @Test
    public void tagFileDirectiveChecks() throws Exception {
        // Each directive line carries one fault. For example, "x" is both the dynamic-attributes
        // name and an attribute, "n" is of type int, and "s" is neither required nor free of
        // runtime expressions. Variable "z" gives no scope, so it defaults to NESTED while the
        // body is empty. The invoke names an attribute that is not a fragment.
        String tag = "<%@ tag body-content=\"empty\" dynamic-attributes=\"x\" %>\n"
            + "<%@ attribute name=\"x\" %>\n"
            + "<%@ attribute name=\"n\" type=\"int\" %>\n"
            + "<%@ attribute name=\"s\" rtexprvalue=\"true\" %>\n"
            + "<%@ variable name-given=\"v\" alias=\"a\" scope=\"AT_END\" %>\n"
            + "<%@ variable name-from-attribute=\"s\" scope=\"AT_END\" %>\n"
            + "<%@ variable name-from-attribute=\"nosuch\" alias=\"b\" scope=\"AT_END\" %>\n"
            + "<%@ variable name-given=\"w\" name-from-attribute=\"n\" alias=\"c\" scope=\"AT_END\" %>\n"
            + "<%@ variable name-given=\"z\" %>\n"
            + "<%@ variable name-given=\"q\" variable-class=\"no.such.Type\" scope=\"AT_END\" %>\n"
            + "<jsp:invoke fragment=\"x\"/>\n";
        JavaWebApp webApp = JspApps.create("tagchecks", "WEB-INF/tags/bad.tag", tag);
        List messages = Pages.messages(Pages.open(webApp, "WEB-INF/tags/bad.tag"));
        String all = messages.toString();
        // The shared name "x" is reported as a duplicate.
        assertTrue(all, messages.contains("The name \"x\" is already used by another attribute or variable of this tag file."));
        assertTrue(all, messages.contains("The type of a tag-file attribute cannot be a primitive type."));
        assertTrue(all, messages.contains("The alias attribute needs a name-from-attribute attribute."));
        assertTrue(all, messages.contains("The name-from-attribute attribute needs an alias attribute."));
        assertTrue(all, messages.contains("The tag has no attribute \"nosuch\"."));
        // Variable "w" takes its name from "n", which is of type int, so the String rule fails for
        // it. It also names both a given name and an attribute, which gives the either-or message.
        assertTrue(all, messages.contains("The attribute named by name-from-attribute must be of type java.lang.String."));
        assertTrue(all, messages.contains("The attribute named by name-from-attribute must be required."));
        assertTrue(all, messages.contains("The attribute named by name-from-attribute cannot take a runtime expression."));
        assertTrue(all, messages.contains("A variable needs either name-given or name-from-attribute, not both."));
        assertTrue(all, messages.contains("A NESTED variable needs a tag with a body or with a fragment attribute."));
        assertTrue(all, messages.contains("The attribute \"x\" is not declared as a fragment attribute."));
        // The unknown class is only required to appear in some message, whatever its exact
        // wording.
        assertTrue(all, all.contains("no.such.Type"));
    }
}
