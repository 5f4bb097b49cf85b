package com.m7.wide.jsp.newwizards;

import com.m7.swing.wizard.WizardPage;
import com.m7.util.FileUtil;
import com.m7.util.ReflectionUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.WideEnv;
import com.m7.wide.eclipse.Util;
import com.m7.wide.eclipse.dialog.SwingWizardPageWrapper;
import com.m7.wide.eclipse.jstudio.Plugin;
import com.m7.wide.eclipse.util.ExtensionPointUtil;
import com.m7.wide.jstudio.newwizards.NewArtifactWizard;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentException;
import com.m7.wide.mldoc.DocumentFactory;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.webapp.WebApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStreamWriter;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Preferences;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jst.jsp.core.internal.JSPCorePlugin;
import org.eclipse.jst.jsp.ui.internal.Logger;
import org.eclipse.jst.jsp.ui.internal.wizard.NewJSPTemplatesWizardPage;
import org.eclipse.jst.jsp.ui.internal.wizard.NewJSPWizard;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.WizardNewFileCreationPage;
import org.eclipse.ui.ide.IDE;
import org.osgi.framework.Bundle;

/**
 * Wizard for new JSP file artifact.
 */
public class NewJSPFileWizard extends NewJSPWizard {

    /**
     * Found by type among the stock pages in addPages. If it stays null, no contributors are
     * loaded and performFinish uses the stock finish.
     */
    private WizardNewFileCreationPage mNewFilePage;

    private NewJSPTemplatesWizardPage mNewFileTemplatesPage;

    /**
     * Stays null unless addPages gets as far as loading contributors. After that it holds only the
     * contributors whose plugin is enabled.
     */
    private List mContributors;

    /**
     * Null when built by the no-argument constructor. addPages then takes it from the current
     * selection.
     */
    private WebApp mWebApp;

    private boolean mIsOpenEditor = true;

    /**
     * Set only once performFinishBusy has created a file. interact reads it after the dialog
     * closes.
     */
    private IFile mCreatedFile;

    /**
     * Constructor.
     */
    public NewJSPFileWizard() {
        // The web app is taken from the workbench selection when the pages are added.
        this(null);
    }

    /**
     * Constructor.
     * @param webApp context in which new file is being added
     */
    public NewJSPFileWizard(WebApp webApp) {
        mWebApp = webApp;
    }

    /**
     * Bring up the UI and let the user add a new JSP file, returning the File
     * of the newly added file or null on cancel.
     * @param webApp context in which new file is being added
     * @param openEditor if true then the created file is opened for editing;
     *      otherwise it is not edited after creation
     * @return the File of the newly added file or null on cancel
     */
    public static File interact(WebApp webApp, boolean openEditor) {
        // webApp must not be null. The root resource becomes the wizard's initial selection.
        IProject eproject = webApp.getProject().getEclipseProject();
        IResource rsrc = Util.UrlToResource(eproject, webApp.getRootUrl());
        NewJSPFileWizard wizard = new NewJSPFileWizard(webApp);
        wizard.init(Plugin.getDefault().getWorkbench(),
            new StructuredSelection(rsrc));
        wizard.setOpenEditor(openEditor);
        // Display.getCurrent() returns null off the UI thread, so interact must be called on the
        // UI thread.
        WizardDialog dialog = new WizardDialog(Display.getCurrent().getActiveShell(), wizard);
        dialog.create();
        dialog.open();
        // An OK return code is not enough on its own. The stock fallback finish and a failed
        // createNewFile both close the dialog while mCreatedFile is still null.
        if (dialog.getReturnCode() == Window.OK && wizard.mCreatedFile != null) {
            return wizard.mCreatedFile.getRawLocation().toFile();
        }
        return null;
    }

    /**
     * Specify whether the file is opened after creation.
     * @param open if true then open the file after create; otherwise, do not
     *      open after create
     */
    public void setOpenEditor(boolean open) {
        mIsOpenEditor = open;
    }

