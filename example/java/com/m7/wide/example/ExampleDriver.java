/*
 * Runs one pass over a web-app folder in a fixed order. First it creates the Eclipse project and
 * registers it with the project manager as a Java web app. Then it reports the JSP plug-in's tag
 * libraries and opens and validates every .jsp as a model document. assist, openTldEditors,
 * runWizard and installFacetLibrary all run inside one Workbench.syncExec block, because editors,
 * dialogs and widgets belong to the workbench's UI thread. Only after that block returns is the
 * workbench stopped and the workspace saved. The optional arguments are positional, so a later one
 * needs all the earlier ones.
 */
package com.m7.wide.example;

import com.bea.workshop.common.wtp.java.core.libprov.LibrariesFacetConfig;
import com.bea.workshop.common.wtp.java.ui.libprov.LibrariesFacetInstallPage;
import com.m7.wide.WideEnv;
import com.m7.wide.doceditor.MultiPaneEditor;
import com.m7.wide.eclipse.doceditor.EclipseDocEditor;
import com.m7.wide.eclipse.source.EclipseTextEditor;
import com.m7.wide.jsp.JspPlugin;
import com.m7.wide.jsp.JspTagLibHandler;
import com.m7.wide.jsp.facet.DefaultLibrariesFacetInstallPage;
import com.m7.wide.jsp.facet.DownloadableLibProviderInstallConfig;
import com.m7.wide.jwebapp.JavaWebApp;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentFactory;
import com.m7.wide.mldoc.ElementMessage;
import com.m7.wide.mldoc.TagLibBinding;
import com.m7.wide.project.ProjectManager;
import com.m7.wide.webapp.WebAppFolderMapper;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.hyperlink.IHyperlink;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;

/**
 * The IDE's part, run inside the Eclipse runtime: puts a web-app folder into the workspace as a
 * Java web project, then does with it what the IDE does through the plug-in: lists the tag
 * libraries, opens and validates each page (its Java too), asks the page's source editor for
 * completion, a hyperlink and colours at an offset, Java completion, a Java hyperlink and a tag's
 * edit; then opens each TLD in its editor, runs a new-wizard, and installs a facet's library.
 */
public class ExampleDriver {

