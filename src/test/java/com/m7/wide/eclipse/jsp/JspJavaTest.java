/*
 * Tests the Java side of JSP support inside a running workbench. Each test builds a web app
 * project from inline page and source texts through JspApps, opens pages with Pages and checks
 * what comes back. Validation messages are flattened to "offset: text" strings, so they can be
 * matched against offsets computed from the page text itself. Completion and hyperlink work runs
 * on the workbench thread through Workbench.syncExec and returns plain lists that are asserted
 * afterwards. Those tests then confirm that no JDT working copies remain under the helper's owner.
 * The analyzer and hyperlink tests run a full build first, so example.Flow loads and resolves.
 */
package com.m7.wide.eclipse.jsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.m7.wide.eclipse.source.EclipseTextEditor;
import com.m7.wide.example.Workbench;
import com.m7.wide.jsp.JspDocument;
import com.m7.wide.jsp.eclipse.source.JavaHyperlinkDetector;
import com.m7.wide.jsp.eclipse.source.completion.java.JavaContentAssistProcessor;
import com.m7.wide.jwebapp.JavaWebApp;
import com.m7.wide.mldoc.DocumentFactory;
import com.m7.wide.mldoc.ElementMessage;
import com.m7.wide.test.EquinoxRunner;
import com.m7.wide.test.JspApps;
import com.m7.wide.test.Pages;
import com.m7.wide.webapp.CodeAnalyzer;
import com.m7.wide.webapp.CodeVarAnalyzer;
import com.m7.wide.webapp.MethodTypeFinder;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.hyperlink.IHyperlink;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EquinoxRunner.class)
public class JspJavaTest {

    /**
     * A small class written into the projects as src/example/Flow.java. go returns string
     * literals, a literal through the DONE constant, and a concatenation. doGet makes two
     * setAttribute calls, one with a literal name and one with a constant name, plus an unrelated
     * getSession call, so the analyzers have both matches and a non-match to tell apart.
     */
    static final String BEAN = "package example;\npublic class Flow {\n"
        + "  public static final String DONE = \"done\";\n"
        + "  public String go(int x) { if (x > 0) return \"ok\"; if (x < 0) return DONE; return \"ok\" + \"\"; }\n"
        + "  public void doGet(javax.servlet.http.HttpServletRequest req) {\n"
        + "    req.setAttribute(\"flow\", this); req.setAttribute(Flow.DONE, \"x\"); req.getSession(); }\n"
        + "}\n";

    /**
     * Validates the document and turns each message into "offset: message", so a test can build
     * the expected string from page.indexOf and compare whole entries. It works on a raw List
     * because doValidate's result is iterated without generics.
     */
    private static List messages(JspDocument doc) {
        List list = new ArrayList();
        for (Iterator iter = doc.doValidate().iterator(); iter.hasNext();) {
            ElementMessage m = (ElementMessage) iter.next();
            list.add(m.getOffset() + ": " + m.getMessage());
        }
        return list;
    }

