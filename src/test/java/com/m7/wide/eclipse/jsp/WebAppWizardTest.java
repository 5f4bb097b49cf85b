/*
 * Drives the new web project wizard end to end in a running workbench. The first wizard page is a
 * Swing page inside a JFace WizardDialog. Tests set its fields on the Swing event thread (edt) and
 * press the dialog's buttons on the workbench thread. Between those steps, onWorkbench drains the
 * display's queue so the state the Swing page posted is applied before the wizard acts. Each test
 * deletes its project and folder first, so reruns start from nothing. SWT message boxes are
 * answered from a background thread through answerMessageBox, which must be armed before the
 * action that opens the box.
 */
package com.m7.wide.eclipse.jsp;

import static com.m7.wide.test.SwingDriver.edt;
import static com.m7.wide.test.SwingDriver.find;
import static com.m7.wide.test.SwingDriver.whenShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.m7.swing.wizard.WizardPage;
import com.m7.wide.example.Workbench;
import com.m7.wide.project.ProjectManager;
import com.m7.wide.test.EquinoxRunner;
import com.m7.wide.test.TestProjects;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EquinoxRunner.class)
public class WebAppWizardTest {

    /** a wizard dialog whose buttons a test presses */
    static class Dialog extends WizardDialog {

        /**
         * The dialog is parented to the active workbench window's shell, so the constructor must
         * run on the workbench thread, as open does.
         */
        Dialog(WebAppWizard wizard) {
            super(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
            // Without this, open would block until the dialog closed and the test could never
            // press its buttons.
            setBlockOnOpen(false);
        }

        /**
         * The pressed methods are protected in WizardDialog, so these wrappers let tests press the
         * buttons directly.
         */
        void next() {
            nextPressed();
        }

        void finish() {
            finishPressed();
        }

        void cancel() {
            cancelPressed();
        }

        WebAppWizard wizard() {
            return (WebAppWizard) getWizard();
        }
    }

    /** opens the wizard, made on the workbench's thread, in a dialog */
    private static Dialog open(final String exampleId) throws Exception {
        // The wizard is created, initialised with an empty selection and opened on the workbench
        // thread. The dialog is returned still open. A null id gives the plain wizard, and any
        // other id gives the example wizard for that id.
        return Workbench.syncExec(() -> {
            WebAppWizard wizard = exampleId == null ? new WebAppWizard() : new WebAppWizard(exampleId);
            wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
            Dialog dialog = new Dialog(wizard);
            dialog.open();
            return dialog;
        });
    }

    private static WizardPage swingPage(Dialog dialog) {
        // The Swing wizard's first page holds the project name, location and licence fields that
        // the tests drive.
        return (WizardPage) dialog.wizard().getSwingWizard().getPages().get(0);
    }

    /** runs the changes the Swing page posted to the workbench, then work */
    private static <T> T onWorkbench(java.util.concurrent.Callable<T> work) throws Exception {
        return Workbench.syncExec(() -> {
            // readAndDispatch returns false once the queue is empty, so the loop runs every
            // pending event before the work is called.
            while (Display.getCurrent().readAndDispatch()) {
                // the state the Swing page copies over
            }
            return work.call();
        });
    }

    private static void setText(WizardPage page, String name, String text) throws Exception {
        // Swing components are touched only on the Swing event thread. Setting the text there
        // fires the page's listeners, which update its error message.
        edt(() -> {
            find(page, JTextField.class, name).setText(text);
            return null;
        });
    }

    private static IProject project(String name) {
        return ResourcesPlugin.getWorkspace().getRoot().getProject(name);
    }

    private static void delete(String name) throws Exception {
        if (project(name).exists()) {
            project(name).delete(true, true, null);
        }
        // The project's folder is removed from the workspace location too, for runs that left a
        // folder with no project.
        File folder = new File(ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile(), name);
        if (folder.exists()) {
            // Paths are sorted in reverse order, so every file and subfolder is deleted before the
            // folder holding it.
            Files.walk(folder.toPath()).sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
        }
    }