    /**
     * @param args the web-app folder (WEB-INF/web.xml inside), then optionally a page of it, an
     * offset in that page (by default index.jsp, and -1: just inside its first "${"), an offset
     * for Java completion (-1: at the end of its first "<%= word.word"), one for a Java
     * hyperlink (-1: on that first word), then a new-wizard's id and the fields of its pages,
     * and a facet ("id:version") whose library is installed and uninstalled
     */
    public static void run(String[] args) throws Exception {
        // args[0] is required. A folder without WEB-INF/web.xml stops the run before any project
        // is made.
        File folder = new File(args[0]).getAbsoluteFile();
        if (!new File(folder, "WEB-INF/web.xml").isFile()) {
            throw new IllegalArgumentException(folder + " holds no WEB-INF/web.xml");
        }
        // 32 is the value of Bundle.ACTIVE in the OSGi API.
        System.out.println("plug-in " + Platform.getBundle("com.m7.nitrox").getSymbolicName()
                           + ": " + (Platform.getBundle("com.m7.nitrox").getState() == 32 ? "ACTIVE" : "not active"));
        System.out.println("framework environment: " + WideEnv.getEnv()
                           + ", host project manager: " + WideEnv.getEnv().getHostProjectMgr());

        // The Eclipse project must exist first, because the web app is created over its location
        // on disk.
        IProject project = createProject(folder);
        // A single mapping takes the whole folder to the context root "/". getWebApp(0) takes the
        // first web app of the result.
        JavaWebApp webApp = (JavaWebApp) ProjectManager.getProjectManager().createProject(
            project.getLocation().toFile(), project.getName(),
            new WebAppFolderMapper.MappingInfo[] {new WebAppFolderMapper.MappingInfo("", "/")},
            "com.m7.webapp.java", true, true, false).getWebApp(0);
        System.out.println("project " + project.getName() + " at " + project.getLocation()
                           + ", web.xml version " + webApp.getAppConfig().getVersion());

        JspPlugin plugin = (JspPlugin) webApp.getPlugin(JspPlugin.PLUGIN_TYPE);
        JspTagLibHandler handler = (JspTagLibHandler) plugin.getTagLibHandler();
        System.out.println("JSP version " + plugin.getJSPVersion() + "; tag libraries by uri: "
                           + handler.getAvailableTagLibUris() + "; tag directories: "
                           + handler.getAvailableTagFileDirs());

        List pages = new ArrayList();
        try (Stream<Path> paths = Files.walk(folder.toPath())) {
            // Paths are kept relative to the folder, for example sub/a.jsp, because open resolves
            // them through the web app.
            paths.filter(p -> p.toString().endsWith(".jsp")).forEach(p -> pages.add(folder.toPath().relativize(p)));
        }
        for (Iterator iter = pages.iterator(); iter.hasNext();) {
            // Each page becomes a model Document through the web app, with no editor involved.
            Document doc = open(webApp, iter.next().toString());
            System.out.println("page " + doc.getDocumentUrl() + ": charset " + doc.getCharsetName()
                               + ", " + doc.getRootElement().getChildrenCount() + " top-level elements");
            for (Iterator b = doc.getTagLibBindings().iterator(); b.hasNext();) {
                TagLibBinding binding = (TagLibBinding) b.next();
                System.out.println("  prefix " + binding.getPrefix() + " -> " + binding.getTagLibrary().getUrl());
            }
            // Each message's offset is an offset into the page's text.
            for (Iterator m = doc.doValidate().iterator(); m.hasNext();) {
                ElementMessage msg = (ElementMessage) m.next();
                System.out.println("  message at " + msg.getOffset() + ": " + msg.getMessage());
            }
        }

        Document page = open(webApp, args.length > 1 ? args[1] : "index.jsp");
        int given = args.length > 2 ? Integer.parseInt(args[2]) : -1;
        // The default offset is just after the first "${". If the text starts with <p>${user},
        // indexOf gives 3 and the offset is 5, on the u. With no "${" at all, indexOf gives -1 and
        // the offset becomes 1.
        int offset = given < 0 ? page.getText().indexOf("${") + 2 : given;
        // expr points just after the first "<%= ". If there is none, indexOf's -1 plus 4 makes it
        // 3.
        int expr = page.getText().indexOf("<%= ") + 4;
        // The default completion offset is the first space after expr, which ends the expression's
        // first word. For "<%= bean.name %>" at 0, expr is 4 and the offset is 13.
        int completeAt = args.length > 3 && !args[3].equals("-1") ? Integer.parseInt(args[3])
            : page.getText().indexOf(' ', expr);
        // The default link offset is expr itself, the first character of that word (the b of bean
        // in that example).
        int linkAt = args.length > 4 && !args[4].equals("-1") ? Integer.parseInt(args[4]) : expr;
        // The page's URL is turned back into a file path. The page lies in the project's copy of
        // the folder, so the workspace finds it.
        IFile file = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(
            new org.eclipse.core.runtime.Path(new File(page.getDocumentUrl().toURI()).getPath()));
        // All editor and dialog work runs synchronously on the workbench's UI thread. The block
        // returns null as its result.
        Workbench.syncExec(() -> {
            assist(file, offset, completeAt, linkAt);
            openTldEditors(project);
            // A wizard needs both its id and its page fields, so args[5] is used only when args[6]
            // is also given.
            if (args.length > 6) {
                runWizard(project, args[5], args[6]);
            }
            if (args.length > 7) {
                installFacetLibrary(project, args[7]);
            }
            return null;
        });
        // The workbench is stopped outside the UI block, before the workspace is saved.
        Workbench.stop();
        // Passing true makes this a full save of the workspace state under the runtime area.
        ResourcesPlugin.getWorkspace().save(true, null);
    }