    /**
     * Content adjuster.
     * @param content
     * @param url URL designated (a possibly non-existent) file to contain the
     *      content
     * @return updated content
     */
    protected String adjustContent(String content, URL url) {
        // Null becomes "", so callers always get a non-null string back.
        if (content == null) {
            content = "";
        }
        // With no contributors, no document is built and the text passes through unchanged.
        if (mContributors == null || mContributors.isEmpty()) {
            return content;
        }
        Document document;
        try {
            // If the document cannot be created, the error is logged and the template text is used
            // as is.
            document = DocumentFactory.createDocument(url, mWebApp, false);
        } catch (DocumentException ex) {
            LogMgr.getUnhandledExceptionLogger().error("NewJSPFileWizard.adjustContent", ex);
            return content;
        }
        document.setText(content);
        // The modification count is compared once after all contributors ran,
        // so a later contributor sees the changes of the earlier ones.
        int modifCount = document.getModifCount();
        Iterator iter = mContributors.iterator();
        while (iter.hasNext()) {
            NewJSPWizardContributor contributor = (NewJSPWizardContributor)iter.next();
            contributor.addContent(document);
        }
        if (modifCount != document.getModifCount()) {
            // Only regenerate the text when a contributor changed the document.
            content = DocumentUtil.getDocSourceText(document).toString();
        }
        return content;
    }

    /**
     * Parses the already adjusted text, so directives added by contributors count. Returns null
     * when there are no contributors or the document cannot be created; the caller then uses the
     * preference.
     */
    private String getDocCharset(String content, URL url) {
        if (mContributors == null || mContributors.isEmpty()) {
            return null;
        }
        Document document;
        try {
            document = DocumentFactory.createDocument(url, mWebApp, false);
        } catch (DocumentException ex) {
            LogMgr.getUnhandledExceptionLogger().error("NewJSPFileWizard.adjustContent", ex);
            return null;
        }
        document.setText(content);
        return document.getCharsetName();
    }

    /**
     * @see org.eclipse.jface.wizard.IWizard#addPages
     */
    @Override
    public void addPages() {
        // The stock pages come first and are matched by type, not by position.
        super.addPages();
        IWizardPage[] pages = getPages();
        for (int i = 0; i < pages.length; i++) {
            if (pages[i] instanceof WizardNewFileCreationPage) {
                mNewFilePage = (WizardNewFileCreationPage)pages[i];
            } else if (pages[i] instanceof NewJSPTemplatesWizardPage) {
                mNewFileTemplatesPage = (NewJSPTemplatesWizardPage)pages[i];
            }
        }
        // Without both stock pages, contributors are not loaded, so adjustContent passes text
        // through and performFinish uses the stock finish.
        if (mNewFilePage == null || mNewFileTemplatesPage == null) {
            return;
        }
        // If a web app wasn't specified, attempt to determine it from the
        // current selection.
        if (mWebApp == null) {
            // Contributors are constructed with the web app, so none are loaded when it cannot be
            // found.
            mWebApp = NewArtifactWizard.getSelectedWebApp();
            if (mWebApp == null) {
                return;
            }
        }
        mContributors = getContributors();
        Iterator iter = mContributors.iterator();
        while (iter.hasNext()) {
            NewJSPWizardContributor contributor = (NewJSPWizardContributor)iter.next();
            // Disabled contributors are removed, not just skipped, so adjustContent never calls
            // them.
            if (!(contributor.getPlugin().isEnabled())) {
                iter.remove();
                continue;
            }
            WizardPage[] contributorPages = contributor.getPages();
            for (int i = 0; i < contributorPages.length; i++) {
                WizardPage page = contributorPages[i];
                // Contributor pages follow the stock pages, in contributor order.
                addPage(new SwingWizardPageWrapper(page));
                page.createPageContents();
            }
        }
    }

    /**
     * @see org.eclipse.ui.IWizard#performFinish
     */
    @Override
    public boolean performFinish() {
        // Stock pages are missing, so the stock behaviour is used.
        if (mNewFilePage == null || mNewFileTemplatesPage == null) {
            return super.performFinish();
        }
        // Save the template page preferences and fetch the chosen template text
        final String templateString;
        try {
            // These are called by name through reflection. Any failure, including a missing
            // method, falls back to the stock finish.
            ReflectionUtil.invoke(mNewFileTemplatesPage,
                "saveLastSavedPreferences", null, null);
            templateString = (String)ReflectionUtil.invoke(
                mNewFileTemplatesPage,
                "getTemplateString", null, null);
        } catch (Exception ex) {
            LogMgr.getUnhandledExceptionLogger().error("NewJSPFileWizard.performFinish: ", ex);
            return super.performFinish();
        }
        // Create the file while showing the busy state
        WideEnv.getEnv().runBusy(new Runnable() {
            public void run() {
                performFinishBusy(templateString);
            }
        });
        return true;
    }