    /**
     * Answers the next SWT message box with the button of that SWT style bit (SWT.YES, SWT.NO),
     * through the dialog's GTK response signal; the box runs the workbench's posted work while
     * it is open.
     */
    private static void answerMessageBox(int button) {
        Display display = PlatformUI.getWorkbench().getDisplay();
        // Polling happens off the UI thread because the display thread is busy inside the box's
        // own event loop. Each check is posted with syncExec, which that loop runs.
        Thread watcher = new Thread(() -> {
            // The watcher makes up to 200 checks 50 ms apart, about 10 seconds, and then gives up
            // without answering.
            for (int i = 0; i < 200; i++) {
                boolean[] answered = new boolean[1];
                display.syncExec(() -> {
                    try {
                        // Display.getModalDialog is not public, so it is reached by reflection. A
                        // result that is not a MessageBox means the box has not opened yet.
                        Method getModal = Display.class.getDeclaredMethod("getModalDialog");
                        getModal.setAccessible(true);
                        Object box = getModal.invoke(display);
                        if (box instanceof MessageBox) {
                            Field handle = MessageBox.class.getDeclaredField("handle");
                            handle.setAccessible(true);
                            // The native dialog handle is read from the box's "handle" field. The
                            // "response" signal name is passed as a NUL-terminated byte string,
                            // with the style bit as the response value.
                            OS.g_signal_emit_by_name(handle.getLong(box), "response\0".getBytes(), button);
                            answered[0] = true;
                        }
                    }
                    catch (Exception ex) {
                        // A reflection failure is rethrown from inside syncExec, so it shows on
                        // the display thread rather than being lost.
                        throw new IllegalStateException(ex);
                    }
                });
                if (answered[0]) {
                    return;
                }
                try {
                    Thread.sleep(50);
                }
                catch (InterruptedException ex) {
                    // An interrupt stops the watcher without answering.
                    return;
                }
            }
        });
        // As a daemon thread, a watcher that never found a box does not keep the JVM alive after
        // the tests.
        watcher.setDaemon(true);
        watcher.start();
    }

    @Test
    public void webProjectIsMadeThroughTheWizard() throws Exception {
        // The project from an earlier run is removed first, because the page refuses a name that
        // already exists.
        delete("webNew");
        Dialog dialog = open(null);
        WizardPage page = swingPage(dialog);
        setText(page, "projectName", "webNew");
        // The directory field fills itself from the project name. It is read back so the project's
        // final location can be compared with it.
        String directory = edt(() -> find(page, JTextField.class, "directory").getText());
        assertNull(page.getErrorMessage());
        // Pressing Next from the Swing page already creates the project, before Finish.
        boolean created = onWorkbench(() -> {
            assertTrue(dialog.getCurrentPage().isPageComplete());
            dialog.next();
            return project("webNew").exists();
        });
        assertTrue(created);
        onWorkbench(() -> {
            dialog.finish();
            return null;
        });
        IProject project = project("webNew");
        File folder = project.getLocation().toFile();
        assertEquals(new File(directory), folder);
        // Both the Java nature and the web nature are added to the project.
        assertTrue(project.hasNature(JavaCore.NATURE_ID) && project.hasNature("com.m7.nitrox.webnature"));
        IJavaProject javaProject = JavaCore.create(project);
        // The source folder is registered on the raw classpath, and output goes to build/classes.
        assertTrue(Arrays.asList(javaProject.getRawClasspath()).contains(JavaCore.newSourceEntry(new Path("/webNew/src"))));
        assertTrue(project.getFolder("src").exists());
        assertEquals(new Path("/webNew/build/classes"), javaProject.getOutputLocation());
        // The created folder is also registered with the ProjectManager, not only the workspace.
        assertNotNull(ProjectManager.getProjectManager().getProject(folder));
        assertTrue(project.getFile("WEB-INF/web.xml").exists());
    }

    @Test
    public void exampleIsCopiedIntoItsProjectOnceItsLicenceIsAccepted() throws Exception {
        delete("hello");
        // The example wizard id preselects the example, its project name and its licence text.
        Dialog dialog = open("com.m7.nitrox.exampleWebAppWizard");
        WizardPage page = swingPage(dialog);
        String[] shown = edt(() -> new String[] {find(page, JTextField.class, "projectName").getText(),
                                                 page.getErrorMessage(),
                                                 find(page, JTextArea.class, "license").getText()});
        assertEquals("hello", shown[0]);
        // Until the licence is accepted, the page shows this message and is not complete.
        assertEquals("Accept the licence of the example to go on.", shown[1]);
        assertTrue(shown[2], shown[2].startsWith("The Hello example may be copied"));
        edt(() -> {
            // Clicking the check box accepts the licence, which clears the message and completes
            // the page.
            find(page, JCheckBox.class, "acceptLicense").doClick();
            return null;
        });
        assertTrue(page.isPageComplete());
        // Finish is pressed straight from the first page. The example's files are copied with its
        // web.xml and compiler settings.
        onWorkbench(() -> {
            dialog.finish();
            return null;
        });
        IProject project = project("hello");
        assertTrue(project.getFile("index.jsp").exists());
        assertTrue(new String(Files.readAllBytes(project.getFile("WEB-INF/web.xml").getLocation().toFile().toPath()))
            .contains("<display-name>Hello</display-name>"));
        // The example project's own compliance option is read, not the workspace default, because
        // the false argument excludes inherited options.
        assertEquals("1.8", JavaCore.create(project).getOption(JavaCore.COMPILER_COMPLIANCE, false));
        assertTrue(project.getFolder("src").exists());
        assertNotNull(ProjectManager.getProjectManager().getProject(project.getLocation().toFile()));
    }

