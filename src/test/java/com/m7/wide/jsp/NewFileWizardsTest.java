/*
 * Drives the new-file wizards for tag library descriptors and tag files, then checks the files and
 * web.xml edits they leave on disk. The Eclipse wizards are opened, filled and finished inside
 * Workbench.syncExec. Its lambda returns whatever the test must inspect afterwards, such as an
 * error message read from the current page. The files are then read back from the project folder
 * as UTF-8. The last test skips the dialogs and builds a Swing wizard's first page by hand, so
 * performFinish runs with the later pages never created.
 */
package com.m7.wide.jsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.m7.swing.wizard.WizardPage;
import com.m7.wide.example.Wizards;
import com.m7.wide.example.Workbench;
import com.m7.wide.jsp.tld.NewTldFileWizard;
import com.m7.wide.jstudio.newwizards.NewFileWizard;
import com.m7.wide.jwebapp.JavaWebApp;
import com.m7.wide.test.EquinoxRunner;
import com.m7.wide.test.JspApps;
import com.m7.wide.test.TestProjects;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EquinoxRunner.class)
public class NewFileWizardsTest {

    /**
     * Builds an ordered map from alternating name and value arguments; the LinkedHashMap keeps the
     * fields in argument order, so they are filled as listed. An odd count throws
     * ArrayIndexOutOfBoundsException when the last name has no value.
     */
    private static Map fields(String... namesAndValues) {
        Map map = new LinkedHashMap();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            map.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        return map;
    }

    private static String read(JavaWebApp webApp, String path) throws Exception {
        // Paths are resolved against the project folder on disk, not through the workspace, so the
        // check sees exactly the bytes the wizard wrote.
        return new String(Files.readAllBytes(new File(webApp.getProject().getProjectFolder(), path).toPath()), "UTF-8");
    }

    private static StructuredSelection select(String project) {
        // Wraps the workspace project of that name in a selection, which the wizard is then opened
        // with.
        return new StructuredSelection(ResourcesPlugin.getWorkspace().getRoot().getProject(project));
    }

    @Test
    public void tldWizardWritesTheTemplatesTldAndRegistersItInWebXml() throws Exception {
        JavaWebApp webApp = JspApps.create("newTld");
        String outside = (String) Workbench.syncExec(() -> {
            WizardDialog dialog = Wizards.open("com.m7.nitrox.newTldFileWizard", select("newTld"));
            Wizards.fill(dialog, fields("folder", "/", "fileName", "mytags"));
            // The error is read while the root folder is still set, before the folder is corrected
            // to /WEB-INF; read any later, it would reflect the corrected page.
            String error = dialog.getCurrentPage().getErrorMessage();
            Wizards.fill(dialog, fields("folder", "/WEB-INF"));
            Wizards.press(dialog, "Next >");
            // On the second page the fields are named after the descriptor's elements, angle
            // brackets included.
            Wizards.fill(dialog, fields("<short-name>", "my", "<description>", "Mine"));
            Wizards.press(dialog, "Next >");
            Wizards.press(dialog, "Finish");
            return error;
        });
        assertEquals("The folder / is not one where this file can be made.", outside);
        String tld = read(webApp, "WEB-INF/mytags.tld");
        assertTrue(tld, tld.contains("version=\"2.0\"") && tld.contains("<short-name>my</short-name>")
            && tld.contains("<uri>mytags</uri>") && tld.contains("<tlib-version>1.0</tlib-version>"));
        // in the order of the 2.0 schema, whatever order the fields were set in
        assertTrue(tld, tld.matches("(?s).*<description>Mine</description>\\s*<tlib-version>.*<short-name>.*<uri>.*"));
        String webXml = read(webApp, "WEB-INF/web.xml");
        // The registered taglib-uri is /tags/ plus the file name, while taglib-location keeps the
        // real path under WEB-INF.
        assertTrue(webXml, webXml.matches("(?s).*<taglib>\\s*<taglib-uri>/tags/mytags</taglib-uri>\\s*"
                                          + "<taglib-location>/WEB-INF/mytags.tld</taglib-location>\\s*</taglib>.*"));
        // with the other taglib entries, before the property groups, as the schema orders them
        assertTrue(webXml, webXml.indexOf("/tags/mytags") < webXml.indexOf("<jsp-property-group>"));
    }

    @Test
    public void tagFileWizardWritesTheTagDirective() throws Exception {
        JavaWebApp webApp = JspApps.create("newTag");
        Workbench.syncExec(() -> {
            WizardDialog dialog = Wizards.open("com.m7.nitrox.newTagFileWizard", select("newTag"));
            Wizards.fill(dialog, fields("folder", "/WEB-INF/tags", "fileName", "hello"));
            Wizards.press(dialog, "Next >");
            Wizards.fill(dialog, fields("body-content", "scriptless"));
            Wizards.press(dialog, "Finish");
            return null;
        });
        // Only the chosen body-content lands in the directive; trim allows for any line breaks
        // around it.
        assertEquals("<%@ tag body-content=\"scriptless\" %>", read(webApp, "WEB-INF/tags/hello.tag").trim());
    }

