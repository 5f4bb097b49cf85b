/*
 * Tests the attribute editors and the Edit Tag command for JSP directives and actions. Some checks
 * ask an attribute editor directly, such as which names it offers. Others go through code assist
 * in the text editor, or through dialogs answered by whenShown callbacks. The callbacks must be
 * registered before the call that opens and blocks in the dialog. Edits made through the Edit Tag
 * panel are checked by reading the page text back.
 */
package com.m7.wide.jsp.tagedit;

import static com.m7.wide.test.SwingDriver.edt;
import static com.m7.wide.test.SwingDriver.find;
import static com.m7.wide.test.SwingDriver.whenShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.m7.swing.SimpleTree;
import com.m7.wide.eclipse.source.EclipseTextEditor;
import com.m7.wide.example.Editors;
import com.m7.wide.example.Workbench;
import com.m7.wide.jsp.JspDocument;
import com.m7.wide.jstudio.tags.DefaultAttrEditor;
import com.m7.wide.jwebapp.JavaWebApp;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.tagedit.TagEditorFactory;
import com.m7.wide.test.EquinoxRunner;
import com.m7.wide.test.JspApps;
import com.m7.wide.test.Pages;

import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.tree.TreeModel;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EquinoxRunner.class)
public class TagEditorsTest {

    /**
     * The caret is placed right after the first occurrence of before in the page.
     */
    private static List proposals(EclipseTextEditor editor, String page, String before) throws Exception {
        return Pages.shown(editor, page.indexOf(before) + before.length());
    }

    /**
     * @return the page's text after the editor's Edit Tag command on the tag at an offset, its
     * panel changed by edit
     */
    private static String editTag(EclipseTextEditor editor, int offset, Consumer<Container> edit) throws Exception {
        // Runs on the workbench thread and returns the whole document text once the edit callback
        // has changed the panel.
        return Workbench.syncExec(() -> {
            Editors.editTag(editor, offset, edit);
            return Editors.viewer(editor).getDocument().get();
        });
    }

    private static DefaultAttrEditor attrEditor(DocumentElement elem, String attr) {
        // The tests expect the attribute's editor to be a DefaultAttrEditor; any other editor
        // fails the cast.
        return (DefaultAttrEditor) TagEditorFactory.createTagEditor(elem).getAttrEditor(attr);
    }

    @Test
    public void taglibDirectiveEditorsOfferUrisAndDirsAndSetThePrefix() throws Exception {
        // The page binds the util library, has a second directive whose uri is only "http", and
        // binds a tag directory.
        String page = "<%@ taglib prefix=\"u\" uri=\"http://example.com/util\" %>\n"
            + "<%@ taglib prefix=\"x\" uri=\"http\" %>\n<%@ taglib prefix=\"t\" tagdir=\"/WEB-INF/tags/\" %>\n";
        // The extra tag file creates a subfolder under WEB-INF/tags for tagdir completion to find.
        JavaWebApp webApp = JspApps.create("taglibEditors", "p.jsp", page, "WEB-INF/tags/more/b.tag", "b");
        final JspDocument doc = Pages.open(webApp, "p.jsp");
        // code assist offers what the page does not bind yet
        EclipseTextEditor editor = Pages.edit("taglibEditors", "p.jsp");
        // The util uri is already bound by this page, so only the other library is offered.
        assertEquals("[http://example.com/jarred]", proposals(editor, page, "uri=\"http").toString());
        // The directory already bound is not offered, but its subfolder "more" is.
        assertEquals("[/WEB-INF/tags/more]", proposals(editor, page, "tagdir=\"/WEB-INF/tags/").toString());
        final DocumentElement directive = Pages.at(doc, "prefix=\"x\"");
        final List groups = new ArrayList();
        // Registered before customEdit below opens the chooser. The callback records each group
        // with its child count, picks a uri, then presses OK.
        whenShown(w -> {
            SimpleTree tree = find(w, SimpleTree.class, null);
            TreeModel model = tree.getModel();
            for (int i = 0; i < model.getChildCount(model.getRoot()); i++) {
                Object group = model.getChild(model.getRoot(), i);
                groups.add(group + "=" + model.getChildCount(group));
            }
            tree.setSelectedValue("http://example.com/jarred");
            find(w, JButton.class, "ok").doClick();
        });
        // customEdit returns the value chosen in the dialog.
        assertEquals("http://example.com/jarred", edt(() -> attrEditor(directive, "uri").customEdit().getString()));
        // Expects a web.xml group holding one uri, and at least one other group.
        assertTrue(groups.toString(), groups.contains("web.xml=1") && groups.size() >= 2);
        // a uri typed into the directive's editor sets the library's default prefix too
        String edited = editTag(editor, page.indexOf("prefix=\"x\""),
            panel -> find(panel, JTextField.class, "uri").setText("http://example.com/jarred"));
        // Typing the new uri also replaced the prefix "x" with "lib", the library's default
        // prefix.
        assertTrue(edited, edited.contains("<%@ taglib prefix=\"lib\" uri=\"http://example.com/jarred\" %>"));
    }

