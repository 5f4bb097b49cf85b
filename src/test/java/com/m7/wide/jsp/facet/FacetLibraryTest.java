/*
 * Tests how the JSTL facet handles its library. Each test creates a library with WsLibraryManager
 * and a web project with TestProjects. It then installs, uninstalls or changes the facet through
 * ProjectFacetsManager with a LibrariesFacetConfig, and checks WEB-INF/lib, web.xml, problem
 * markers or the wizard page widgets. The install and the page buttons open nested dialogs.
 * answer() handles these by polling the display on a timer, so it must be called before the step
 * that opens the dialog. All widget work runs inside Workbench.syncExec. noLibraries empties the
 * shared "jstl" library store before every test.
 */
package com.m7.wide.jsp.facet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bea.workshop.common.wtp.java.core.libprov.LibrariesFacetConfig;
import com.bea.workshop.common.wtp.java.ui.libprov.LibrariesFacetInstallPage;
import com.m7.wide.eclipse.library.NewWsLibraryWizard;
import com.m7.wide.eclipse.library.WsLibrary;
import com.m7.wide.eclipse.library.WsLibraryConfig;
import com.m7.wide.eclipse.library.WsLibraryManager;
import com.m7.wide.eclipse.project.facet.CheckedListDialog;
import com.m7.wide.eclipse.project.facet.OverwriteFilesDialog;
import com.m7.wide.eclipse.project.WebProjectBuilder;
import com.m7.wide.example.Workbench;
import com.m7.wide.jwebapp.JavaWebApp;
import com.m7.wide.test.EquinoxRunner;
import com.m7.wide.test.SwingDriver;
import com.m7.wide.test.TestProjects;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.swing.JOptionPane;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.IFacetedProject.Action.Type;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Job 29: the JSTL facet's downloadable library (plugin.xml) installed into and removed from
 * WEB-INF/lib, web.xml merged, and the clean build after a facet install.
 */
@RunWith(EquinoxRunner.class)
public class FacetLibraryTest {

    /**
     * Starting web.xml of every test project: servlet "a" mapped to /a, welcome file index.html
     * and taglib x. The merge test adds a file that repeats these, so it can check that nothing is
     * copied twice.
     */
    private static final String WEB_XML =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<web-app xmlns=\"http://java.sun.com/xml/ns/j2ee\" version=\"2.4\">\n"
        + "  <servlet><servlet-name>a</servlet-name><servlet-class>A</servlet-class></servlet>\n"
        + "  <servlet-mapping><servlet-name>a</servlet-name><url-pattern>/a</url-pattern></servlet-mapping>\n"
        + "  <welcome-file-list><welcome-file>index.html</welcome-file></welcome-file-list>\n"
        + "  <jsp-config><taglib><taglib-uri>x</taglib-uri><taglib-location>/WEB-INF/x.tld</taglib-location></taglib></jsp-config>\n"
        + "</web-app>\n";

    /**
     * The uri p.jsp imports in the build test; it matches the uri inside CORE_TLD, so the tag
     * library resolves once the library jar holding that TLD reaches WEB-INF/lib.
     */
    private static final String CORE_URI = "http://java.sun.com/jsp/jstl/core";

    /**
     * Written as META-INF/c.tld into each library jar by library(); it declares one tag, "out",
     * which is the tag p.jsp uses.
     */
    private static final String CORE_TLD =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<taglib xmlns=\"http://java.sun.com/xml/ns/j2ee\" version=\"2.0\">\n"
        + "  <tlib-version>1.2</tlib-version><short-name>c</short-name><uri>" + CORE_URI + "</uri>\n"
        + "  <tag><name>out</name><tag-class>C</tag-class><body-content>empty</body-content></tag>\n"
        + "</taglib>\n";

    private static IProjectFacetVersion version(String version) {
        // Looks the facet up by its id and returns the version with that name, such as "1.2" or
        // "1.1".
        return ProjectFacetsManager.getProjectFacet("com.m7.nitrox.jstl").getVersion(version);
    }