    /**
     * Opens a page in the JSP source editor of the workbench and asks of it what the IDE asks:
     * completion, a hyperlink followed and the colours of the tokens at offset; Java completion
     * at completeAt and a Java hyperlink at linkAt; then the "Edit Tag..." command on the
     * page's first jsp:useBean sets its scope, and the page is saved.
     */
    private static void assist(IFile file, int offset, int completeAt, int linkAt) throws Exception {
        EclipseTextEditor editor = Editors.open(file);
        // This is the document the viewer shows: the one that editTag's changes go into and that
        // doSave writes.
        IDocument text = Editors.viewer(editor).getDocument();
        System.out.println("completion at " + offset + ":");
        for (Iterator iter = Editors.shown(editor, offset).iterator(); iter.hasNext();) {
            System.out.println("  " + iter.next());
        }
        // Following the link can make another editor active; the calls below still use this
        // editor.
        link("hyperlink", editor, offset);
        // Colours are read for the whole line that holds offset, and the line number is printed
        // 1-based.
        IRegion line = text.getLineInformationOfOffset(offset);
        System.out.println("colours of line " + (text.getLineOfOffset(offset) + 1) + ": "
                           + Editors.colours(editor, line.getOffset(), line.getLength()));
        System.out.println("Java completion at " + completeAt + ":");
        for (Iterator iter = Editors.shown(editor, completeAt).iterator(); iter.hasNext();) {
            System.out.println("  " + iter.next());
        }
        link("Java hyperlink", editor, linkAt);
        // Only the first jsp:useBean is edited, and a page without one is not saved.
        int bean = text.get().indexOf("<jsp:useBean");
        if (bean >= 0) {
            // Prints the start tag up to the first '>' after it, for example <jsp:useBean id="b"
            // class="C"/>.
            System.out.println("tag at " + bean + ": " + text.get().substring(bean, text.get().indexOf('>', bean) + 1));
            // bean + 1 puts the caret inside the tag name rather than before its '<'.
            Editors.editTag(editor, bean + 1, panel -> {
                // The scope field may be a combo box or a text field; either is set to request,
                // and any other kind of component is left alone.
                Component scope = Wizards.find(panel, "scope");
                if (scope instanceof JComboBox) {
                    ((JComboBox) scope).setSelectedItem("request");
                }
                else if (scope instanceof JTextField) {
                    ((JTextField) scope).setText("request");
                }
            });
            // Read from the same document after the command returns, to show the tag as it now
            // stands.
            System.out.println("after Edit Tag...: " + text.get().substring(bean, text.get().indexOf('>', bean) + 1));
            editor.doSave(null);
        }
    }

    /**
     * Prints the first link the editor finds at an offset, follows it and prints what the
     * editor active afterwards selects.
     */
    private static void link(String kind, EclipseTextEditor editor, int offset) throws Exception {
        // Only the first link is printed and followed, even when the detectors found several.
        List links = Editors.links(editor, offset);
        if (links.isEmpty()) {
            System.out.println(kind + " at " + offset + ": none");
            return;
        }
        // The region is the span of text the link covers, printed as offset+length.
        IRegion region = ((IHyperlink) links.get(0)).getHyperlinkRegion();
        System.out.println(kind + " at " + offset + " over " + region.getOffset() + "+" + region.getLength() + ": "
                           + Editors.follow((IHyperlink) links.get(0)));
    }

    /**
     * Opens each TLD of the project in the editor the plug-in registers for TLDs, matched by
     * input and editor id as "Open With" does, and prints the panes of the form editor it shows.
     */
    private static void openTldEditors(IProject project) throws Exception {
        List tlds = new ArrayList();
        // The visitor returns true for every resource, so the whole project tree is walked,
        // folders included.
        project.accept(resource -> {
            if ("tld".equals(resource.getFileExtension())) {
                tlds.add(resource);
            }
            return true;
        });
        for (Iterator iter = tlds.iterator(); iter.hasNext();) {
            IFile tld = (IFile) iter.next();
            // MATCH_INPUT | MATCH_ID reuses an open editor only when both the file and the editor
            // id match; true activates it.
            IEditorPart part = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().openEditor(
                new FileEditorInput(tld), IDE.getDefaultEditor(tld).getId(), true, IWorkbenchPage.MATCH_INPUT | IWorkbenchPage.MATCH_ID);
            // The casts expect the TLD's default editor to be an EclipseDocEditor whose component
            // is a tabbed pane.
            MultiPaneEditor editor = ((EclipseDocEditor) part).getEditor();
            JTabbedPane tabs = (JTabbedPane) editor.getComponent();
            List titles = new ArrayList();
            for (int i = 0; i < tabs.getTabCount(); i++) {
                titles.add(tabs.getTitleAt(i));
            }
            System.out.println("editor on " + tld.getFullPath() + ": " + part.getEditorSite().getId() + " showing "
                               + editor.getClass().getName() + " with panes " + titles);
        }
    }

