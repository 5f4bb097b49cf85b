/*
 * Drives the Swing TLD form editor and checks that form edits are written back into the document
 * text. All Swing access runs on the event thread through SwingDriver.edt. Components are found by
 * type and name, and the fields bound to elements are named by their tag, such as "<short-name>".
 * The first test edits the overview and tags panes. The second picks a function's method through a
 * modal chooser answered with whenShown. The third opens a TLD in the workbench, edits it and
 * saves it.
 */
package com.m7.wide.jsp.tld.editor;

import static com.m7.wide.test.SwingDriver.edt;
import static com.m7.wide.test.SwingDriver.find;
import static com.m7.wide.test.SwingDriver.whenShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.m7.wide.eclipse.doceditor.EclipseDocEditor;
import com.m7.wide.example.Workbench;
import com.m7.wide.jwebapp.JavaWebApp;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentFactory;
import com.m7.wide.test.EquinoxRunner;
import com.m7.wide.test.JspApps;

import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.event.HyperlinkEvent;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EquinoxRunner.class)
public class TldEditorTest {

    private static Document open(JavaWebApp webApp, String path) throws Exception {
        return DocumentFactory.createDocument(webApp.resolveUri(path), webApp);
    }

    /**
     * Joins the tab titles in order into one string, such as "[Overview, Tags]", so a whole tab
     * layout is checked with one assertEquals.
     */
    private static String titles(JTabbedPane tabs) {
        List titles = new ArrayList();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(tabs.getTitleAt(i));
        }
        return titles.toString();
    }

    /** selects the master tree's node labelled label */
    private static void select(Container pane, String label) {
        // Only the rows the tree shows are searched, so a label under a collapsed node is not
        // found and raises the AssertionError. Labels compare by the toString of the row's last
        // path component, and the first match from the top wins.
        JTree tree = find(pane, JTree.class, "master");
        for (int row = 0; row < tree.getRowCount(); row++) {
            if (tree.getPathForRow(row).getLastPathComponent().toString().equals(label)) {
                tree.setSelectionRow(row);
                return;
            }
        }
        throw new AssertionError(label + " not in the master tree");
    }

    /** adds an element of a kind through the pane's add menu */
    private static void add(Container pane, String kind) {
        // After the add button is clicked, every showing window is searched for a menu item named
        // kind. A missing item is silently skipped, and a matching item in each showing window is
        // clicked.
        find(pane, JButton.class, "add").doClick();
        for (Window w : Window.getWindows()) {
            JMenuItem item = w.isShowing() ? find(w, JMenuItem.class, kind) : null;
            if (item != null) {
                item.doClick();
            }
        }
    }

    @Test
    public void tldOpensInFormPanesWhoseEditsWriteTheText() throws Exception {
        // old.tld gets JAR_TLD, a 1.2 TLD with no functions, so its editor is expected to have no
        // Functions tab.
        JavaWebApp webApp = JspApps.create("tldEditor", "WEB-INF/old.tld", JspApps.JAR_TLD);
        final Document doc = open(webApp, "WEB-INF/util.tld");
        final Document old = open(webApp, "WEB-INF/old.tld");
        // A one-element array, so the editor's dirty callback inside the lambdas can record the
        // last dirty state it was given.
        final boolean[] dirty = new boolean[1];
        // All the UI work runs in one event-thread call, which gathers its observations into a
        // list; the assertions then run on the test thread after edt returns.
        List shown = (List) edt(() -> {
            List result = new ArrayList();
            JTabbedPane tabs = (JTabbedPane) new TldEditor(doc, d -> dirty[0] = d).getComponent();
            JFrame frame = new JFrame();
            frame.add(tabs);
            frame.pack();
            // The frame is shown so that the panes are on screen, since add only looks in showing
            // windows for the menu it pops up.
            frame.setVisible(true);
            result.add(titles(tabs));
            result.add(titles((JTabbedPane) new TldEditor(old, null).getComponent()));
            // the overview links to the tags pane by its index
            JTextPane links = find((Container) tabs.getComponentAt(0), JTextPane.class, null);
            // The link's description "1" is a tab index, so activating it should select the Tags
            // pane, which is checked later as index 1.
            links.fireHyperlinkUpdate(new HyperlinkEvent(links, HyperlinkEvent.EventType.ACTIVATED, null, "1"));
            result.add(tabs.getSelectedIndex());
            find((Container) tabs.getComponentAt(0), JTextField.class, "<short-name>").setText("tools");
            find((Container) tabs.getComponentAt(0), JTextField.class, "<display-name>").setText("Tools");
            Container tags = (Container) tabs.getComponentAt(1);
            // After loop is renamed to each, the tree node is selected by its new label further
            // down.
            select(tags, "loop");
            find(tags, JTextField.class, "<name>").setText("each");
            // item is the variable of loop. Its name-from-attribute choices are that tag's
            // attributes, and loop has only items, which gives "items/1".
            select(tags, "item");
            JComboBox nameFrom = find(tags, JComboBox.class, "<name-from-attribute>");
            result.add(nameFrom.getItemAt(0) + "/" + nameFrom.getItemCount());
            // a new attribute of the selected tag, and a variable of a tag with only attributes
            select(tags, "each");
            // The "<name>" field that is set next edits the new attribute, as the later text check
            // on step confirms.
            add(tags, "attribute");
            find(tags, JTextField.class, "<name>").setText("step");
            // out has only the value attribute, so this adds its first variable; the text check
            // expects it to be placed before that attribute.
            select(tags, "out");
            add(tags, "variable");
            find(tags, JTextField.class, "<name-given>").setText("total");
            // The frame is disposed so it no longer shows, and later add scans over
            // Window.getWindows skip it.
            frame.dispose();
            return result;
        });
        assertEquals("[Overview, Tags, Functions]", shown.get(0));
        assertEquals("[Overview, Tags]", shown.get(1));
        assertEquals(1, shown.get(2));
        assertEquals("items/1", shown.get(3));
        // The text is read after edt has returned, so it holds every edit made on the event
        // thread.
        String text = doc.getText();
        assertTrue(text, text.contains("<short-name>tools</short-name>") && text.contains("<name>each</name>"));
        // (?s) lets . match newlines, so the pattern can span the multi-line TLD text.
        assertTrue(text, text.matches("(?s).*<name>each</name>.*<attribute>\\s*<name>step</name>\\s*</attribute>.*"));
        // before the attributes, where the 2.0 schema puts it
        assertTrue(text, text.matches("(?s).*<variable>\\s*<name-given>total</name-given>\\s*</variable>\\s*"
                                      + "<attribute><name>value</name>.*"));
        // before the tags and functions, where the 2.0 schema puts it
        assertTrue(text, text.contains("<display-name>Tools</display-name>\n  <tlib-version>"));
        // Set through the callback given to the first editor, so at least one form edit reported
        // the document dirty.
        assertTrue(dirty[0]);
    }

    @Test
    public void functionMethodIsChosenFromStaticMethods() throws Exception {
        // A project with only the default files, whose util.tld has the functions upper and now.
        JavaWebApp webApp = JspApps.create("tldFunctions");
        final Document doc = open(webApp, "WEB-INF/util.tld");
        final JTabbedPane tabs = edt(() -> (JTabbedPane) new TldEditor(doc, null).getComponent());
        // Index 2 is the Functions tab, present because util.tld declares functions.
        final Container functions = (Container) tabs.getComponentAt(2);
        String shown = edt(() -> {
            select(functions, "upper");
            // The "_method" field shows the function as class simple name and method, so upper of
            // example.Util is "Util.upper".
            return find(functions, JTextField.class, "_method").getText();
        });
        final List offered = new ArrayList();
        // Registered before the button click, because the modal chooser blocks the click until the
        // dialog closes. The action enters java.lang.Integer, records every offered method name
        // and selects the one-argument parseInt.
        whenShown(w -> {
            find(w, JTextField.class, "className").setText("java.lang.Integer");
            JList methods = find(w, JList.class, "methods");
            for (int i = 0; i < methods.getModel().getSize(); i++) {
                Method m = (Method) methods.getModel().getElementAt(i);
                offered.add(m.getName());
                if (m.getName().equals("parseInt") && m.getParameterCount() == 1) {
                    methods.setSelectedIndex(i);
                }
            }
            find(w, JButton.class, "ok").doClick();
        });
        // The click opens the modal chooser; this edt call returns only after the whenShown action
        // has closed it.
        edt(() -> {
            find(functions, JButton.class, "_method...").doClick();
            return null;
        });
        assertEquals("Util.upper", shown);
        // intValue is an instance method of Integer, so its absence shows that only static methods
        // are offered.
        assertTrue(offered.toString(), offered.contains("parseInt") && !offered.contains("intValue"));
        assertTrue(doc.getText(), doc.getText().contains("<function-class>java.lang.Integer</function-class>")
            && doc.getText().contains("<function-signature>int parseInt(java.lang.String)</function-signature>"));
        // The old class and signature pair of upper must no longer be in the text after the method
        // was replaced.
        assertFalse(doc.getText().contains("example.Util</function-class>\n    <function-signature>java.lang.String upper"));
    }

    @Test
    public void workbenchShowsTldsInTheFormEditorAndSavesItsEdits() throws Exception {
        // Creates the project tldPart; this test keeps only its util.tld file handle.
        JspApps.create("tldPart");
        final IFile tld = ResourcesPlugin.getWorkspace().getRoot().getFile(new Path("/tldPart/WEB-INF/util.tld"));
        // The editor is opened on the SWT UI thread through Workbench.syncExec, and the part is
        // expected to be an EclipseDocEditor.
        final EclipseDocEditor part = (EclipseDocEditor) Workbench.syncExec(() -> IDE.openEditor(
            PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), tld));
        edt(() -> {
            Container overview = (Container) ((JTabbedPane) part.getEditor().getComponent()).getComponentAt(0);
            // Swing edits go through edt even inside the workbench editor, since the form is a
            // Swing component.
            find(overview, JTextField.class, "<uri>").setText("http://example.com/tools");
            return null;
        });
        // The SWT queue is drained first so the posted dirty change is applied. The part must then
        // be dirty before the save and clean after it, and both checks fold into one boolean.
        boolean dirty = (Boolean) Workbench.syncExec(() -> {
            while (PlatformUI.getWorkbench().getDisplay().readAndDispatch()) {
                // runs the dirty-state change the edit posted
            }
            boolean wasDirty = part.isDirty();
            part.doSave(null);
            return wasDirty && !part.isDirty();
        });
        assertTrue(part.getEditor() instanceof TldEditor);
        assertTrue(dirty);
        // The saved file is read back from disk as UTF-8, which shows that the save wrote the
        // edited uri through to the file.
        assertTrue(new String(Files.readAllBytes(tld.getLocation().toFile().toPath()), "UTF-8")
            .contains("<uri>http://example.com/tools</uri>"));
    }
}
