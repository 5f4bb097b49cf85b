/*
 * Tests how JSP pages bind taglib directives to tag libraries and how JspTagLibHandler finds those
 * libraries. The libraries come from descriptors named in web.xml, descriptors loose under
 * WEB-INF, descriptors inside jars, and directories of tag files. Each test creates its own
 * project, usually with one page p.jsp, and opens or edits it. It then checks tag definitions,
 * variables, problem messages or hyperlink targets at offsets found with indexOf on the page text.
 * The handler tests call the handler directly for uri maps, URL lookups and loaded TagLibrary
 * instances.
 */
package com.m7.wide.jsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.m7.wide.eclipse.source.EclipseTextEditor;
import com.m7.wide.jwebapp.JavaWebApp;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.TagAttribute;
import com.m7.wide.mldoc.TagDefinition;
import com.m7.wide.mldoc.TagLibrary;
import com.m7.wide.test.EquinoxRunner;
import com.m7.wide.test.JspApps;
import com.m7.wide.test.Pages;
import com.m7.wide.test.TestProjects;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IResource;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EquinoxRunner.class)
public class TagLibTest {

    /**
     * A copy of the util descriptor under a different uri, so the same tags can be added a second
     * time without clashing.
     */
    static final String FILTERED_TLD = JspApps.UTIL_TLD.replace("http://example.com/util", "http://example.com/filtered");

    /**
     * Fetches the tag library handler of the project's JSP plug-in, cast to the JSP type for its
     * extra lookups.
     */
    private static JspTagLibHandler handler(JavaWebApp webApp) {
        return (JspTagLibHandler) webApp.getPlugin(JspPlugin.PLUGIN_TYPE).getTagLibHandler();
    }

    @Test
    public void taglibDirectivesBindTheirLibraries() throws Exception {
        String page = "<%@ taglib prefix=\"a\" uri=\"http://example.com/util\" %>"
            + "<%@ taglib prefix=\"b\" uri=\"/WEB-INF/util.tld\" %>"
            + "<%@ taglib prefix=\"c\" uri=\"http://example.com/jarred\" %>"
            + "<%@ taglib prefix=\"d\" tagdir=\"/WEB-INF/tags\" %>"
            + "<a:out value=\"1\"/><b:out value=\"2\"/><c:hello/><d:greet who=\"me\"/>";
        JavaWebApp webApp = JspApps.create("bind", "p.jsp", page);
        JspDocument doc = Pages.open(webApp, "p.jsp");
        // Each prefix reaches its library by a different route: a web.xml uri, a direct TLD path,
        // a jar's uri and a tag directory. Every route must yield a definition.
        for (String tag : new String[] {"<a:out", "<b:out", "<c:hello", "<d:greet"}) {
            assertNotNull(tag, Pages.at(doc, tag).getTagDefinition());
        }
        assertTrue(Pages.at(doc, "<d:greet").getTagDefinition() instanceof TagFileDefinition);
        assertTrue(Pages.messages(doc).isEmpty());
    }

    @Test
    public void tagVariablesAreSeenWithinTheirScope() throws Exception {
        // Adds a row tag whose variable takes its name from the var attribute, has type Integer
        // and NESTED scope, so it is visible only inside the row tag's body.
        String tld = JspApps.UTIL_TLD.replace("</taglib>", "<tag><name>row</name><tag-class>x.Row</tag-class>"
            + "<body-content>JSP</body-content><variable><name-from-attribute>var</name-from-attribute>"
            + "<variable-class>java.lang.Integer</variable-class><scope>NESTED</scope></variable>"
            + "<attribute><name>var</name><required>true</required></attribute></tag></taglib>");
        String page = "<%@ taglib prefix=\"u\" uri=\"http://example.com/util\" %>"
            + "<u:row var=\"rowNo\">${rowNo}<% System.out.println(rowNo); %></u:row><u:loop>${item}</u:loop>";
        JspDocument doc = Pages.open(JspApps.create("tagvars", "WEB-INF/util.tld", tld, "p.jsp", page), "p.jsp");
        // At the EL inside the row body, rowNo resolves to Integer; at the start of the loop tag,
        // outside that body, it is no longer found.
        assertEquals("java.lang.Integer", DocumentUtil.findVariable(doc, page.indexOf("${rowNo"), "rowNo").getType().getName());
        assertNull(DocumentUtil.findVariable(doc, page.indexOf("<u:loop"), "rowNo"));
        // At the very end of the page, no variable named item is visible.
        assertNull(DocumentUtil.findVariable(doc, page.length(), "item"));
        assertTrue(Pages.messages(doc).toString(), Pages.messages(doc).isEmpty());
    }