    @Test
    public void javaProblemsComeBackOnThePage() throws Exception {
        // Each line exercises one kind of Java problem or non-problem. There is an unresolvable
        // import package, a type mismatch, a type reached only through a wildcard import, a
        // declaration block, a bean used inside a tag attribute expression, and an unknown
        // variable in an expression.
        String page = "<%@ page import=\"java.util.*, no.such.*\" %>\n<%@ page import=\"java.io.File\" %>\n"
            + "<jsp:useBean id=\"day\" class=\"java.util.Date\"/>\n"
            + "<% int n = \"text\"; Locale l = null; %>\n<%! int count; %>\n"
            + "<u:out value=\"<%= day.getTime() + count %>\"/>\n<%= nosuch %>\n";
        // q.jsp repeats the type mismatch but switches compile validation off through its property
        // comment. r.jsp uses a bean inside a scriptlet condition and inside an expression.
        JavaWebApp webApp = JspApps.create("java", "p.jsp", page, "q.jsp",
            "<%-- nitrox:set-property property=\"validation.compile\" value=\"false\" --%><% int n = \"x\"; %>",
            "r.jsp", "<jsp:useBean id=\"now\" class=\"java.util.Date\"/><% if (now != null) { %><%= now.getTime() %><% } %>");
        List messages = messages(Pages.open(webApp, "p.jsp"));
        String all = messages.toString();
        // The mismatch is reported at the offset of the string literal itself, not at the start of
        // the scriptlet.
        assertTrue(all, messages.contains(page.indexOf("\"text\"") + ": Type mismatch: cannot convert from String to int"));
        // The unresolved import is reported at offset 0, where the first page directive begins,
        // and is named by its first segment "no".
        assertTrue(all, messages.contains("0: The import no cannot be resolved"));
        assertTrue(all, messages.contains(page.indexOf("nosuch %>") + ": nosuch cannot be resolved to a variable"));
        // Exactly three messages means Locale resolves through java.util.*, the unused
        // java.io.File import gives no message, and count and day resolve inside the tag attribute
        // expression.
        assertEquals(all, 3, messages.size());
        // The same mismatch as in p.jsp yields nothing, because the page's property turns compile
        // validation off.
        assertTrue(messages(Pages.open(webApp, "q.jsp")).isEmpty());
        // implicit objects and beans are no null literals to JDT
        assertEquals("[]", messages(Pages.open(webApp, "r.jsp")).toString());
    }

    @Test
    public void completionProposesMembersAtPageOffsets() throws Exception {
        // The cursor is placed right after the partly typed member "getT" on a local Date
        // variable.
        final String page = "<% java.util.Date day = new java.util.Date(); day.getT %>";
        JavaWebApp webApp = JspApps.create("complete", "p.jsp", page);
        final JspDocument doc = Pages.open(webApp, "p.jsp");
        // "getT" starts at index 50 of the page, so the offset is 54, just past the typed prefix.
        final int offset = page.indexOf("getT") + 4;
        // The processor runs on the workbench thread. It returns the display strings and, as the
        // last entry, the text produced by applying the first proposal.
        List shown = (List) Workbench.syncExec(() -> {
            // No viewer is passed, either to the constructor or to computeCompletionProposals. The
            // pane gets its own JFace Document over the same page text.
            ICompletionProposal[] ps = new JavaContentAssistProcessor(doc, null,
                new com.m7.wide.eclipse.doceditor.EclipseSourcePane(doc, new org.eclipse.jface.text.Document(page)))
                .computeCompletionProposals(null, offset);
            List names = new ArrayList();
            for (int i = 0; i < ps.length; i++) {
                names.add(ps[i].getDisplayString());
            }
            org.eclipse.jface.text.Document text = new org.eclipse.jface.text.Document(page);
            // The first proposal is applied to a fresh copy of the page. The proposals'
            // replacement offsets must therefore be page offsets, so the result can be checked as
            // plain text.
            ps[0].apply(text);
            names.add(text.get());
            return names;
        });
        // Both Date members starting with "getT" must be offered, each shown as name, return type
        // and declaring type.
        assertTrue(shown.toString(), shown.contains("getTime()  long - Date")
                                     && shown.contains("getTimezoneOffset()  int - Date"));
        // Applying the first proposal completes the prefix in place, giving "day.getTime()" in the
        // page text.
        assertTrue(shown.toString(), ((String) shown.get(shown.size() - 1)).contains("day.getTime()"));
        // the working copies made for the completion are discarded
        assertEquals(0, JavaCore.getWorkingCopies(
            Eclipse3JspCompileHelper.CompilationUnitHelper.getInstance().getWorkingCopyOwner()).length);
    }