    /**
     * @return a jar of one entry
     */
    private static File jar(File file, String entryName, String text) throws Exception {
        // Callers pass nested paths such as javax/servlet/jstl/1.1.2/jstl-1.1.2.jar under a new
        // temp folder, so the parent folders must be made first.
        file.getParentFile().mkdirs();
        // Closing the stream at the end of try-with-resources writes the jar's central directory,
        // so the file is a complete jar before it is returned.
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file))) {
            // A single entry whose content is the UTF-8 bytes of text.
            out.putNextEntry(new JarEntry(entryName));
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /**
     * Makes a JSTL library (for facet version 1.2) whose jar holds the core TLD.
     */
    private static void library(String name, String exactVersion) throws Exception {
        // Each call uses a new temp folder, so two libraries made in one test (such as "JSTL 1.2"
        // and "JSTL 1.2 patched") each keep their own jstl-1.2.jar without overwriting one
        // another.
        File jar = jar(new File(Files.createTempDirectory("jstl").toFile(), "jstl-1.2.jar"),
                       "META-INF/c.tld", CORE_TLD);
        // The second argument is the facet version, and the third is the exact version that tells
        // libraries of one facet version apart, for example "1.2", "1.2_01" or "1.1.9" in the
        // tests below.
        new WsLibraryManager("jstl").createWsLibrary(name, "1.2", exactVersion, Arrays.asList(jar));
    }

    /**
     * @return the config of the install of JSTL 1.2 with a library
     */
    private static LibrariesFacetConfig install(String libraryName) {
        // A fresh install config for facet version 1.2. Its install config is cast to the
        // downloadable-library type so that the library to copy can be named.
        // noLibraryChosenIsAnErrorAndStopsTheInstall passes null here and expects validation to
        // fail.
        LibrariesFacetConfig config = new LibrariesFacetConfig(Type.INSTALL);
        config.setVersion(version("1.2"));
        ((DownloadableLibProviderInstallConfig) config.getInstallConfig()).setLibraryName(libraryName);
        return config;
    }

    private static IFacetedProject faceted(JavaWebApp webApp) throws CoreException {
        // The true flag makes ProjectFacetsManager convert the Eclipse project to a faceted
        // project if it is not one yet. No progress monitor is given.
        return ProjectFacetsManager.create(webApp.getProject().getEclipseProject(), true, null);
    }

    private static File lib(JavaWebApp webApp, String jarName) {
        // A java.io.File on disk, not a workspace resource, so checks on it see what the install
        // wrote whether or not the workspace has been refreshed.
        return new File(webApp.getProject().getProjectFolder(), "WEB-INF/lib/" + jarName);
    }

    /**
     * Once a shell holding a dialog of that type shows, gives its table rows ("text [x]" when
     * checked) and presses the button of that label.
     */
    private static void answer(Class dialogType, String button, List rows) throws Exception {
        // Matches the dialog by the type of the shell's data and makes no preparation.
        answer(dialogType::isInstance, button, rows, null);
    }

    /**
     * The same for the first dialog that passes a test, and first gives its shell to prepare,
     * unless prepare is null.
     */
    private static void answer(Predicate dialog, String button, List rows, Consumer<Shell> prepare)
        throws Exception {
        // Only schedules the poll on the UI thread and returns at once. The dialog opens later,
        // when the test makes its blocking call. The timer then fires inside that dialog's modal
        // event loop.
        Workbench.syncExec(() -> {
            Display display = Display.getCurrent();
            // Polls every 100 ms. JFace windows store themselves as their shell's data, so the
            // predicate is tested against the dialog object and not against the shell.
            display.timerExec(100, new Runnable() {
                public void run() {
                    for (Shell shell : display.getShells()) {
                        if (dialog.test(shell.getData()) && shell.isVisible()) {
                            try {
                                // A dialog without a table gives no rows, so rows stays empty and
                                // only the button press is done.
                                Table table = find(shell, Table.class, null);
                                for (TableItem item : table == null ? new TableItem[0] : table.getItems()) {
                                    // Rows are recorded as shown, for example "jstl-1.2.jar
                                    // (replaces jstl-1.1.jar) [x]" for a checked row.
                                    rows.add(item.getText() + (item.getChecked() ? " [x]" : ""));
                                }
                                // prepare runs after the rows are read, so rows show the dialog as
                                // it opened. In the uninstall test, the unchecked row is still
                                // recorded as "[x]".
                                if (prepare != null) {
                                    prepare.accept(shell);
                                }
                                // A selection event runs the button's listeners as a click would,
                                // and so closes the dialog with that button's result.
                                find(shell, Button.class, button).notifyListeners(SWT.Selection, new Event());
                            }
                            finally {
                                // a failed answer must not leave the test waiting on the dialog
                                if (!shell.isDisposed()) {
                                    shell.close();
                                }
                            }
                            // Returns without rescheduling, so only the first matching shell is
                            // answered, and only once.
                            return;
                        }
                    }
                    // No match yet: the same runnable is scheduled again, so polling goes on until
                    // a matching dialog becomes visible.
                    display.timerExec(100, this);
                }
            });
            return null;
        });
    }

    /**
     * Depth-first search of the control tree that returns the first match, or null when none is
     * found. A non-null text only matches a Button with exactly that label, so find(shell,
     * Text.class, "x") can never match.
     */
    private static <T extends Control> T find(Composite parent, Class<T> type, String text) {
        for (Control c : parent.getChildren()) {
            if (type.isInstance(c) && (text == null || c instanceof Button && text.equals(((Button) c).getText()))) {
                return (T) c;
            }
            T found = c instanceof Composite ? find((Composite) c, type, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Opens a wizard dialog showing a facet libraries page of a config, without blocking.
     */
    private static WizardDialog openPage(LibrariesFacetConfig config) {
        // Uses the default install page; the version-change test passes its own page to the method
        // below.
        return openPage(new DefaultLibrariesFacetInstallPage(), config);
    }

    /**
     * Opens a wizard dialog showing a libraries page of a config, without blocking.
     */
    private static WizardDialog openPage(LibrariesFacetInstallPage page, LibrariesFacetConfig config) {
        // The page gets its config before open() builds the page's controls.
        page.setConfig(config);
        // Finishing is never used; every test closes the dialog itself with close().
        Wizard wizard = new Wizard() {
            public boolean performFinish() {
                return true;
            }
        };
        wizard.addPage(page);
        // Parented to the active workbench window, so this must run on the UI thread, as it does
        // inside Workbench.syncExec.
        WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
        // Without blocking, open() returns as soon as the dialog shows. The caller can then drive
        // its widgets in the same syncExec and close it.
        dialog.setBlockOnOpen(false);
        dialog.open();
        return dialog;
    }

    /**
     * Presses the Add button of an open libraries page; returns the message of the error shown.
     */
    private static String pressAdd(WizardDialog dialog) throws Exception {
        // A one-element array, because the lambda cannot assign a local variable. It stays null if
        // no option pane appears.
        String[] shown = new String[1];
        // The hook is registered before Add is pressed, because the Swing message pane is shown
        // during the click.
        SwingDriver.whenShown(w -> shown[0] = (String) SwingDriver.find(w, JOptionPane.class, null).getMessage());
        find(dialog.getShell(), Button.class, "Add...").notifyListeners(SWT.Selection, new Event());
        return shown[0];
    }

    private static String messages(CoreException ex) {
        // Joins the status message and the message of each cause with " / ", for example "install
        // failed / error copying files". This lets a test find text at any level of the exception
        // chain.
        StringBuilder text = new StringBuilder(ex.getStatus().getMessage());
        for (Throwable t = ex.getCause(); t != null; t = t.getCause()) {
            text.append(" / ").append(t.getMessage());
        }
        return text.toString();
    }

    @Before
    public void noLibraries() {
        WsLibraryManager manager = new WsLibraryManager("jstl");
        for (Object name : manager.getAllWsLibraryNames()) {
            manager.removeWsLibrary((String) name);
        }
    }

    @Test
    public void installCopiesTheLibraryJarsAskingBeforeReplacingAnotherVersion() throws Exception {
        // The project starts with a jstl-1.1.jar in WEB-INF/lib, so the install finds another
        // version of the library to replace.
        JavaWebApp webApp = TestProjects.create("jstlInstall", "WEB-INF/web.xml", WEB_XML,
                                                "WEB-INF/lib/jstl-1.1.jar", "old.txt=old");
        library("JSTL 1.2", "1.2");
        List rows = new ArrayList();
        // Registered before the install, because installProjectFacet blocks on the overwrite
        // dialog until OK is pressed.
        answer(OverwriteFilesDialog.class, IDialogConstants.OK_LABEL, rows);
        faceted(webApp).installProjectFacet(version("1.2"), install("JSTL 1.2"), null);
        // The dialog lists the new jar against the one it replaces, checked by default. Pressing
        // OK therefore removes jstl-1.1.jar, as the next line checks.
        assertEquals("[jstl-1.2.jar (replaces jstl-1.1.jar) [x]]", rows.toString());
        assertFalse(lib(webApp, "jstl-1.1.jar").exists());
        assertTrue(lib(webApp, "jstl-1.2.jar").isFile());
        // Also checks the workspace view, so the copied jar must be visible as a resource and not
        // only on disk.
        assertTrue(webApp.getProject().getEclipseProject().getFile("WEB-INF/lib/jstl-1.2.jar").exists());
    }

    @Test
    public void uninstallDeletesTheLibraryJars() throws Exception {
        // other.jar does not belong to the library, and it must survive the uninstall.
        JavaWebApp webApp = TestProjects.create("jstlUninstall", "WEB-INF/web.xml", WEB_XML,
                                                "WEB-INF/lib/other.jar", "x=y");
        library("JSTL 1.2", "1.2");
        IFacetedProject project = faceted(webApp);
        project.installProjectFacet(version("1.2"), install("JSTL 1.2"), null);
        assertTrue(lib(webApp, "jstl-1.2.jar").isFile());
        // Uninstalls with no config; the library's jars are still removed.
        project.uninstallProjectFacet(version("1.2"), null, null);
        assertFalse(lib(webApp, "jstl-1.2.jar").exists());
        assertTrue(lib(webApp, "other.jar").exists());
        assertFalse(project.hasProjectFacet(version("1.2").getProjectFacet()));
    }

    @Test
    public void theJarsToRemoveAreChosenInTheUninstallPanel() throws Exception {
        JavaWebApp webApp = TestProjects.create("jstlChoose", "WEB-INF/web.xml", WEB_XML);
        library("JSTL 1.2", "1.2");
        IFacetedProject project = faceted(webApp);
        project.installProjectFacet(version("1.2"), install("JSTL 1.2"), null);
        // An uninstall config for the project, built before the uninstall so its panel can be
        // opened and the jars to remove can be chosen.
        LibrariesFacetConfig config = new LibrariesFacetConfig(Type.UNINSTALL);
        config.setProjectName("jstlChoose");
        config.setVersion(version("1.2"));
        List rows = new ArrayList();
        // The prepare step unchecks the only row before OK is pressed. The recorded row still
        // reads "[x]" because rows are taken first.
        answer(CheckedListDialog.class::isInstance, IDialogConstants.OK_LABEL, rows,
               shell -> find(shell, Table.class, null).getItem(0).setChecked(false));
        Workbench.syncExec(() -> {
            WizardDialog dialog = openPage(config);
            Event enter = new Event();
            // Enter on the page's hyperlink opens the CheckedListDialog that answer() is waiting
            // for.
            enter.character = '\r';
            find(dialog.getShell(), Hyperlink.class, null).notifyListeners(SWT.KeyDown, enter);
            dialog.close();
            return null;
        });
        assertEquals("[jstl-1.2.jar [x]]", rows.toString());
        // Uninstalling with this config removes only checked jars, so jstl-1.2.jar stays because
        // its row was unchecked.
        project.uninstallProjectFacet(version("1.2"), config, null);
        assertTrue(lib(webApp, "jstl-1.2.jar").exists());
    }

    @Test
    public void addedLibraryIsChosenInTheInstallPanel() throws Exception {
        // A folder holding one jar, jstl-1.2.jar, whose single entry has no meaning. The
        // new-library wizard is given the folder, not the jar.
        File folder = jar(new File(Files.createTempDirectory("jars").toFile(), "jstl-1.2.jar"), "a", "b").getParentFile();
        LibrariesFacetConfig config = new LibrariesFacetConfig(Type.INSTALL);
        config.setVersion(version("1.2"));
        // Matches the wizard dialog whose current page belongs to NewWsLibraryWizard. Other wizard
        // dialogs, such as the libraries page's own dialog, do not match.
        answer(d -> d instanceof WizardDialog
                    && ((WizardDialog) d).getCurrentPage().getWizard() instanceof NewWsLibraryWizard,
               IDialogConstants.FINISH_LABEL, new ArrayList(), shell -> {
                   // The first Text is taken as the library name. Every other Text beside it gets
                   // the folder path.
                   Text name = find(shell, Text.class, null);
                   name.setText("Mine");
                   for (Control c : name.getParent().getChildren()) {
                       if (c instanceof Text && c != name) {
                           ((Text) c).setText(folder.getPath());
                       }
                   }
               });
        String chosen = Workbench.syncExec(() -> {
            WizardDialog dialog = openPage(config);
            // Add opens the new-library wizard, and answer() fills it in and presses Finish.
            // Reading the combo afterwards shows that the new library was selected.
            find(dialog.getShell(), Button.class, "Add...").notifyListeners(SWT.Selection, new Event());
            String text = find(dialog.getShell(), Combo.class, null).getText();
            dialog.close();
            return text;
        });
        assertEquals("Mine", chosen);
        // Choosing the library in the combo also stores its name in the install config.
        assertEquals("Mine", ((DownloadableLibProviderInstallConfig) config.getInstallConfig()).getLibraryName());
        WsLibrary mine = new WsLibraryManager("jstl").getWsLibrary("Mine");
        // The stored library has facet version 1.2, exact version 1.2 and the jar from the folder,
        // read back as "1.2 1.2 jstl-1.2.jar".
        assertEquals("1.2 1.2 jstl-1.2.jar", mine.getLibraryVersion() + " " + mine.getLibraryExactVersion() + " "
                     + ((File) mine.getLibraryJars().get(0)).getName());
    }

    @Test
    public void librariesRemovedOnThePreferencePageLeaveTheInstallPanel() throws Exception {
        library("JSTL 1.2", "1.2");
        LibrariesFacetConfig config = new LibrariesFacetConfig(Type.INSTALL);
        config.setVersion(version("1.2"));
        List rows = new ArrayList();
        // The OK label is looked up in JFace's resources, so it matches the label the preference
        // dialog actually shows.
        answer(PreferenceDialog.class::isInstance, JFaceResources.getString("PreferencesDialog.okButtonLabel"), rows,
               shell -> {
                   // Selects the first library row and presses Remove before OK, which deletes
                   // "JSTL 1.2" from the store.
                   find(shell, Table.class, null).setSelection(0);
                   find(shell, Button.class, "Remove").notifyListeners(SWT.Selection, new Event());
               });
        String[] items = Workbench.syncExec(() -> {
            WizardDialog dialog = openPage(config);
            Event enter = new Event();
            enter.character = '\r';
            // Enter on the hyperlink opens the preference dialog. The combo is read after it
            // closes, so it reflects the removal.
            find(dialog.getShell(), Hyperlink.class, null).notifyListeners(SWT.KeyDown, enter);
            String[] result = find(dialog.getShell(), Combo.class, null).getItems();
            dialog.close();
            return result;
        });
        // The table listed the library before it was removed. Afterwards the combo is empty and
        // the config's library name is reset to "".
        assertEquals("[JSTL 1.2]", rows.toString());
        assertEquals(0, items.length);
        assertEquals("", ((DownloadableLibProviderInstallConfig) config.getInstallConfig()).getLibraryName());
    }

    @Test
    public void newLibraryWizardDownloadsTheJarsOfTheFacetVersionFromTheDownloadLocation() throws Exception {
        JavaWebApp webApp = TestProjects.create("jstl11", "WEB-INF/web.xml", WEB_XML);
        File dir = Files.createTempDirectory("repository").toFile();
        // Two jars laid out in a repository-style folder tree under the download location, one for
        // each jar the 1.1 facet version needs.
        jar(new File(dir, "javax/servlet/jstl/1.1.2/jstl-1.1.2.jar"), "a", "b");
        jar(new File(dir, "taglibs/standard/1.1.2/standard-1.1.2.jar"), "a", "b");
        LibrariesFacetConfig config = new LibrariesFacetConfig(Type.INSTALL);
        config.setVersion(version("1.1"));
        DownloadableLibProviderInstallConfig install = (DownloadableLibProviderInstallConfig) config.getInstallConfig();
        // setProperty returns the previous value, which is kept so that the finally block can
        // restore it.
        String location = System.setProperty(WsLibraryConfig.DOWNLOAD_LOCATION_PROP, dir.getPath());
        WsLibraryConfig libConfig;
        try {
            // The download location is only set around this call, so the metadata returned here
            // must already carry it for the wizard below.
            libConfig = install.getLibraryMetaData();
        }
        finally {
            // Restores the old value, or clears the property when it had none, so later tests see
            // the system properties unchanged.
            if (location != null) {
                System.setProperty(WsLibraryConfig.DOWNLOAD_LOCATION_PROP, location);
            }
            else {
                System.clearProperty(WsLibraryConfig.DOWNLOAD_LOCATION_PROP);
            }
        }
        WsLibrary made = Workbench.syncExec(() -> {
            NewWsLibraryWizard wizard = new NewWsLibraryWizard(libConfig, "1.1");
            WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
            dialog.setBlockOnOpen(false);
            try {
                dialog.open();
                // Pressing Finish at once makes the wizard fetch the jars for "1.1" from the
                // download location and create the library.
                find(dialog.getShell(), Button.class, IDialogConstants.FINISH_LABEL).notifyListeners(SWT.Selection, new Event());
                return wizard.getWsLibrary();
            }
            finally {
                // Finish may already have closed the dialog and disposed its shell; close() is
                // only called while the shell still exists.
                if (dialog.getShell() != null) {
                    dialog.close();
                }
            }
        });
        // The library is named after the downloaded version, "JSTL 1.1.2", and that name is chosen
        // for the install.
        assertEquals("JSTL 1.1.2", made.getName());
        install.setLibraryName(made.getName());
        IFacetedProject project = faceted(webApp);
        project.installProjectFacet(version("1.1"), config, null);
        assertTrue(lib(webApp, "jstl-1.1.2.jar").isFile() && lib(webApp, "standard-1.1.2.jar").isFile());
        project.uninstallProjectFacet(version("1.1"), null, null);
        // lib(webApp, "") is WEB-INF/lib itself. An empty listing shows that both downloaded jars
        // were removed.
        assertEquals(0, lib(webApp, "").list().length);
    }

    @Test
    public void updateWebXmlAddsOnlyWhatIsMissing() throws Exception {
        JavaWebApp webApp = TestProjects.create("jstlWebXml", "WEB-INF/web.xml", WEB_XML);
        File src = TestProjects.write(Files.createTempFile("web", ".xml").toFile(),
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<web-app xmlns=\"http://java.sun.com/xml/ns/j2ee\" version=\"2.4\">\n"
            + "  <context-param><param-name>p</param-name><param-value>1</param-value></context-param>\n"
            + "  <filter><filter-name>f</filter-name><filter-class>F</filter-class></filter>\n"
            + "  <filter-mapping><filter-name>f</filter-name><url-pattern>/*</url-pattern></filter-mapping>\n"
            + "  <listener><listener-class>L</listener-class></listener>\n"
            + "  <servlet><servlet-name>a</servlet-name><servlet-class>A</servlet-class></servlet>\n"
            + "  <servlet><servlet-name>b</servlet-name><servlet-class>B</servlet-class></servlet>\n"
            + "  <servlet-mapping><servlet-name>a</servlet-name><url-pattern>/a</url-pattern></servlet-mapping>\n"
            + "  <servlet-mapping><servlet-name>b</servlet-name><url-pattern>/b</url-pattern></servlet-mapping>\n"
            + "  <welcome-file-list><welcome-file>a.jsp</welcome-file><welcome-file>index.html</welcome-file>"
            + "<welcome-file>b.jsp</welcome-file></welcome-file-list>\n"
            + "  <jsp-config><taglib><taglib-uri>x</taglib-uri><taglib-location>/WEB-INF/x.tld</taglib-location></taglib>"
            + "<taglib><taglib-uri>y</taglib-uri><taglib-location>/WEB-INF/y.tld</taglib-location></taglib></jsp-config>\n"
            + "</web-app>\n");
        // Merges the temp file's web.xml into the project's web.xml. The source repeats servlet a,
        // /a, taglib x and index.html, and adds a filter, a listener, a context parameter, servlet
        // b, taglib y and two welcome files.
        FacetInstallUtil.updateWebXml(src.toURI().toURL(), webApp);
        String text = new String(Files.readAllBytes(new File(webApp.getProject().getProjectFolder(), "WEB-INF/web.xml").toPath()),
                                 StandardCharsets.UTF_8).replaceAll(">\\s+<", "><");
        String[] once = {"<servlet-name>a</servlet-name><servlet-class>", "<servlet-name>b</servlet-name><servlet-class>",
            "<url-pattern>/a</url-pattern>", "<url-pattern>/b</url-pattern>", "<taglib-uri>x</taglib-uri>",
            "<taglib-uri>y</taglib-uri>", "<listener-class>L</listener-class>", "<filter-class>F</filter-class>",
            "<url-pattern>/*</url-pattern>", "<param-name>p</param-name>", "<welcome-file>index.html</welcome-file>"};
        for (String part : once) {
            // indexOf equal to lastIndexOf means the part occurs at most once, so the repeated
            // servlet, mapping, taglib and welcome file were not copied again.
            assertEquals(part + " in " + text, text.indexOf(part), text.lastIndexOf(part));
            // Greater than zero means the part is present; index 0 is taken by the XML
            // declaration.
            assertTrue(part + " in " + text, text.indexOf(part) > 0);
        }
        // The merged welcome files come out as a.jsp, b.jsp, then index.html.
        assertTrue(text, text.indexOf("a.jsp") < text.indexOf("b.jsp") && text.indexOf("b.jsp") < text.indexOf("index.html"));
        // Taglib y is placed inside the existing jsp-config element and not after it.
        assertTrue(text, text.indexOf("<taglib-uri>y") > text.indexOf("<jsp-config>"));
        // Three welcome files: a.jsp, b.jsp and index.html, with no duplicate index.html.
        assertEquals(3, webApp.getAppConfig().getWelcomeFiles().size());
    }

    @Test
    public void facetInstallCleanBuildsTheProjectWithItsNewTagLibrary() throws Exception {
        JavaWebApp webApp = TestProjects.create("jstlBuild", "WEB-INF/web.xml", WEB_XML,
            "p.jsp", "<%@ taglib prefix=\"c\" uri=\"" + CORE_URI + "\" %>\n<c:out/>\n");
        IProject project = webApp.getProject().getEclipseProject();
        IJavaProject javaProject = JavaCore.create(project);
        // Puts WEB-INF/lib/jstl-1.2.jar on the raw classpath before the jar exists, so only the
        // facet install can make the tag library resolvable.
        List entries = new ArrayList(Arrays.asList(javaProject.getRawClasspath()));
        entries.add(JavaCore.newLibraryEntry(new Path(lib(webApp, "jstl-1.2.jar").getPath()), null, null));
        javaProject.setRawClasspath((IClasspathEntry[]) entries.toArray(new IClasspathEntry[0]), null);
        // A full build with the web builder alone, so that the marker checked next comes from that
        // builder.
        project.build(IncrementalProjectBuilder.FULL_BUILD, WebProjectBuilder.BUILDER_ID, null, null);
        IMarker[] markers = project.getFile("p.jsp").findMarkers(WebProjectBuilder.PROBLEM_MARKER, true, IResource.DEPTH_ZERO);
        // Before the install, p.jsp has exactly one marker: a warning that the core uri has no tag
        // library.
        assertEquals(1, markers.length);
        assertEquals("No tag library is found for the uri \"" + CORE_URI + "\".", markers[0].getAttribute(IMarker.MESSAGE));
        assertEquals(IMarker.SEVERITY_WARNING, markers[0].getAttribute(IMarker.SEVERITY, -1));

        library("JSTL 1.2", "1.2");
        IFacetedProject faceted = faceted(webApp);
        // Called before the facet install, with no progress reporting, on the project and its
        // plugins.
        FacetInstallUtil.facetInstalled(project, webApp.getPlugins(), new NullProgressMonitor(), false);
        faceted.installProjectFacet(version("1.2"), install("JSTL 1.2"), null);
        // No markers remain after the install, so the project was rebuilt and found CORE_TLD in
        // the copied jar.
        assertEquals(0, project.getFile("p.jsp").findMarkers(WebProjectBuilder.PROBLEM_MARKER, true, IResource.DEPTH_ZERO).length);
    }

    @Test
    public void installPageShowsTheLibrariesOfTheFacetVersionNewestFirst() throws Exception {
        library("JSTL 1.2", "1.2");
        // A second library for facet version 1.2 with exact version 1.2_01.
        library("JSTL 1.2 patched", "1.2_01");
        LibrariesFacetConfig config = new LibrariesFacetConfig(Type.INSTALL);
        config.setVersion(version("1.2"));
        Object[] shown = Workbench.syncExec(() -> {
            WizardDialog dialog = openPage(config);
            Combo combo = find(dialog.getShell(), Combo.class, null);
            Object[] result = {dialog.getCurrentPage().getTitle(), dialog.getCurrentPage().getDescription(),
                Arrays.asList(combo.getItems()), combo.getText(), dialog.getCurrentPage().isPageComplete()};
            dialog.close();
            return result;
        });
        // The combo lists both libraries and selects "JSTL 1.2 patched", and the page is complete
        // because a library is chosen.
        assertEquals("[JSTL, Choose the JSTL library to add to the project., [JSTL 1.2, JSTL 1.2 patched], "
                     + "JSTL 1.2 patched, true]", Arrays.asList(shown).toString());
        // The page stores the selected library in the config as soon as it opens, without any user
        // action.
        assertEquals("JSTL 1.2 patched", ((DownloadableLibProviderInstallConfig) config.getInstallConfig()).getLibraryName());
    }

    @Test
    public void versionChangePageWarnsBeneathTheLibraries() throws Exception {
        library("JSTL 1.2", "1.2");
        LibrariesFacetConfig config = new LibrariesFacetConfig(Type.VERSION_CHANGE);
        config.setVersion(version("1.2"));
        String[] shown = Workbench.syncExec(() -> {
            WizardDialog dialog = openPage(new DefaultLibrariesVersionChangePage(), config);
            // The warning is checked as the page's last child control, which must be a Text.
            Control[] controls = ((Composite) dialog.getCurrentPage().getControl()).getChildren();
            String[] result = {find(dialog.getShell(), Combo.class, null).getText(),
                ((Text) controls[controls.length - 1]).getText()};
            dialog.close();
            return result;
        });
        assertEquals("[JSTL 1.2, Changing the facet version replaces the library jars of WEB-INF/lib with those of "
                     + "the new version.]", Arrays.asList(shown).toString());
    }

    @Test
    public void noLibraryChosenIsAnErrorAndStopsTheInstall() throws Exception {
        JavaWebApp webApp = TestProjects.create("jstlNoLib", "WEB-INF/web.xml", WEB_XML);
        // A null library name, so no library is chosen.
        LibrariesFacetConfig config = install(null);
        IStatus status = config.getInstallConfig().validate();
        assertEquals(IStatus.ERROR, status.getSeverity());
        assertEquals("No library is chosen.", status.getMessage());
        try {
            // Validation fails with an error, so the install must throw. The AssertionError is not
            // a CoreException, so the catch below does not hide it.
            faceted(webApp).installProjectFacet(version("1.2"), config, null);
            throw new AssertionError("installed");
        }
        catch (CoreException ex) {
            // The message is searched along the whole cause chain, since it may sit below the
            // status message.
            assertTrue(messages(ex), messages(ex).contains("No library is chosen."));
        }
    }

    @Test
    public void aNewerDownloadIsANoticeThatDoesNotStopTheInstall() throws Exception {
        // Exact version 1.1.9 is older than the known 1.2 download.
        library("JSTL 1.2 old", "1.1.9");
        LibrariesFacetConfig config = install("JSTL 1.2 old");
        IStatus status = config.getInstallConfig().validate();
        // Validation reports the newer download as INFO only. The whole config still validates as
        // OK, so the install would go ahead.
        assertEquals(IStatus.INFO, status.getSeverity());
        assertEquals("A newer library, JSTL 1.2, can be downloaded.", status.getMessage());
        assertTrue(config.validate().isOK());
    }

    @Test
    public void addingALibraryForAFacetVersionWithoutJarInfoShowsTheKnownVersions() throws Exception {
        LibrariesFacetConfig config = new LibrariesFacetConfig(Type.INSTALL);
        config.setVersion(version("1.1"));
        // A copy of the provider's params with the metadata resource swapped; the provider's own
        // map is left unchanged.
        Map params = new HashMap(config.getLibrariesProvider().getParams());
        params.put("metadata-uri", "metadata/jstl-1.2-only.properties");
        config.getInstallConfig().setParams(params);
        Object[] shown = Workbench.syncExec(() -> {
            WizardDialog dialog = openPage(config);
            Object[] result = {dialog.getCurrentPage().getErrorMessage(), dialog.getCurrentPage().isPageComplete(),
                pressAdd(dialog)};
            dialog.close();
            return result;
        });
        assertEquals("[No library is chosen., false, Cannot add JSTL 1.1 library. Facet version must be: 1.2]",
                     Arrays.asList(shown).toString());
    }

    @Test
    public void aFailedCopyIsACoreException() throws Exception {
        JavaWebApp webApp = TestProjects.create("jstlNoCopy", "WEB-INF/web.xml", WEB_XML,
                                                "WEB-INF/lib", "a file, not a folder");
        library("JSTL 1.2", "1.2");
        try {
            faceted(webApp).installProjectFacet(version("1.2"), install("JSTL 1.2"), null);
            throw new AssertionError("installed");
        }
        catch (CoreException ex) {
            // The copy failure comes back as a CoreException whose message chain contains "error
            // copying files".
            assertTrue(messages(ex), messages(ex).contains("error copying files"));
        }
    }

    /** S9: the uninstall config of a project without a web project has no jars to remove. */
    @Test
    public void withoutAWebProjectTheOperationsDoNothing() throws Exception {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("jstlNoWeb");
        // A bare workspace project with no web project behind it.
        project.create(null);
        project.open(null);
        library("JSTL 1.2", "1.2");
        IFacetedProject faceted = ProjectFacetsManager.create(project, true, null);
        faceted.installProjectFacet(version("1.2"), install("JSTL 1.2"), null);
        // The install creates no WEB-INF folder in such a project.
        assertFalse(project.getFolder("WEB-INF").exists());
        LibrariesFacetConfig config = new LibrariesFacetConfig(Type.UNINSTALL);
        config.setProjectName("jstlNoWeb");
        config.setVersion(version("1.2"));
        assertEquals(Collections.EMPTY_LIST,
                     ((DownloadableLibProviderUninstallConfig) config.getUninstallConfig()).getSelectedJarNames());
        // The uninstall with that empty selection still removes the facet.
        faceted.uninstallProjectFacet(version("1.2"), config, null);
        assertFalse(faceted.hasProjectFacet(version("1.2").getProjectFacet()));
    }

    /** S10: library metadata that cannot be read leaves no library to add and no jar to remove. */
    @Test
    public void unreadableLibraryMetadataIsLoggedNotDereferenced() throws Exception {
        TestProjects.create("jstlNoMetadata", "WEB-INF/web.xml", WEB_XML);
        LibrariesFacetConfig config = new LibrariesFacetConfig(Type.VERSION_CHANGE);
        config.setProjectName("jstlNoMetadata");
        config.setVersion(version("1.2"));
        Map params = new HashMap(config.getLibrariesProvider().getParams());
        // Points both configs at a metadata resource that cannot be read.
        params.put("metadata-uri", "metadata/none.properties");
        config.getInstallConfig().setParams(params);
        config.getUninstallConfig().setParams(params);
        DownloadableLibProviderInstallConfig install = (DownloadableLibProviderInstallConfig) config.getInstallConfig();
        install.setLibraryName("JSTL 1.2");
        // With a library name set, validation is still OK, so unreadable metadata does not block
        // validation.
        assertEquals(IStatus.OK, install.validate().getSeverity());
        assertEquals(Collections.EMPTY_LIST,
                     ((DownloadableLibProviderUninstallConfig) config.getUninstallConfig()).getLibraryJarNames());
        String shown = Workbench.syncExec(() -> {
            WizardDialog dialog = openPage(config);
            String message = pressAdd(dialog);
            dialog.close();
            return message;
        });
        // Pressing Add shows the option-pane message about the unreadable metadata.
        assertEquals("Cannot add JSTL 1.2 library: its metadata cannot be read.", shown);
    }
}