    @Test
    public void taglibDirectiveErrorsAreWarnings() throws Exception {
        // Five directives, each broken in a different way: no uri or tagdir, an unknown uri, a
        // missing tag directory, a missing descriptor file, and no prefix.
        String page = "<%@ taglib prefix=\"a\" %>"
            + "<%@ taglib prefix=\"b\" uri=\"http://example.com/nosuch\" %>"
            + "<%@ taglib prefix=\"c\" tagdir=\"/WEB-INF/tags/nosuch\" %>"
            + "<%@ taglib prefix=\"d\" uri=\"/WEB-INF/missing.tld\" %>"
            + "<%@ taglib uri=\"http://example.com/util\" %>";
        JavaWebApp webApp = JspApps.create("bindErrors", "p.jsp", page);
        List messages = Pages.messages(Pages.open(webApp, "p.jsp"));
        assertTrue(messages.toString(), messages.contains("The taglib directive needs a uri or a tagdir attribute."));
        assertTrue(messages.contains("No tag library is found for the uri \"http://example.com/nosuch\"."));
        assertTrue(messages.contains("The tag directory \"/WEB-INF/tags/nosuch\" is not found."));
        // The missing descriptor is reported by its file name only, without the WEB-INF path.
        assertTrue(messages.contains("The tag library descriptor \"missing.tld\" does not exist."));
        // without prefix, nothing is bound: only the missing required attribute is reported
        assertTrue(messages.contains("The attribute \"prefix\" of the tag \"directive-taglib\" is required."));
        // Exactly five messages, one per directive, so no broken directive produces a second
        // report.
        assertEquals(messages.toString(), 5, messages.size());
    }

    @Test
    public void theHandlerListsAndFindsTagLibraries() throws Exception {
        // Adds a descriptor under a subfolder of WEB-INF, a tag file in a nested tags folder, and
        // a descriptor whose tag inherits from a name no descriptor declares.
        JavaWebApp webApp = JspApps.create("lookup", "WEB-INF/more/filtered.tld", FILTERED_TLD,
                                           "WEB-INF/tags/sub/x.tag", JspApps.TAG_FILE, "WEB-INF/more/inherit.tld",
                                           FILTERED_TLD.replace("filtered", "inherit").replace("<tag>", "<tag m7-inherit=\"nosuch\">"));
        JspTagLibHandler h = handler(webApp);
        // Available uris are grouped by source under the keys web.xml, web-inf and jars; each
        // group maps a uri or path to the descriptor's URL.
        Map uris = h.getAvailableTagLibUris();
        assertEquals(webApp.resolveUri("WEB-INF/util.tld"), ((Map) uris.get("web.xml")).get("http://example.com/util"));
        assertTrue(((Map) uris.get("web-inf")).containsKey("/WEB-INF/more/filtered.tld"));
        assertTrue(((Map) uris.get("jars")).containsKey("http://example.com/jarred"));
        assertTrue(h.getAvailableTagFileDirs().contains("/WEB-INF/tags/sub"));
        // A namespace with the urn:jsptld: prefix resolves like a plain uri, and one with
        // urn:jsptagdir: resolves like a tag directory.
        assertEquals(h.getTagLibUrlByUri("http://example.com/jarred"),
                     h.getTagLibUrlFromNameSpace("text/jsp", "urn:jsptld:http://example.com/jarred", null));
        assertEquals(h.getTagLibUrlByTagDir("/WEB-INF/tags"),
                     h.getTagLibUrlFromNameSpace("text/jsp", "urn:jsptagdir:/WEB-INF/tags", null));
        // a library another plug-in filters is not offered, but still found by its uri
        URL filtered = h.getTagLibUrlByUri("http://example.com/filtered");
        assertFalse(h.getAvailableTagLibUrls("text/jsp").contains(filtered));
        assertEquals(filtered, h.getTagLibUrlByUri("http://example.com/filtered"));
        // a tag inheriting from a tag no tld declares keeps its own definition
        TagLibrary inherit = h.createTagLibrary(h.getTagLibUrlByUri("http://example.com/inherit"));
        inherit.load();
        assertTrue(inherit.getTagDefinition("out").isEmpty());
        // a new TLD is found once the workspace tells of it
        TestProjects.write(new File(webApp.getProject().getProjectFolder(), "WEB-INF/late.tld"),
                           JspApps.UTIL_TLD.replace("http://example.com/util", "http://example.com/late"));
        // refreshLocal makes the workspace aware of the file written straight to disk; the lookup
        // right after then finds the new uri.
        webApp.getProject().getEclipseProject().refreshLocal(IResource.DEPTH_INFINITE, null);
        assertEquals(webApp.resolveUri("WEB-INF/late.tld"), h.getTagLibUrlByUri("http://example.com/late"));
    }

