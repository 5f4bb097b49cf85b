/*
 * Runs the new-project wizard. One ProjectPage validates a name and a folder against the
 * controller on every change and stores the last values it checked. ensureProject, called from
 * finish, turns those values into a project: it removes a project made with other values, copies
 * an example when one is set, maps a web-root folder to /, and asks the controller to make the
 * project, recording the values so that a repeat call does nothing. Cancel removes whatever was
 * made, deleting its contents only when the wizard created them.
 */
package com.m7.wide.jstudio.newwizards;

import com.m7.swing.wizard.Wizard;
import com.m7.swing.wizard.WizardPage;
import com.m7.util.UrlUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.project.WebProject;
import com.m7.wide.webapp.WebAppFolderMapper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The wizard of a new web project. Its one page names the project and chooses the folder of its
 * contents: by default a folder of the project's name under the controller's default directory,
 * else any folder, which may hold existing web contents. For an example, the example's contents
 * are copied into the new folder, once its licence, if any, is accepted. The controller makes the
 * project when the values are final ({@link #ensureProject()}) and removes it on cancel.
 */
public class NewProjectWizard extends Wizard {

    private NewProjectController mController;

    private ProjectPage mPage;

    /**
     * Non-null only in example mode; it switches on copying, the empty-folder check and the
     * example title.
     */
    private URL mExampleUrl;

    /**
     * When set, the page shows the licence and requires its acceptance.
     */
    private URL mLicenseUrl;

    private String mExampleName;

    private String mDefaultProjectName;

    private String mCompilerCompliance;

    /**
     * Set only by a successful createProject and cleared when that project is removed; finish and
     * cancel test it.
     */
    private WebProject mWebProject;

    /** the name and folder the project was made with */
    private String mCreatedName;

    private File mCreatedDir;

    /** true when the wizard made the project's contents, so they go with the project */
    private boolean mCreatedContent;

    /**
     * @param controller what the host does to validate, make and remove the project
     */
    public NewProjectWizard(NewProjectController controller) {
        mController = controller;
        setWindowTitle(NewArtifactWizard.getMessage("projectWizard.title"));
    }

    /**
     * @return the controller given to the constructor
     */
    public NewProjectController getController() {
        return mController;
    }

    /**
     * Sets the wizard up for a project of new or existing contents (no example).
     */
    public void initForExistingSource() {
        // The page reads these fields when it is made, so this call or initForExample must come
        // before addPages.
        mExampleUrl = null;
        mLicenseUrl = null;
        mExampleName = null;
        mDefaultProjectName = null;
    }

    /**
     * Sets the wizard up for an example: its contents are copied into the new project's folder.
     *
     * @param exampleUrl a folder, or a zip file, holding the example's contents
     * @param licenseUrl the text of the licence to accept first, or null for none
     * @param exampleName the name of the example, shown in the page title
     * @param defaultProjectName the name proposed for the project, or null
     */
    public void initForExample(URL exampleUrl, URL licenseUrl, String exampleName,
                               String defaultProjectName) {
        mExampleUrl = exampleUrl;
        mLicenseUrl = licenseUrl;
        mExampleName = exampleName;
        mDefaultProjectName = defaultProjectName;
    }

    /**
     * @param level the Java compliance level of the new project ("1.8", "17"), or null for the
     * host's default
     */
    public void setCompilerCompliance(String level) {
        mCompilerCompliance = level;
    }

    /**
     * @return the Java compliance level of the new project, or null
     */
    public String getCompilerCompliance() {
        return mCompilerCompliance;
    }

    /**
     * @return the project made by {@link #ensureProject()}, or null
     */
    public WebProject getWebProject() {
        return mWebProject;
    }

    /**
     * Adds the project page.
     */
    public void addPages() {
        mPage = new ProjectPage();
        addPage(mPage);
    }

    /**
     * Makes the project from the page's values, unless it is made with them already; a project
     * made with other values is removed first. For an example, the example is copied into the
     * folder first. A failure is shown on the page.
     */
    public void ensureProject() {
        // These are the values of the page's last validation; ensureProject relies on the page
        // being complete and rechecks nothing itself.
        String name = mPage.mProjectName;
        File dir = mPage.mProjectDir;
        if (mWebProject != null) {
            // With the same name and folder as the project already made there is nothing to do;
            // any other values first remove that project, with its contents when the wizard
            // created them.
            if (name.equals(mCreatedName) && dir.equals(mCreatedDir)) {
                return;
            }
            deleteCreatedProject();
        }
        // Without an example, a folder that already holds files is taken as the user's existing
        // contents; an example goes into an empty folder, so its copied contents count as created.
        boolean existing = mExampleUrl == null && hasFiles(dir);
        if (mExampleUrl != null) {
            try {
                // A copy failure is logged and shown on the page; no project is made and
                // mWebProject stays null, so finish returns false.
                copyExample(mExampleUrl, dir);
            }
            catch (IOException ex) {
                LogMgr.getUnhandledExceptionLogger().error("NewProjectWizard: " + mExampleUrl, ex);
                mPage.showError(NewArtifactWizard.getMessage("projectPage.exampleFailed", ex.getMessage()));
                return;
            }
        }
        // The one mapping puts the found web root at URI /; e.g. a folder holding
        // app/WEB-INF/web.xml maps app, and a folder holding WEB-INF maps itself as "".
        WebAppFolderMapper.MappingInfo[] mappings = new WebAppFolderMapper.MappingInfo[] {
            new WebAppFolderMapper.MappingInfo(findWebRoot(dir), "/")};
        mWebProject = mController.createProject(name, dir, mappings, existing);
        // A null project from the controller is shown as a failure, and no values are recorded, so
        // the next call tries again.
        if (mWebProject == null) {
            mPage.showError(NewArtifactWizard.getMessage("projectPage.createFailed", name));
            return;
        }
        mCreatedName = name;
        mCreatedDir = dir;
        // Recording the values lets a later call with the same page values skip making the project
        // again; content the user brought is never marked for deletion.
        mCreatedContent = !existing;
    }

    /**
     * Makes the project if it is not made yet.
     *
     * @return true when the project is made
     */
    public boolean performFinish() {
        ensureProject();
        // Finish succeeds only when a project exists after the call, whether just made or made
        // earlier with the same values.
        return mWebProject != null;
    }

    /**
     * Removes the project made so far.
     */
    public boolean performCancel() {
        if (mWebProject != null) {
            deleteCreatedProject();
        }
        // Returns true even after removing a project, so cancel always goes ahead.
        return true;
    }

    private void deleteCreatedProject() {
        // Contents are deleted only when mCreatedContent says the wizard made them, that is new or
        // example contents and never the user's own.
        mController.deleteProject(mWebProject, mCreatedContent);
        mWebProject = null;
        mCreatedName = null;
        mCreatedDir = null;
    }

    private boolean isCreated(String name, File dir) {
        // Lets validation skip the exists and not-empty checks for the project this wizard made,
        // which would otherwise fail against its own result.
        return mWebProject != null && name.equals(mCreatedName) && dir.equals(mCreatedDir);
    }

    private static boolean hasFiles(File dir) {
        // list returns null for a non-folder or a failed read, which counts as empty.
        String[] names = dir.list();
        return names != null && names.length > 0;
    }

    /**
     * @return the project-relative folder of the web root: "" when the folder holds WEB-INF,
     * else the first sub-folder holding WEB-INF/web.xml, else ""
     */
    private static String findWebRoot(File dir) {
        File[] children = dir.listFiles();
        // A folder that cannot be listed, or that holds WEB-INF itself, is its own web root; only
        // direct sub-folders are searched, in listing order, and the first with WEB-INF/web.xml
        // wins.
        if (children == null || new File(dir, "WEB-INF").isDirectory()) {
            return "";
        }
        for (int i = 0; i < children.length; i++) {
            if (new File(children[i], "WEB-INF/web.xml").isFile()) {
                return children[i].getName();
            }
        }
        return "";
    }

    /**
     * Copies an example into a folder: the files of a folder (file: URL), of a folder of a jar
     * (jar: URL ending with "/"), or of a zip file.
     */
    private static void copyExample(URL url, File dir) throws IOException {
        // The target is made absolute and normalized so the containment test below compares like
        // with like.
        Path target = dir.toPath().toAbsolutePath().normalize();
        File folder = UrlUtil.getUrlFile(url);
        if (folder != null && folder.isDirectory()) {
            // Files.walk yields the source first and each folder before its contents; the source
            // relativizes to an empty path that resolves to the target, so folders exist before
            // their files are copied.
            Path source = folder.toPath();
            List paths;
            // The walk is collected and closed before copying, releasing the stream's directory
            // handles.
            try (Stream walk = Files.walk(source)) {
                paths = (List) walk.collect(Collectors.toList());
            }
            for (Iterator iter = paths.iterator(); iter.hasNext();) {
                Path path = (Path) iter.next();
                Path copy = target.resolve(source.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(copy);
                }
                else {
                    // Existing files in the target are overwritten.
                    Files.copy(path, copy, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            return;
        }
        String prefix = "";
        // For a jar URL ending in a slash, prefix takes the entry part and url the jar file
        // itself; any other URL is read whole as a zip with an empty prefix, so every entry is
        // copied.
        if (UrlUtil.isJarUrl(url) && url.getPath().endsWith("/")) {
            prefix = UrlUtil.getJarEntryFromJarUrl(url);
            url = UrlUtil.getJarFileUrl(url);
        }
        try (ZipInputStream in = new ZipInputStream(url.openStream())) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
                // Directory entries are skipped because createDirectories makes each file's
                // parent.
                if (entry.isDirectory() || !entry.getName().startsWith(prefix)) {
                    continue;
                }
                // The prefix is stripped, e.g. prefix ex/ and entry ex/WEB-INF/web.xml give
                // WEB-INF/web.xml; an entry such as ../a that normalizes outside the target stops
                // the copy with an IOException.
                Path copy = target.resolve(entry.getName().substring(prefix.length())).normalize();
                if (!copy.startsWith(target)) {
                    throw new IOException("entry outside the example: " + entry.getName());
                }
                Files.createDirectories(copy.getParent());
                // Copying from the ZipInputStream reads only the current entry's bytes.
                Files.copy(in, copy, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * The name of the project, the folder of its contents and, for an example with a licence,
     * the licence to accept.
     */
    private class ProjectPage extends WizardPage {

        private JTextField mName;

        private JCheckBox mUseDefault;

        private JTextField mDirectory;

        private JCheckBox mAccept;

        /**
         * Set when the licence cannot be read; validateProject then reports it on every check, so
         * the page never completes.
         */
        private String mLicenseError;

        /** the values last validated, read by ensureProject on the host's thread */
        private volatile String mProjectName = "";

        private volatile File mProjectDir;

        ProjectPage() {
            super("ProjectPage");
            // The title and description depend on whether an example was set before the page was
            // made.
            if (mExampleUrl != null) {
                setTitle(NewArtifactWizard.getMessage("projectPage.exampleTitle", mExampleName));
                setDescription(NewArtifactWizard.getMessage("projectPage.exampleDesc"));
            }
            else {
                setTitle(NewArtifactWizard.getMessage("projectPage.title"));
                setDescription(NewArtifactWizard.getMessage("projectPage.desc"));
            }
        }

        protected void createContents() {
            setLayout(new BorderLayout());
            setBorder(EMPTY_BORDER);
            JPanel fields = new JPanel(new GridBagLayout());
            mName = new JTextField(mDefaultProjectName != null ? mDefaultProjectName : "", 30);
            mName.setName("projectName");
            mUseDefault = new JCheckBox(NewArtifactWizard.getMessage("projectPage.useDefault"), true);
            mUseDefault.setName("useDefault");
            mDirectory = new JTextField(30);
            mDirectory.setName("directory");
            // The folder field and browse button stay disabled while the default folder is used.
            mDirectory.setEnabled(false);
            JButton browse = new JButton(NewArtifactWizard.getMessage("projectPage.browse"));
            browse.setName("browse");
            browse.setEnabled(false);
            addRow(fields, 0, new JLabel(NewArtifactWizard.getMessage("projectPage.name")), mName, null);
            addRow(fields, 1, null, mUseDefault, null);
            addRow(fields, 2, new JLabel(NewArtifactWizard.getMessage("projectPage.directory")), mDirectory,
                   browse);
            add(fields, BorderLayout.NORTH);
            if (mLicenseUrl != null) {
                JTextArea license = new JTextArea(12, 50);
                license.setName("license");
                license.setEditable(false);
                license.setLineWrap(true);
                license.setWrapStyleWord(true);
                // The licence is read as UTF-8; a read failure leaves the area empty and is
                // recorded for validation.
                try (InputStream in = mLicenseUrl.openStream()) {
                    license.setText(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
                catch (IOException ex) {
                    mLicenseError = NewArtifactWizard.getMessage("projectPage.licenseFailed", mLicenseUrl);
                    LogMgr.getUnhandledExceptionLogger().error(mLicenseError, ex);
                }
                // Moves the view to the start of the licence.
                license.setCaretPosition(0);
                mAccept = new JCheckBox(NewArtifactWizard.getMessage("projectPage.accept"));
                mAccept.setName("acceptLicense");
                // Ticking acceptance revalidates, because acceptance is the page's last check.
                mAccept.addActionListener(e -> validateProject());
                add(new JScrollPane(license), BorderLayout.CENTER);
                add(mAccept, BorderLayout.SOUTH);
            }
            mUseDefault.addActionListener(e -> {
                mDirectory.setEnabled(!mUseDefault.isSelected());
                browse.setEnabled(!mUseDefault.isSelected());
                // Switching back to the default rewrites the folder field from the name; switching
                // away leaves the default path in place as a starting point.
                showDefaultDirectory();
                validateProject();
            });
            browse.addActionListener(e -> {
                JFileChooser chooser = new JFileChooser(mDirectory.getText());
                chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                // A chosen folder is written into the field, whose listener then revalidates.
                if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                    mDirectory.setText(chooser.getSelectedFile().getPath());
                }
            });
            // Name changes also rewrite the default folder.
            mName.getDocument().addDocumentListener(new Validator(true));
            mDirectory.getDocument().addDocumentListener(new Validator(false));
            showDefaultDirectory();
            validateProject();
        }

        private void addRow(JPanel panel, int row, JLabel label, Component field, Component button) {
            GridBagConstraints c = new GridBagConstraints();
            c.gridy = row;
            c.insets = new Insets(2, 2, 2, 2);
            // The label takes the next free column, the field column 1 with all spare width, and a
            // button column 2 at its own width; a row without a label leaves column 0 empty.
            c.anchor = GridBagConstraints.WEST;
            if (label != null) {
                panel.add(label, c);
            }
            c.gridx = 1;
            c.weightx = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            panel.add(field, c);
            if (button != null) {
                c.gridx = 2;
                c.weightx = 0;
                panel.add(button, c);
            }
        }

        /**
         * Shows why the project cannot be made; the page is incomplete until its values change.
         */
        void showError(String message) {
            // Called by ensureProject; the next field change runs validateProject, which may clear
            // the error.
            setErrorMessage(message);
            setPageComplete(false);
        }

        /**
         * Shows the default folder, which follows the name, while it is used.
         */
        private void showDefaultDirectory() {
            if (mUseDefault.isSelected()) {
                mDirectory.setText(getDefaultDirectory().getPath());
            }
        }

        private File getDefaultDirectory() {
            return new File(mController.getNewProjectDefaultDirectory(), mName.getText().trim());
        }

        private void validateProject() {
            String name = mName.getText().trim();
            // With the default in use, the folder is recomputed from the name, whatever the field
            // shows.
            String dirText = mUseDefault.isSelected() ? getDefaultDirectory().getPath()
                : mDirectory.getText().trim();
            File dir = new File(dirText).getAbsoluteFile();
            // Stored before checking, so ensureProject gets the last values even when they were
            // rejected.
            mProjectName = name;
            mProjectDir = dir;
            String error = null;
            // Checks run in order and the first error is kept: name, folder, the controller's
            // location check, existing project, non-empty example folder, licence read, licence
            // acceptance.
            if (name.length() == 0) {
                error = NewArtifactWizard.getMessage("projectPage.noName");
            }
            else if (dirText.length() == 0) {
                error = NewArtifactWizard.getMessage("projectPage.noDirectory");
            }
            else {
                // the name is checked there first, so that it is valid for projectExists
                error = mController.validateProjectLocation(name, dir);
            }
            if (error == null && !isCreated(name, dir) && mController.projectExists(name)) {
                error = NewArtifactWizard.getMessage("projectPage.exists", name);
            }
            // An example is copied only into an empty folder, unless it is the folder this wizard
            // already filled.
            if (error == null && mExampleUrl != null && !isCreated(name, dir) && hasFiles(dir)) {
                error = NewArtifactWizard.getMessage("projectPage.notEmpty", dir.getPath());
            }
            if (error == null) {
                error = mLicenseError;
            }
            if (error == null && mAccept != null && !mAccept.isSelected()) {
                error = NewArtifactWizard.getMessage("projectPage.acceptLicense");
            }
            setErrorMessage(error);
            setPageComplete(error == null);
        }

        /**
         * Validates the page on each change of a field; a change of the name also moves the
         * default folder.
         */
        private class Validator implements DocumentListener {

            private boolean mIsName;

            Validator(boolean isName) {
                mIsName = isName;
            }

            public void insertUpdate(DocumentEvent e) {
                changed();
            }

            public void removeUpdate(DocumentEvent e) {
                changed();
            }

            public void changedUpdate(DocumentEvent e) {
                changed();
            }

            private void changed() {
                if (mIsName) {
                    // Setting the folder text fires the folder field's own Validator, so one
                    // keystroke can validate more than once; each run reads only the current
                    // fields, so the result is the same.
                    showDefaultDirectory();
                }
                validateProject();
            }
        }
    }
}
