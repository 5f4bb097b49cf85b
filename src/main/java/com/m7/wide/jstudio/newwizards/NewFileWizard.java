/*
 * Base of the wizards that make a single file in the web app. Its FilePage edits a folder, given
 * as a web-app URI, and a file name, and it revalidates on every keystroke. The name must be
 * present, must carry the required extension, must lie under a permitted root and must not exist
 * yet. getFile turns the fields into a File, which performFinish fills with the subclass's content
 * as UTF-8 through the host and then opens.
 */
package com.m7.wide.jstudio.newwizards;

import com.m7.swing.wizard.WizardPage;
import com.m7.util.FileUtil;
import com.m7.util.UrlUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.UrlMarker;
import com.m7.wide.WideEnv;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A wizard that makes one file in the web app: its first page chooses the folder (under the
 * allowed roots) and the name (with the required extension); finish writes the content to the
 * file and opens it.
 */
public abstract class NewFileWizard extends NewArtifactWizard {

    private FilePage mFilePage;

    /**
     * @return the folders the new file must lie under; by default the web content root
     */
    protected URL[] getRestrictedRootUrls() {
        // Only the first root seeds the folder field; validation accepts any of them.
        return new URL[] {getWebApp().getRootUrl()};
    }

    /**
     * @return the extension the file must have, without the dot, or null for any
     */
    protected String getStrictExtension() {
        return null;
    }

    /**
     * Adds the page choosing the file; subclasses add their pages after it.
     */
    public void addPages() {
        mFilePage = new FilePage();
        addPage(mFilePage);
    }

    /**
     * @return the text of the new file; by default empty
     */
    protected String computeFileContent() {
        return "";
    }

    /**
     * @return the file chosen on the first page, with the extension added
     */
    public File getFile() {
        return mFilePage.getFile();
    }

    /**
     * Writes the content to the file through the host, then opens it.
     */
    public boolean performFinish() {
        File file = getFile();
        try {
            String content = computeFileContent();
            // The content is encoded as UTF-8 and handed to the host as a stream rather than
            // written here.
            WideEnv.getEnv().setFileContent(file, new ByteArrayInputStream(content.getBytes("UTF-8")));
            new UrlMarker(FileUtil.getFileUrl(file), getWebApp()).open();
            return true;
        }
        catch (Exception ex) {
            LogMgr.getUnhandledExceptionLogger().error("NewFileWizard.performFinish: " + file, ex);
            return false;
        }
    }

    /**
     * The folder (a web-app path) and name of the new file.
     */
    private class FilePage extends WizardPage {

        private JTextField mFolder;

        private JTextField mName;

        FilePage() {
            super("FilePage");
            setTitle(getWindowTitle());
            setDescription(getMessage("filePage.desc"));
        }

        protected void createContents() {
            setLayout(new BorderLayout());
            setBorder(EMPTY_BORDER);
            JPanel fields = new JPanel(new GridLayout(2, 2, 5, 5));
            // The folder starts as the first permitted root, written as a URI of the web app.
            mFolder = new JTextField(getWebApp().makeAbsoluteUri(getRestrictedRootUrls()[0]), 30);
            mFolder.setName("folder");
            mName = new JTextField(30);
            mName.setName("fileName");
            fields.add(new JLabel(getMessage("filePage.folder")));
            fields.add(mFolder);
            fields.add(new JLabel(getMessage("filePage.name")));
            fields.add(mName);
            add(fields, BorderLayout.NORTH);
            // One listener serves both fields, since validation looks at both.
            DocumentListener validator = new DocumentListener() {
                public void insertUpdate(DocumentEvent e) {
                    validateFile();
                }

                public void removeUpdate(DocumentEvent e) {
                    validateFile();
                }

                public void changedUpdate(DocumentEvent e) {
                    validateFile();
                }
            };
            mFolder.getDocument().addDocumentListener(validator);
            mName.getDocument().addDocumentListener(validator);
            // Validates once right away, so the empty name marks the page incomplete from the
            // start.
            validateFile();
        }

        File getFile() {
            createPageContents();
            String name = mName.getText().trim();
            String ext = getStrictExtension();
            // An extension is added only when the name has none; e.g. index with jsp gives
            // index.jsp, while index.html is left for validateFile to reject.
            if (ext != null && name.indexOf('.') < 0) {
                name += "." + ext;
            }
            String folder = mFolder.getText().trim();
            // A folder the web app can resolve as a URI becomes that URL's file; otherwise its
            // text is taken as a path relative to the web-app root's folder.
            URL url = getWebApp().resolveUri(folder);
            File dir = url != null ? UrlUtil.getUrlFile(url)
                : new File(UrlUtil.getUrlFile(getWebApp().getRootUrl()), folder);
            return new File(dir, name);
        }

        private void validateFile() {
            String error = null;
            String name = mName.getText().trim();
            String ext = getStrictExtension();
            if (name.isEmpty()) {
                error = getMessage("filePage.noName");
            }
            else if (ext != null && name.indexOf('.') >= 0 && !name.endsWith("." + ext)) {
                error = getMessage("filePage.extension", ext);
            }
            else if (!isUnderRoots(getFile().getParentFile())) {
                error = getMessage("filePage.outside", mFolder.getText().trim());
            }
            else if (getFile().exists()) {
                error = getMessage("filePage.exists", getFile().getName());
            }
            setErrorMessage(error);
            setPageComplete(error == null);
        }

        private boolean isUnderRoots(File dir) {
            URL dirUrl = FileUtil.getFileUrl(dir);
            URL[] roots = getRestrictedRootUrls();
            for (int i = 0; i < roots.length; i++) {
                // A folder counts when it is a root itself or lies below one.
                if (roots[i].sameFile(dirUrl) || UrlUtil.isParentUrl(roots[i], dirUrl)) {
                    return true;
                }
            }
            return false;
        }
    }
}