    @Test
    public void hyperlinksLeadToTagAndAttributeDefinitions() throws Exception {
        String page = "<%@ taglib prefix=\"u\" uri=\"http://example.com/util\" %>"
            + "<%@ taglib prefix=\"t\" tagdir=\"/WEB-INF/tags\" %><%@ taglib prefix=\"j\" uri=\"http://example.com/jarred\" %>"
            + "<u:out value=\"1\"/><t:greet who=\"x\"/><j:hello/><jsp:useBean id=\"b\" class=\"java.util.Date\"/>";
        JspApps.create("markers", "p.jsp", page);
        EclipseTextEditor editor = Pages.edit("markers", "p.jsp");
        // a TLD tag's name leads to its <tag>, an attribute's name to its <attribute>
        String tld = JspApps.UTIL_TLD;
        // The expected text reads: link offset in the page plus its length, target file, then
        // selected offset plus length and the selected text. Here the link spans the five
        // characters of u:out and selects the five characters of <tag>.
        assertEquals(page.indexOf("u:out") + "+5: util.tld selects " + tld.indexOf("<tag>") + "+5 \"<tag>\"",
                     Pages.follow(editor, page.indexOf("u:out") + 2));
        // Clicking one character into value links those five characters and selects the eleven
        // characters of <attribute> in the descriptor.
        assertEquals(page.indexOf("value") + "+5: util.tld selects " + tld.indexOf("<attribute><name>value")
                     + "+11 \"<attribute>\"", Pages.follow(editor, page.indexOf("value") + 1));
        // the implicit libraries' tags and directives are no custom tags
        assertNull(Pages.follow(editor, page.indexOf("jsp:useBean") + 1));
        // Clicking inside the word taglib of the directive gives no link.
        assertNull(Pages.follow(editor, page.indexOf("taglib") + 1));
        // a tag of a jar's TLD leads to its <tag> in the jar
        assertEquals(page.indexOf("j:hello") + "+7: lib.tld selects " + JspApps.JAR_TLD.indexOf("<tag>") + "+5 \"<tag>\"",
                     Pages.follow(editor, page.indexOf("j:hello")));
        // a tag file's name leads to the file, its attribute's name to its attribute directive
        assertEquals(page.indexOf("t:greet") + "+7: greet.tag selects 0+0 \"\"",
                     Pages.follow(editor, page.indexOf("t:greet") + 1));
        String directive = "<%@ attribute name=\"who\" required=\"true\" %>";
        // The attribute's link selects the whole attribute directive in the tag file, located by
        // its offset within JspApps.TAG_FILE.
        assertEquals(page.indexOf("who") + "+3: greet.tag selects " + JspApps.TAG_FILE.indexOf(directive) + "+"
                     + directive.length() + " \"" + directive + "\"", Pages.follow(editor, page.indexOf("who") + 1));
    }

    @Test
    public void tagDirectoriesBecomeTagLibraries() throws Exception {
        // Folder and file names with spaces check that tag directory paths and tag names survive
        // them.
        JavaWebApp webApp = JspApps.create("tagdirs", "WEB-INF/tags/a b/my tag.tag", JspApps.TAG_FILE);
        JspTagLibHandler h = handler(webApp);
        URL url = h.getTagLibUrlByTagDir("/WEB-INF/tags/a b");
        assertEquals("/WEB-INF/tags/a b", h.getTagLibTagDir(url));
        TagLibrary lib = h.createTagLibrary(url);
        lib.load();
        // The tag my-tag comes from the file my tag.tag: the space becomes a hyphen and the .tag
        // extension is dropped.
        TagDefinition td = lib.getTagDefinition("my-tag");
        assertEquals("/WEB-INF/tags/a b/my tag.tag", ((TagFileDefinition) td).getTagFilePath());
        assertTrue(td.isEmpty());
        assertTrue(((TagAttribute) td.getAttributes().get(0)).isRequired());
        // isTagFile is true for a .tag under the tags folder and false for a .jspf fragment.
        assertTrue(h.isTagFile(webApp.resolveUri("WEB-INF/tags/a b/my tag.tag")));
        assertFalse(h.isTagFile(webApp.resolveUri("WEB-INF/prelude.jspf")));
    }
}