    @Test
    public void hyperlinksSelectLocalDeclarationsAndOpenTypes() throws Exception {
        // Three declaration kinds are linked from one expression: a scriptlet local (greeting), a
        // useBean bean (day) and a method from a declaration block (label). The scriptlet also
        // names the project class example.Flow.
        final String page = "<jsp:useBean id=\"day\" class=\"java.util.Date\"/>\n"
            + "<% String greeting = \"hi\"; example.Flow flow = null; %>\n"
            + "<%! String label(String s) { return s; } %><%= greeting.length() + day.getTime() + label(\"x\") %>\n";
        JavaWebApp webApp = JspApps.create("links", "p.jsp", page, "src/example/Flow.java", BEAN);
        // A full build makes example.Flow visible to JDT, so the link on "Flow flow" can resolve
        // to its source file.
        webApp.getProject().getEclipseProject().build(IncrementalProjectBuilder.FULL_BUILD, null);
        // The page is opened in a real editor, because opening a link moves the editor's
        // selection. Each selection is recorded as "offset+length" for comparison outside the UI
        // thread.
        List selections = (List) Workbench.syncExec(() -> {
            IEditorPart part = IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(),
                ResourcesPlugin.getWorkspace().getRoot().getFile(new Path("/links/p.jsp")));
            EclipseTextEditor editor = (EclipseTextEditor) part;
            // The text viewer is taken through the editor's ITextOperationTarget adapter and cast
            // to ITextViewer.
            ITextViewer viewer = (ITextViewer) editor.getAdapter(org.eclipse.jface.text.ITextOperationTarget.class);
            List result = new ArrayList();
            for (String word : new String[] {"greeting.length", "day.getTime", "label(\"x"}) {
                // The detector is asked one character into each word. This lands on the variable
                // or method name rather than on its start boundary.
                IHyperlink[] links = new JavaHyperlinkDetector(editor).detectHyperlinks(viewer, page.indexOf(word) + 1);
                // Only the first hyperlink is opened. It selects the declaration in the same
                // editor, so the selection provider reports its range.
                links[0].open();
                ITextSelection sel = (ITextSelection) editor.getSelectionProvider().getSelection();
                result.add(sel.getOffset() + "+" + sel.getLength());
            }
            // A link on a type declared in a Java source opens that source in another editor,
            // which becomes the active one.
            new JavaHyperlinkDetector(editor).detectHyperlinks(viewer, page.indexOf("Flow flow") + 1)[0].open();
            result.add(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor()
                       .getEditorInput().getName());
            return result;
        });
        // greeting is selected from its declaration, with length 8, the length of its name.
        assertEquals(page.indexOf("greeting =") + "+8", selections.get(0));
        // the useBean tag at the very start of the page declares day
        assertEquals("0+" + page.indexOf("\n"), selections.get(1));
        // a method declared in the page
        assertEquals(page.indexOf("label(String") + "+5", selections.get(2));
        // The active editor's input is checked by name only, to show that the type link opened the
        // class's source.
        assertEquals("Flow.java", selections.get(3));
        // The detectors must not leave working copies behind under the shared owner.
        assertEquals(0, JavaCore.getWorkingCopies(
            Eclipse3JspCompileHelper.CompilationUnitHelper.getInstance().getWorkingCopyOwner()).length);
        // the unit a detector rebuilds no longer extends a type the page stopped naming
        JspDocument doc = Pages.open(webApp, "p.jsp");
        // A page directive naming example.Flow as the superclass is prepended to the same page.
        doc.setText("<%@ page extends=\"example.Flow\" %>" + page);
        // The unit is built straight from the document and the project's Java project, with a null
        // third argument. Its buffer reflects the extends directive.
        JspCompilationUnit unit = JspCompiler.newJspCompilationUnit(doc, JavaCore.create(webApp.getProject().getEclipseProject()), null);
        assertTrue(unit.getBuffer().contains("extends example.Flow"));
        doc.setText(page);
        // rebuild regenerates the buffer from the document's current text, so the superclass
        // vanishes once the directive is removed.
        unit.rebuild();
        assertFalse(unit.getBuffer().contains("extends example.Flow"));
    }

    @Test
    public void analyzersReadJavaCode() throws Exception {
        // Lost refers to a type Missing that exists nowhere, in both a value and a name argument.
        // Only its third setAttribute call has fully resolvable arguments.
        JavaWebApp webApp = JspApps.create("analyze", "src/example/Flow.java", BEAN, "src/example/Lost.java",
            "package example;\npublic class Lost {\n  public void doGet(javax.servlet.http.HttpServletRequest req) {\n"
            + "    req.setAttribute(\"lost\", new Missing()); req.setAttribute(Missing.NAME, this); req.setAttribute(\"kept\", this); }\n}\n");
        webApp.getProject().getEclipseProject().build(IncrementalProjectBuilder.FULL_BUILD, null);
        // Three variables come from the top-level statements: a and b from one declaration, plus
        // s. inner sits inside the for body and is not returned.
        List defs = new JDTCodeVarAnalyzer().getVarDefinitions("int a = 1, b; String s; for (;;) { int inner; }");
        assertEquals(3, defs.size());
        CodeVarAnalyzer.VarDefinition s = (CodeVarAnalyzer.VarDefinition) defs.get(2);
        assertEquals("s", s.getName());
        assertEquals("String", s.getTypeName());
        // The offset is that of the name, not of the type. "int a = 1, b; " is 14 characters and
        // "String " is 7, so s is at 21.
        assertEquals("int a = 1, b; String ".length(), s.getOffset());
        // The method is loaded through the app's class loader, which needs the build above. The
        // analyzer starts from a reflective Method and must find its source in the web app.
        Method go = webApp.getAppClassLoader().loadClass("example.Flow").getMethod("go", new Class[] {int.class});
        // "ok" is returned by two statements but listed once, and the constant DONE is reported by
        // its value "done".
        assertEquals("[ok, done]", new JDTCodeVarAnalyzer().getReturnStringLiterals(go, webApp).toString());
        // The finder is bound to the doGet method of example.Flow. It later collects calls to
        // whichever methods it is given.
        MethodTypeFinder finder = new JDTCodeAnalyzer().createTypeFinder(
            new CodeAnalyzer.MethodDesc("example.Flow", "doGet"), webApp);
        CodeAnalyzer.MethodDesc[] setAttribute = new CodeAnalyzer.MethodDesc[] {
            new CodeAnalyzer.MethodDesc("javax.servlet.http.HttpServletRequest", "setAttribute")};
        // Only setAttribute calls are collected, so req.getSession() is ignored. The result is
        // copied into a list to index it in source order.
        List calls = new ArrayList(finder.getMethodCalls(setAttribute));
        // The first call's literal name and the static type of this, example.Flow, are reported.
        MethodTypeFinder.MethodParam flow = (MethodTypeFinder.MethodParam) calls.get(0);
        assertEquals("flow", flow.getName());
        assertEquals("[example.Flow]", flow.getTypeNames().toString());
        // A constant used as the name is resolved to its value.
        assertEquals("done", ((MethodTypeFinder.MethodParam) calls.get(1)).getName());
        // calls with unresolved types are skipped; a type not found or without source gives nothing
        calls = new ArrayList(new JDTCodeAnalyzer().createTypeFinder(
            new CodeAnalyzer.MethodDesc("example.Lost", "doGet"), webApp).getMethodCalls(setAttribute));
        // Both calls involving Missing are dropped, and only the one with resolvable arguments
        // remains.
        assertEquals(1, calls.size());
        assertEquals("kept", ((MethodTypeFinder.MethodParam) calls.get(0)).getName());
        // example.Nothing does not exist, and HttpServlet comes from a library without source, so
        // neither yields any calls.
        for (String type : new String[] {"example.Nothing", "javax.servlet.http.HttpServlet"}) {
            assertTrue(type, new JDTCodeAnalyzer().createTypeFinder(
                new CodeAnalyzer.MethodDesc(type, "doGet"), webApp).getMethodCalls(setAttribute).isEmpty());
        }
    }

    @Test
    public void documentsOtherThanPagesCompileToo() throws Exception {
        // A project made with no extra files still holds WEB-INF/util.tld.
        JavaWebApp webApp = JspApps.create("otherDocs");
        URL tld = webApp.resolveUri("WEB-INF/util.tld");
        // A tag library descriptor, made into a document by the factory, passes through the JSP
        // compiler with no messages.
        assertTrue(new JspCompiler(DocumentFactory.createDocument(tld, webApp)).compile().isEmpty());
    }
}