    @Test
    public void actionEditorsNameAttributesFragmentsPagesAndParams() throws Exception {
        String page = "<%@ taglib prefix=\"u\" uri=\"http://example.com/util\" %>\n"
            + "<u:out><jsp:attribute name=\"value\">x</jsp:attribute></u:out>\n"
            + "<jsp:element name=\"p\"><jsp:attribute name=\"a\">y</jsp:attribute></jsp:element>\n"
            + "<jsp:include page=\"b.jsp\"/>\n";
        String tag = "<%@ attribute name=\"body\" fragment=\"true\" %>\n<%@ attribute name=\"title\" %>\n"
            + "<%@ variable name-from-attribute=\"title\" alias=\"t\" %>\n<jsp:invoke fragment=\"body\"/>\n";
        JavaWebApp webApp = JspApps.create("actionEditors", "p.jsp", page, "b.jsp", "b", "c.jspf", "c",
                                           "d.html", "d", "WEB-INF/tags/frag.tag", tag);
        final JspDocument doc = Pages.open(webApp, "p.jsp");
        JspDocument tagDoc = Pages.open(webApp, "WEB-INF/tags/frag.tag");
        // Inside u:out, jsp:attribute can only name the custom tag's attributes, which here is
        // just value. Inside jsp:element, any name is allowed, so there is no enumeration.
        assertEquals("[value]", attrEditor(Pages.at(doc, "jsp:attribute name=\"value"), "name").getEnumeration().toString());
        assertNull(attrEditor(Pages.at(doc, "jsp:attribute name=\"a"), "name").getEnumeration());
        // jsp:invoke may only name fragment attributes, so "title" is left out.
        assertEquals("[body]", attrEditor(Pages.at(tagDoc, "jsp:invoke"), "fragment").getEnumeration().toString());
        // name-from-attribute lists every attribute of the tag file, fragment or not.
        assertEquals("[body, title]", attrEditor(Pages.at(tagDoc, "variable"), "name-from-attribute")
            .getEnumeration().toString());
        List pages = proposals(Pages.edit("actionEditors", "p.jsp"), page, "<jsp:include page=\"");
        // Include targets list pages and page fragments, but not plain HTML files.
        assertTrue(pages.toString(), pages.contains("/b.jsp") && pages.contains("/c.jspf") && !pages.contains("/d.html"));
        // the params of the include are edited as a table
        final String[] description = new String[1];
        String edited = editTag(Pages.edit("actionEditors", "p.jsp"), page.indexOf("jsp:include"), panel -> {
            // Registered before pressing the params button, which opens the dialog. The callback
            // adds a row, fills in name and value, and confirms with OK.
            whenShown(w -> {
                description[0] = find(w, JLabel.class, null).getText();
                find(w, JButton.class, "add").doClick();
                JTable table = find(w, JTable.class, "table");
                table.setValueAt("n", 0, 0);
                table.setValueAt("v", 0, 1);
                find(w, JButton.class, "ok").doClick();
            });
            find(panel, JButton.class, "_params...").doClick();
        });
        assertTrue(description[0], description[0].contains("b.jsp"));
        // (?s) lets ".*" cross newlines. The include must now have a body holding the new
        // jsp:param.
        assertTrue(edited, edited.matches(
            "(?s).*<jsp:include page=\"b.jsp\">\\s*<jsp:param name=\"n\" value=\"v\"/>\\s*</jsp:include>.*"));
    }
}
