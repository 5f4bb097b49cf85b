/*
 * A one-page JFace wizard that collects the library's name and an optional jars folder.
 * performFinish resolves every required jar of the chosen facet version, either from that folder
 * or from the download cache. It then has the WsLibraryManager named by the config copy those jars
 * into a new library. The facet version is fixed in the constructor, and the page reads the same
 * JarLibInfo for its title, default name and jar list.
 */
package com.m7.wide.eclipse.library;

import com.m7.util.StringUtil;
import com.m7.wide.webapp.jarlib.JarLibInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Makes a library of a {@link WsLibraryManager} for a facet version: its jars, as the library's
 * metadata lists them, are taken from a folder the user names, or else downloaded from the
 * metadata's addresses into the download folder (a jar downloaded before is not downloaded
 * again).
 */
public class NewWsLibraryWizard extends Wizard {

    private WsLibraryConfig mConfig;

    private JarLibInfo mJarLibInfo;

    private WsLibrary mLibrary;

    private LibraryPage mPage;

    /**
     * @param config the metadata of the library
     * @param facetVersion the facet version the library is for; the metadata must know it
     */
    public NewWsLibraryWizard(WsLibraryConfig config, String facetVersion) {
        mConfig = config;
        // Every later step reads this info, so an unknown facet version leaves the wizard
        // unusable.
        mJarLibInfo = config.getJarLibInfo(facetVersion);
        setWindowTitle("New Library");
    }

    /**
     * Adds the page of the library's name and jars.
     */
    public void addPages() {
        mPage = new LibraryPage();
        addPage(mPage);
    }

    /**
     * Gathers the jars and makes the library; a failure is shown on the page.
     *
     * @return false when the library could not be made
     */
    public boolean performFinish() {
        try {
            // Jars are resolved in the order the metadata lists them, and the first jar that fails
            // stops the finish.
            List jars = new ArrayList();
            List required = mJarLibInfo.getAllRequiredJars();
            for (int i = 0; i < required.size(); i++) {
                jars.add(getJar((JarLibInfo.LibraryJar) required.get(i), mPage.getFolder()));
            }
            mLibrary = new WsLibraryManager(mConfig.getLibraryManagerName()).createWsLibrary(
                mPage.getLibraryName(), mJarLibInfo.getVersion(), mJarLibInfo.getBeaUrlVersion(), jars);
            return true;
        }
        catch (IOException ex) {
            // Returning false keeps the dialog open with the error shown on the page, so the user
            // can pick a folder and try again.
            mPage.setErrorMessage(ex.getMessage());
            return false;
        }
    }

    /**
     * @return the library made, once the wizard finished; else null
     */
    public WsLibrary getWsLibrary() {
        return mLibrary;
    }