    /**
     * Runs a new-wizard on the project as the New menu does: opens it by id, types the fields
     * of each page ("name=value,name=value|next page's fields|…"), presses Next between the
     * pages and Finish after the last, and prints what each page said and the files made.
     */
    private static void runWizard(IProject project, String id, String pages) throws Exception {
        // A snapshot of path@stamp strings, compared after Finish to find new or changed files.
        List before = files(project);
        WizardDialog dialog = Wizards.open(id, new StructuredSelection(project));
        // For example, "name=a.jsp,title=A|scope=page" fills two pages: first name and title, then
        // scope.
        String[] steps = pages.split("\\|");
        for (int i = 0; i < steps.length; i++) {
            Map values = new LinkedHashMap();
            for (String field : steps[i].split(",")) {
                // Splitting with a limit of 2 keeps any '=' inside the value. A field without '='
                // is dropped. Names are trimmed and values are kept as typed.
                String[] nameAndValue = field.split("=", 2);
                if (nameAndValue.length == 2) {
                    values.put(nameAndValue[0].trim(), nameAndValue[1]);
                }
            }
            // Fields are filled in the order typed, which the LinkedHashMap keeps.
            Wizards.fill(dialog, values);
            IWizardPage page = dialog.getCurrentPage();
            System.out.println("wizard " + id + ", page \"" + page.getTitle() + "\""
                               + (page.getErrorMessage() != null ? ": " + page.getErrorMessage() : ""));
            // A page showing an error ends the run: the dialog is closed without Finish and no
            // files are printed.
            if (page.getErrorMessage() != null) {
                dialog.close();
                return;
            }
            // Next > between pages and Finish on the last; the strings are the button labels as
            // shown.
            Wizards.press(dialog, i < steps.length - 1 ? "Next >" : "Finish");
        }
        List made = files(project);
        // A file counts when its path@stamp is new, meaning it did not exist before or its
        // modification stamp changed.
        made.removeAll(before);
        for (Iterator iter = made.iterator(); iter.hasNext();) {
            // Stripping @stamp leaves the project-relative path.
            IFile file = project.getFile(((String) iter.next()).replaceFirst("@.*", ""));
            // Contents are read from disk as UTF-8, whatever charset the file declares.
            System.out.println("made or changed " + file.getFullPath() + ":\n"
                               + new String(Files.readAllBytes(file.getLocation().toFile().toPath()), "UTF-8"));
        }
    }

