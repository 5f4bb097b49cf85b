/*
 * Exercises the Swing panel that builds an EL expression from a tree of page variables and a set
 * of operator buttons. Each test opens a page declaring a Date bean named today. All Swing work
 * runs inside invokeAndWait, so the panel is built and clicked on the event dispatch thread.
 * Helpers walk the component hierarchy to find tree nodes by their shown text and buttons by text
 * or icon.
 */
package com.m7.wide.jsp.el;

import static com.m7.wide.test.SwingDriver.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.m7.wide.jsp.JspDocument;
import com.m7.wide.jstudio.bind.VariablesTree;
import com.m7.wide.jstudio.bind.VariablesTreeFilter;
import com.m7.wide.jwebapp.JavaWebApp;
import com.m7.wide.test.EquinoxRunner;
import com.m7.wide.test.JspApps;
import com.m7.wide.test.Pages;
import com.m7.wide.webapp.Variable;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EquinoxRunner.class)
public class ElExpressionPanelTest {

    private static final String PAGE = "<jsp:useBean id=\"today\" class=\"java.util.Date\"/>\n<p>${today}</p>";

    @Test
    public void variablesAndOperatorsBuildTheExpression() throws Exception {
        JavaWebApp webApp = JspApps.create("elpanel", "p.jsp", PAGE);
        final JspDocument doc = Pages.open(webApp, "p.jsp");
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                ElExpressionPanel panel = new ElExpressionPanel(doc, null);
                // A one-element array lets the anonymous listener count changes, since the local
                // variables it captures must be final.
                final int[] changes = {0};
                panel.addChangeListener(new ChangeListener() {
                    public void stateChanged(ChangeEvent e) {
                        changes[0]++;
                    }
                });
                VariablesTree tree = find(panel, VariablesTree.class, null);
                // The add button is the one showing an icon instead of text.
                AbstractButton add = button(panel, null);
                TreeModel model = tree.getModel();
                // the bean and the implicit objects of EL
                TreePath today = path(model, new TreePath(model.getRoot()), "today");
                path(model, new TreePath(model.getRoot()), "pageContext");
                // With nothing selected in the tree, the add button stays disabled.
                assertFalse(add.isEnabled());

                tree.setSelectionPath(today);
                assertTrue(add.isEnabled());
                add.doClick();
                assertEquals("${today}", panel.getExpression());
                assertTrue(changes[0] > 0);

                button(panel, "&&").doClick();
                // An operator button appends its text inside the braces after a space, giving
                // ${today &&}.
                assertEquals("${today &&}", panel.getExpression());

                // A child node of today is added as the dotted path today.time, after the
                // operator.
                tree.setSelectionPath(path(model, today, "time"));
                add.doClick();
                assertEquals("${today && today.time}", panel.getExpression());
                assertTrue(panel.isExpressionValid());
            }
        });
    }

    @Test
    public void theFilterLeavesVariablesOut() throws Exception {
        JavaWebApp webApp = JspApps.create("elpanelfilter", "p.jsp", PAGE);
        final JspDocument doc = Pages.open(webApp, "p.jsp");
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                ElExpressionPanel panel = new ElExpressionPanel(doc, new VariablesTreeFilter() {
                    public boolean acceptVariable(Variable v) {
                        // Only implicit-scope variables are rejected, so the EL implicit objects
                        // drop out and today is the root's single child.
                        return v.getScope() != Variable.IMPLICIT;
                    }
                });
                TreeModel model = find(panel, VariablesTree.class, null).getModel();
                assertEquals(1, model.getChildCount(model.getRoot()));
                assertEquals("today", model.getChild(model.getRoot(), 0).toString());
            }
        });
    }

    /**
     * @return the path of the child of a node shown as a text
     */
    private static TreePath path(TreeModel model, TreePath parent, String text) {
        // Collects the texts of the children checked so far, so a failure lists what was there.
        List texts = new ArrayList();
        Object node = parent.getLastPathComponent();
        for (int i = 0; i < model.getChildCount(node); i++) {
            Object child = model.getChild(node, i);
            if (child.toString().equals(text)) {
                return parent.pathByAddingChild(child);
            }
            texts.add(child.toString());
        }
        // Reached only when no child matches; the message names the wanted text and every text
        // found.
        throw new AssertionError(text + " not in " + texts);
    }

    /**
     * @return the button of a panel showing a text, or the one showing an icon for null
     */
    private static AbstractButton button(Container parent, String text) {
        // Scans every nested component depth first and returns the first matching button; with a
        // null text, any button that has an icon matches.
        for (Iterator iter = components(parent, new ArrayList()).iterator(); iter.hasNext();) {
            Object c = iter.next();
            if (c instanceof AbstractButton
                && (text != null ? text.equals(((AbstractButton) c).getText()) : ((AbstractButton) c).getIcon() != null)) {
                return (AbstractButton) c;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /**
     * Appends every descendant of parent to all in depth-first pre-order and returns that same
     * list.
     */
    private static List components(Container parent, List all) {
        Component[] children = parent.getComponents();
        for (int i = 0; i < children.length; i++) {
            all.add(children[i]);
            if (children[i] instanceof Container) {
                components((Container) children[i], all);
            }
        }
        return all;
    }
}