    @Test
    public void olderWebAppsGetTheOlderTemplateAndNoTagFiles() throws Exception {
        String webXml23 = "<?xml version=\"1.0\"?>\n<!DOCTYPE web-app PUBLIC \"-//Sun Microsystems, Inc.//DTD Web "
            + "Application 2.3//EN\" \"http://java.sun.com/dtd/web-app_2_3.dtd\">\n<web-app>\n</web-app>\n";
        // A 2.3 DOCTYPE gives this project JSP 1.2, which the tag-file wizard refuses and for
        // which the TLD wizard writes the older descriptor layout.
        JavaWebApp webApp = TestProjects.create("oldWizards", "WEB-INF/web.xml", webXml23);
        JspApps.create("noTagsFolder");
        // greet.tag is deleted before its folder because File.delete removes a directory only when
        // it is empty.
        new File(ResourcesPlugin.getWorkspace().getRoot().getProject("noTagsFolder").getLocation().toFile(),
                 "WEB-INF/tags/greet.tag").delete();
        new File(ResourcesPlugin.getWorkspace().getRoot().getProject("noTagsFolder").getLocation().toFile(),
                 "WEB-INF/tags").delete();
        String[] errors = (String[]) Workbench.syncExec(() -> {
            WizardDialog old = Wizards.open("com.m7.nitrox.newTagFileWizard", select("oldWizards"));
            WizardDialog noTags = Wizards.open("com.m7.nitrox.newTagFileWizard", select("noTagsFolder"));
            // Both error messages are captured as soon as the dialogs open, and both dialogs are
            // closed before the TLD wizard is opened on the old project.
            String[] result = {old.getCurrentPage().getErrorMessage(), noTags.getCurrentPage().getErrorMessage()};
            old.close();
            noTags.close();
            WizardDialog tld = Wizards.open("com.m7.nitrox.newTldFileWizard", select("oldWizards"));
            Wizards.fill(tld, fields("folder", "/WEB-INF", "fileName", "old"));
            Wizards.press(tld, "Next >");
            Wizards.fill(tld, fields("<description>", "Old"));
            Wizards.press(tld, "Finish");
            return result;
        });
        assertEquals("Tag files need JSP 2.0: the web application's web.xml must be version 2.4 or later.", errors[0]);
        assertEquals("The web application has no WEB-INF/tags folder.", errors[1]);
        // The older layout has a jsp-version element and places description after short-name and
        // uri, unlike the 2.0 order checked in the first test.
        assertTrue(read(webApp, "WEB-INF/old.tld"), read(webApp, "WEB-INF/old.tld").matches("(?s).*<tlib-version>1.0"
            + "</tlib-version>\\s*<jsp-version>1.2</jsp-version>\\s*<short-name>.*<uri>.*<description>Old</description>.*"));
    }

    /** fills the file page of a Swing new-file wizard whose other pages are never shown */
    private static void fillFilePage(NewFileWizard wizard, JavaWebApp webApp, String folder, String name)
        throws Exception {
        // The web app is set first, and addPages is called before getPages, so index 0 is the file
        // page just added.
        wizard.setWebApp(webApp);
        wizard.addPages();
        WizardPage filePage = (WizardPage) wizard.getPages().get(0);
        // The page contents are built and filled on the event dispatch thread, and invokeAndWait
        // blocks until that is done, so performFinish afterwards sees the texts.
        SwingUtilities.invokeAndWait(() -> {
            filePage.createPageContents();
            ((JTextField) Wizards.find(filePage, "folder")).setText(folder);
            ((JTextField) Wizards.find(filePage, "fileName")).setText(name);
        });
    }

    @Test
    public void wizardsFinishWhenTheirLaterPagesWereNeverMade() throws Exception {
        JavaWebApp webApp = JspApps.create("unvisitedPages");
        // the web.xml page's choice holds without its check box (S18)
        NewTldFileWizard tldWizard = new NewTldFileWizard();
        fillFilePage(tldWizard, webApp, "/WEB-INF", "quick");
        // Finishing with only the file page built still registers the descriptor in web.xml.
        assertTrue(tldWizard.performFinish());
        assertTrue(read(webApp, "WEB-INF/web.xml").contains("<taglib-uri>/tags/quick</taglib-uri>"));
        // a tag file without its directive (S8)
        NewTagFileWizard tagWizard = new NewTagFileWizard();
        fillFilePage(tagWizard, webApp, "/WEB-INF/tags", "bare");
        assertTrue(tagWizard.performFinish());
        // The tag file comes out completely empty when the directive page was never built.
        assertEquals("", read(webApp, "WEB-INF/tags/bare.tag"));
    }
}