    /**
     * Adds a facet ("id:version") to the project with its library, as the facet install page does:
     * the page that plugin.xml registers for the facet's install action shows the library
     * provider's panel with no library chosen; its Add... button makes a library with the
     * new-library wizard (its jars downloaded as the library metadata says), Finish pressed once
     * the wizard shows, and chooses it; then the facet is installed and uninstalled again. Prints
     * the messages and the jars of WEB-INF/lib after each step.
     */
    private static void installFacetLibrary(IProject project, String facet) throws Exception {
        // facet must hold id:version; myfacet:1.0 gives the id myfacet and the version 1.0.
        IProjectFacetVersion version = ProjectFacetsManager.getProjectFacet(facet.split(":")[0])
            .getVersion(facet.split(":")[1]);
        // The page and the later install share this config and the install config it holds.
        LibrariesFacetConfig config = new LibrariesFacetConfig(IFacetedProject.Action.Type.INSTALL);
        config.setVersion(version);
        // The cast expects the config's install config to be a
        // DownloadableLibProviderInstallConfig.
        DownloadableLibProviderInstallConfig install = (DownloadableLibProviderInstallConfig) config.getInstallConfig();
        LibrariesFacetInstallPage page = new DefaultLibrariesFacetInstallPage();
        page.setConfig(config);
        // This wizard only hosts the install page in a WizardDialog, and finishing it does
        // nothing.
        Wizard pages = new Wizard() {
            public boolean performFinish() {
                return true;
            }
        };
        pages.addPage(page);
        WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), pages);
        // Because open does not block, the code keeps driving the dialog after open returns.
        dialog.setBlockOnOpen(false);
        dialog.open();
        // With no library chosen yet, the page's error message says what is missing.
        System.out.println("facet " + facet + " without a library: " + page.getErrorMessage());
        Display display = dialog.getShell().getDisplay();
        // A UI-thread timer polls every 100 ms for a second WizardDialog, the one Add... opens.
        // Once found, it presses Finish there, prints that wizard's message if it is still open,
        // and closes it.
        display.timerExec(100, new Runnable() {
            public void run() {
                for (Shell shell : display.getShells()) {
                    // The install dialog is excluded, so only a newly shown wizard matches.
                    if (shell.getData() instanceof WizardDialog && shell.getData() != dialog && shell.isVisible()) {
                        WizardDialog added = (WizardDialog) shell.getData();
                        Wizards.press(added, "Finish");
                        // A shell still open after Finish means the wizard did not finish, so its
                        // message is printed.
                        if (!shell.isDisposed()) {
                            System.out.println("new library: " + added.getCurrentPage().getErrorMessage());
                            added.close();
                        }
                        return;
                    }
                }
                // Polling stops once the install dialog's shell is gone.
                if (dialog.getShell() != null) {
                    display.timerExec(100, this);
                }
            }
        });
        // an error the panel shows in a message box instead of opening the wizard
        Editors.whenShown(w -> System.out.println(
            "add library: " + ((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage()));
        // The timer above or the message-box watcher answers whatever Add... opens.
        Wizards.press(dialog, "Add...");
        dialog.close();
        // No library name means Add... chose none, and the facet is then not installed.
        if (install.getLibraryName() == null) {
            return;
        }
        // Passing true turns the project into a faceted project if it is not one yet.
        IFacetedProject faceted = ProjectFacetsManager.create(project, true, null);
        faceted.installProjectFacet(version, config, null);
        System.out.println("installed " + facet + " with library " + install.getLibraryName() + "; WEB-INF/lib: "
                           + Arrays.asList(project.getFolder("WEB-INF/lib").getLocation().toFile().list()));
        // Uninstalling uses a fresh config of the uninstall type.
        faceted.uninstallProjectFacet(version, new LibrariesFacetConfig(IFacetedProject.Action.Type.UNINSTALL), null);
        System.out.println("uninstalled " + facet + "; WEB-INF/lib: "
                           + Arrays.asList(project.getFolder("WEB-INF/lib").getLocation().toFile().list()));
    }

    /**
     * @return "path@modification stamp" of each file of the project
     */
    private static List files(IProject project) throws CoreException {
        List files = new ArrayList();
        // Refreshing first lets files written outside the workspace API show up with current
        // stamps.
        project.refreshLocal(IResource.DEPTH_INFINITE, null);
        project.accept(resource -> {
            // segment(1) is the project's top-level entry, so anything under a dot-named top entry
            // such as .settings is skipped.
            if (resource instanceof IFile && !resource.getFullPath().segment(1).startsWith(".")) {
                // For example: WEB-INF/web.xml@5.
                files.add(resource.getProjectRelativePath() + "@" + resource.getModificationStamp());
            }
            return true;
        });
        return files;
    }

    private static Document open(JavaWebApp webApp, String path) throws Exception {
        // The web app resolves path against its root before the document is made.
        return DocumentFactory.createDocument(webApp.resolveUri(path), webApp);
    }

    /**
     * Makes a Java project holding a copy of the folder and a source folder, with the servlet and
     * JSP APIs and the jars of its WEB-INF/lib on the class path, as a web project is made.
     */
    static IProject createProject(File folder) throws IOException, CoreException {
        // The project takes the folder's name and the default workspace location; create throws if
        // a project of that name already exists.
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(folder.getName());
        project.create(null);
        project.open(null);
        Path from = folder.toPath();
        Path to = project.getLocation().toFile().toPath();
        List entries = new ArrayList();
        project.getFolder("src").create(true, true, null);
        entries.add(JavaCore.newSourceEntry(project.getFolder("src").getFullPath()));
        entries.add(JavaCore.newContainerEntry(new org.eclipse.core.runtime.Path("org.eclipse.jdt.launching.JRE_CONTAINER")));
        // the servlet and JSP APIs, which the server runtime gives a web project
        for (File api : new File("target/web-libs").listFiles()) {
            // Every file in target/web-libs goes on the class path as a library, by its absolute
            // path.
            entries.add(JavaCore.newLibraryEntry(new org.eclipse.core.runtime.Path(api.getAbsolutePath()), null, null));
        }
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                // Relativizing through toString maps each source path onto the project's copy.
                Path copy = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(copy);
                }
                else {
                    Files.copy(path, copy, StandardCopyOption.REPLACE_EXISTING);
                    // Copies are made writable so the editor and wizards can change them.
                    copy.toFile().setWritable(true);
                    // Jars anywhere in the folder, WEB-INF/lib included, go on the class path from
                    // their copies.
                    if (copy.toString().endsWith(".jar")) {
                        entries.add(JavaCore.newLibraryEntry(new org.eclipse.core.runtime.Path(copy.toString()), null, null));
                    }
                }
            }
        }
        IProjectDescription description = project.getDescription();
        // The Java nature is set before the class path is set.
        description.setNatureIds(new String[] {JavaCore.NATURE_ID});
        project.setDescription(description, null);
        // Compiler output goes to build under the project.
        JavaCore.create(project).setRawClasspath((IClasspathEntry[]) entries.toArray(new IClasspathEntry[entries.size()]),
                                                 project.getFullPath().append("build"), null);
        // The refresh makes the files copied straight onto disk visible to the workspace.
        project.refreshLocal(IResource.DEPTH_INFINITE, null);
        return project;
    }
}