    /**
     * @return the jar in folder, or else the jar downloaded into the download folder
     */
    private File getJar(JarLibInfo.LibraryJar jar, File folder) throws IOException {
        // A chosen folder replaces downloading entirely: each required jar must be directly in it,
        // with no fallback to a download.
        if (folder != null) {
            File file = new File(folder, jar.getJarName());
            if (!file.isFile()) {
                throw new IOException(jar.getJarName() + " is not in " + folder);
            }
            return file;
        }
        // Downloading needs both the jar's address and a download folder. Without either, the only
        // way forward is a folder.
        if (jar.getUrl() == null || mConfig.getDownloadScratchLocation() == null) {
            throw new IOException(jar.getJarName() + " cannot be downloaded: choose its folder");
        }
        // Cached jars are grouped by version, e.g. <download folder>/<BeaUrlVersion>/<jar name>,
        // so different versions never share a file.
        File dir = new File(mConfig.getDownloadScratchLocation(), mJarLibInfo.getBeaUrlVersion());
        File file = new File(dir, jar.getJarName());
        // An existing file counts as a finished download and is reused without being checked
        // again.
        if (!file.isFile()) {
            dir.mkdirs();
            // The download goes to a ".part" file and is renamed only when complete. An
            // interrupted download therefore never passes the isFile test above as a cached jar.
            File part = new File(dir, jar.getJarName() + ".part");
            try (InputStream in = jar.getUrl().openStream()) {
                Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            catch (IOException ex) {
                part.delete();
                throw new IOException("cannot download " + jar.getUrl() + ": " + ex.getMessage(), ex);
            }
            Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    /**
     * The name of the library and the folder of its jars.
     */
    private class LibraryPage extends WizardPage {

        private Text mName;

        private Text mFolder;

        LibraryPage() {
            super("library");
            // A null label yields no prefix. Otherwise the label is followed by one space, e.g.
            // "JSTL 1.2".
            String label = mConfig.getLibraryLabel() == null ? "" : mConfig.getLibraryLabel() + " ";
            setTitle("New " + label + mJarLibInfo.getVersion() + " Library");
            setDescription("Name the library, and choose the folder of its jars or leave it empty "
                           + "to download them.");
        }

        public void createControl(Composite parent) {
            Composite composite = new Composite(parent, SWT.NONE);
            composite.setLayout(new GridLayout(3, false));
            new Label(composite, SWT.NONE).setText("Name:");
            mName = new Text(composite, SWT.BORDER);
            mName.setLayoutData(span(2));
            String label = mConfig.getLibraryLabel() == null ? "" : mConfig.getLibraryLabel() + " ";
            // The proposed name is the label plus the BeaUrlVersion, which the user may edit.
            mName.setText(label + mJarLibInfo.getBeaUrlVersion());
            new Label(composite, SWT.NONE).setText("Jars folder:");
            mFolder = new Text(composite, SWT.BORDER);
            mFolder.setLayoutData(span(1));
            Button browse = new Button(composite, SWT.PUSH);
            browse.setText("Browse...");
            browse.addListener(SWT.Selection, event -> {
                // open() returns null when the dialog is cancelled, and the field is then left as
                // it was.
                String dir = new DirectoryDialog(getShell()).open();
                if (dir != null) {
                    mFolder.setText(dir);
                }
            });
            List names = new ArrayList();
            for (Object jar : mJarLibInfo.getAllRequiredJars()) {
                names.add(((JarLibInfo.LibraryJar) jar).getJarName());
            }
            Label jars = new Label(composite, SWT.WRAP);
            jars.setText("Jars: " + StringUtil.listToStr(names, ", "));
            jars.setLayoutData(span(3));
            // Every edit of either field revalidates, so the error message and the Finish button
            // follow the typing.
            mName.addListener(SWT.Modify, event -> validate());
            mFolder.addListener(SWT.Modify, event -> validate());
            setControl(composite);
            // Validating once at creation marks the page incomplete before any typing, e.g. when
            // the proposed name already exists.
            validate();
        }

        String getLibraryName() {
            return mName.getText().trim();
        }

        /**
         * @return the folder of the jars, or null to download them
         */
        File getFolder() {
            String folder = mFolder.getText().trim();
            return folder.length() == 0 ? null : new File(folder);
        }

        private void validate() {
            String name = getLibraryName();
            String error = null;
            // The name becomes a folder name under the manager, so it must be non-empty and
            // contain no path separators.
            if (name.length() == 0 || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0) {
                error = "Enter a library name without slashes.";
            }
            else if (new WsLibraryManager(mConfig.getLibraryManagerName()).getWsLibrary(name) != null) {
                error = "A library named " + name + " exists.";
            }
            else if (getFolder() != null && !getFolder().isDirectory()) {
                error = "The folder " + getFolder() + " does not exist.";
            }
            setErrorMessage(error);
            setPageComplete(error == null);
        }

        private GridData span(int columns) {
            GridData gd = new GridData(GridData.FILL_HORIZONTAL);
            gd.horizontalSpan = columns;
            return gd;
        }
    }
}