    /**
     * Creates the file, writes the template content to it and optionally opens
     * it in the editor.
     */
    private void performFinishBusy(String templateString) {

        // fix the file name, add default extension
        String fileName = mNewFilePage.getFileName();
        // Any dot counts as an extension: "index" becomes "index.jsp" when the preference is
        // "jsp", while "my.page" is kept as is.
        if (fileName.lastIndexOf('.') == -1) {
            StringBuffer newFileName = new StringBuffer(fileName);
            Preferences preference = JSPCorePlugin.getDefault().getPluginPreferences();
            String ext = preference.getString("defaultExtension");
            newFileName.append(".");
            newFileName.append(ext);
            // Written back to the page so that createNewFile uses the extended name.
            mNewFilePage.setFileName(newFileName.toString());
        }

        // create the new file
        IFile file = mNewFilePage.createNewFile();
        // No file was created, so mCreatedFile stays null and no editor opens.
        if (file == null) {
            return;
        }
        // Contributors and the charset lookup see the real target location of the file.
        URL url = FileUtil.getFileUrl(file.getLocation().toFile());

        // give extenders a chance to adjust the content
        templateString = adjustContent(templateString, url);

        // write the content to the file
        if (templateString != null) {
            Preferences preference = JSPCorePlugin.getDefault().getPluginPreferences();


            // Look for the charset in the JSP directives first. If we find the
            // charset, we use it. Otherwise, we use the one from the
            // preferences.
            String charSet = getDocCharset(templateString, url);

            // couldn't find the charset in the JSP document, then we'll check for it in the
            // preferences
            if (charSet == null) {
                charSet = preference.getString("outputCodeset");
            }
            try {
                ByteArrayOutputStream outputStream= new ByteArrayOutputStream();
                OutputStreamWriter outputStreamWriter= null;
                // A blank name means the platform default encoding.
                if (charSet == null || charSet.trim().equals("")) {
                    outputStreamWriter= new OutputStreamWriter(outputStream);
                }
                else {
                    // An unknown charset name throws here. The exception is caught below, and the
                    // file keeps whatever createNewFile wrote.
                    outputStreamWriter=
                        new OutputStreamWriter(outputStream, charSet);
                }
                outputStreamWriter.write(templateString);
                outputStreamWriter.flush();
                // Closing flushes the encoder before the bytes are taken.
                outputStreamWriter.close();
                ByteArrayInputStream inputStream = new ByteArrayInputStream(
                    outputStream.toByteArray());
                // force=true overwrites even when the workspace is out of sync; keepHistory=false
                // adds no local history entry.
                file.setContents(inputStream, true, false, null);
                inputStream.close();
            } catch (Exception e) {
                LogMgr.getUnhandledExceptionLogger().error("NewJSPFileWizard.performFinish", e);
            }
        }
        // This is set even when writing the content failed, because the file already exists.
        mCreatedFile = file;
        // open the file in the editor
        if (mIsOpenEditor) {
            openEditor(file);
        }
    }

    /**
     * Opens an editor on the given file.
     */
    private void openEditor(IFile file) {
        try {
            IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
            IDE.openEditor(page, file, true);
        } catch (PartInitException ex) {
            Logger.log(Logger.WARNING_DEBUG, ex.getMessage(), ex);
        }
    }

    /**
     * Each extension's class must have a public constructor taking a WebApp. Failures are logged
     * and that extension is skipped, so the list may be empty.
     */
    private List getContributors() {

        List contributors = new ArrayList();

        IConfigurationElement[] elements = ExtensionPointUtil.getConfigurationElementsFor(
            "com.m7.nitrox.newJSPWizard", "wizardContributor");
        for (int i = 0; i < elements.length; i++) {
            IConfigurationElement ce = elements[i];
            String className = ce.getAttribute("class");
            // The class is loaded through the contributing bundle, not this plugin's class loader.
            Bundle pluginBundle = Platform.getBundle(ce.getNamespaceIdentifier());
            try {
                Class providerClass = pluginBundle.loadClass(className);
                Constructor constructor = providerClass.getConstructor(
                    new Class[]{WebApp.class});
                contributors.add(constructor.newInstance(
                    new Object[]{mWebApp}));
            } catch (Exception ex) {
                LogMgr.getUnhandledExceptionLogger().error("NewJSPFileWizard.addPages", ex);
            }
        }
        return contributors;
    }

}
