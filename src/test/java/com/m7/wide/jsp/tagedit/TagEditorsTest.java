package com.m7.wide.jsp.tagedit;

import static com.m7.wide.test.SwingDriver.edt;
import static com.m7.wide.test.SwingDriver.find;
import static com.m7.wide.test.SwingDriver.whenShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.m7.swing.SimpleTree;
import com.m7.wide.jsp.JspDocument;
import com.m7.wide.jstudio.tags.DefaultAttrEditor;
import com.m7.wide.jwebapp.JavaWebApp;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.assist.ContentAssistantProposal;
import com.m7.wide.mldoc.assist.DocContentAssistant;
import com.m7.wide.tagedit.TagEditor;
import com.m7.wide.tagedit.TagEditorFactory;
import com.m7.wide.test.EquinoxRunner;
import com.m7.wide.test.JspApps;
import com.m7.wide.test.Pages;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.tree.TreeModel;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EquinoxRunner.class)
public class TagEditorsTest {

    private static List proposals(JspDocument doc, String before) {
        List values = new ArrayList();
        ContentAssistantProposal[] ps = DocContentAssistant.getProposals(doc, doc.getText().indexOf(before) + before.length());
        for (int i = 0; i < ps.length; i++) {
            values.add(ps[i].getReplacement());
        }
        return values;
    }

    private static DefaultAttrEditor attrEditor(DocumentElement elem, String attr) {
        return (DefaultAttrEditor) TagEditorFactory.createTagEditor(elem).getAttrEditor(attr);
    }

    @Test
    public void taglibDirectiveEditorsOfferUrisAndDirsAndSetThePrefix() throws Exception {
        String page = "<%@ taglib prefix=\"u\" uri=\"http://example.com/util\" %>\n"
            + "<%@ taglib prefix=\"x\" uri=\"http\" %>\n<%@ taglib prefix=\"t\" tagdir=\"/WEB-INF/tags/\" %>\n";
        JavaWebApp webApp = JspApps.create("taglibEditors", "p.jsp", page, "WEB-INF/tags/more/b.tag", "b");
        final JspDocument doc = Pages.open(webApp, "p.jsp");
        // code assist offers what the page does not bind yet
        assertEquals("[http://example.com/jarred]", proposals(doc, "uri=\"http").toString());
        assertEquals("[/WEB-INF/tags/more]", proposals(doc, "tagdir=\"/WEB-INF/tags/").toString());
        final DocumentElement directive = Pages.at(doc, "prefix=\"x\"");
        final List groups = new ArrayList();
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
        assertEquals("http://example.com/jarred", edt(() -> attrEditor(directive, "uri").customEdit().getString()));
        assertTrue(groups.toString(), groups.contains("web.xml=1") && groups.size() >= 2);
        // a uri typed into the directive's editor sets the library's default prefix too
        edt(() -> {
            JPanel panel = TagEditorFactory.createTagEditor(directive).getEditPanel();
            find(panel, JTextField.class, "uri").setText("http://example.com/jarred");
            return null;
        });
        assertTrue(doc.getText(), doc.getText().contains("<%@ taglib prefix=\"lib\" uri=\"http://example.com/jarred\" %>"));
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
        assertEquals("[value]", attrEditor(Pages.at(doc, "jsp:attribute name=\"value"), "name").getEnumeration().toString());
        assertNull(attrEditor(Pages.at(doc, "jsp:attribute name=\"a"), "name").getEnumeration());
        assertEquals("[body]", attrEditor(Pages.at(tagDoc, "jsp:invoke"), "fragment").getEnumeration().toString());
        assertEquals("[body, title]", attrEditor(Pages.at(tagDoc, "variable"), "name-from-attribute")
            .getEnumeration().toString());
        List pages = (List) attrEditor(Pages.at(doc, "jsp:include"), "page").getCodeAssistEnum();
        assertTrue(pages.toString(), pages.contains("/b.jsp") && pages.contains("/c.jspf") && !pages.contains("/d.html"));
        // the params of the include are edited as a table
        final String[] description = new String[1];
        whenShown(w -> {
            description[0] = find(w, JLabel.class, null).getText();
            find(w, JButton.class, "add").doClick();
            JTable table = find(w, JTable.class, "table");
            table.setValueAt("n", 0, 0);
            table.setValueAt("v", 0, 1);
            find(w, JButton.class, "ok").doClick();
        });
        edt(() -> {
            TagEditor editor = TagEditorFactory.createTagEditor(Pages.at(doc, "jsp:include"));
            find(editor.getEditPanel(), JButton.class, "_params...").doClick();
            return null;
        });
        assertTrue(description[0], description[0].contains("b.jsp"));
        assertTrue(doc.getText(), doc.getText().matches(
            "(?s).*<jsp:include page=\"b.jsp\">\\s*<jsp:param name=\"n\" value=\"v\"/>\\s*</jsp:include>.*"));
    }
}