    @Test
    public void pageRefusesBadNamesAndLocationsAndCancelRemovesTheProject() throws Exception {
        // webOther is made beforehand, so the page has an existing name to refuse.
        TestProjects.create("webOther");
        delete("webOverlap");
        delete("webCancel");
        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        Dialog dialog = open(null);
        WizardPage page = swingPage(dialog);
        setText(page, "projectName", "bad/name");
        // The name error text is exactly the workspace's own validation message.
        assertEquals(workspace.validateName("bad/name", IResource.PROJECT).getMessage(), page.getErrorMessage());
        // isPageComplete is read on the workbench thread through the dialog's current page, after
        // the page's posted state is applied.
        assertFalse(onWorkbench(() -> dialog.getCurrentPage().isPageComplete()));
        setText(page, "projectName", "webOther");
        assertEquals("A project named webOther exists already.", page.getErrorMessage());
        setText(page, "projectName", "webOverlap");
        // the folder holding the workspace's projects cannot be a project's folder
        String inside = workspace.getRoot().getLocation().toFile().getPath();
        edt(() -> {
            // Unticking useDefault enables the directory field, and the workspace root itself is
            // then typed in as the location.
            find(page, JCheckBox.class, "useDefault").doClick();
            find(page, JTextField.class, "directory").setText(inside);
            return null;
        });
        // The expected text is taken from the workspace's validation of the same location, so the
        // test does not depend on its wording.
        IStatus status = workspace.validateProjectLocation(project("webOverlap"), new Path(inside));
        String overlap = status.getMessage();
        assertFalse(overlap, status.isOK());
        assertEquals(overlap, page.getErrorMessage());
        assertFalse(page.isPageComplete());
        // a project made on the way to the Java page goes again on cancel, with its folder
        edt(() -> {
            // useDefault is ticked again to clear the bad location before the page moves on.
            find(page, JCheckBox.class, "useDefault").doClick();
            find(page, JTextField.class, "projectName").setText("webCancel");
            return null;
        });
        File folder = new File(workspace.getRoot().getLocation().toFile(), "webCancel");
        boolean created = onWorkbench(() -> {
            // Next creates the project and its folder. Cancel must then remove both.
            dialog.next();
            return project("webCancel").exists() && folder.isDirectory();
        });
        assertTrue(created);
        onWorkbench(() -> {
            dialog.cancel();
            return null;
        });
        assertFalse(project("webCancel").exists());
        assertFalse(folder.exists());
    }

    @Test
    public void unknownExampleIsRefusedWithTheLicenceMessage() throws Exception {
        Object[] message = new Object[1];
        // The handler is registered before the action runs, because the option pane blocks once
        // shown. It keeps the pane's message for the check below.
        whenShown(w -> message[0] = find(w, JOptionPane.class, null).getMessage());
        Workbench.syncExec(() -> {
            // An example id the product does not offer is refused with an option pane, not a
            // wizard.
            new NewExampleProjectAction("com.m7.nitrox.noSuchExample").run();
            return null;
        });
        assertEquals("This example is not available with the current product license.", message[0]);
    }

    @Test
    public void existingContentWithoutSourcesNeedsTheSourceFolderAccepted() throws Exception {
        delete("webLegacy");
        // A temporary folder outside the workspace holds a web.xml and a page but no source
        // folder.
        File content = Files.createTempDirectory("legacy").toFile();
        TestProjects.write(new File(content, "WEB-INF/web.xml"), "<web-app version=\"2.4\"/>");
        TestProjects.write(new File(content, "index.jsp"), "<p>old</p>");
        Dialog dialog = open(null);
        WizardPage page = swingPage(dialog);
        // The project is pointed at the existing folder instead of the default location, and the
        // page accepts that folder.
        edt(() -> {
            find(page, JTextField.class, "projectName").setText("webLegacy");
            find(page, JCheckBox.class, "useDefault").doClick();
            find(page, JTextField.class, "directory").setText(content.getPath());
            return null;
        });
        assertNull(page.getErrorMessage());
        // The box asking about the source folder is answered No.
        answerMessageBox(SWT.NO);
        // The shell is read right after finish. A live shell means finish did not close the dialog
        // after the refusal.
        boolean open = onWorkbench(() -> {
            dialog.finish();
            return dialog.getShell() != null;
        });
        IProject project = project("webLegacy");
        assertTrue(open);
        // The project exists now, but no src folder was made.
        assertFalse(project.getFolder("src").exists());
        // The same finish is retried and the box is answered Yes, which creates src and adds it to
        // the classpath.
        answerMessageBox(SWT.YES);
        onWorkbench(() -> {
            dialog.finish();
            return null;
        });
        assertTrue(project.getFolder("src").exists());
        assertTrue(Arrays.asList(JavaCore.create(project).getRawClasspath())
            .contains(JavaCore.newSourceEntry(new Path("/webLegacy/src"))));
        // The project keeps the existing folder as its location and leaves the page already there
        // in place.
        assertEquals(content, project.getLocation().toFile());
        assertTrue(new File(content, "index.jsp").isFile());
    }
}
