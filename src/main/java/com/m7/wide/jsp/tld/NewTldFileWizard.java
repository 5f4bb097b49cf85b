/*
 * Creates a new TLD file in a wizard and can also register that file in the web application's
 * web.xml. addPages appends TagLibPage and WebXmlPage after the base pages. TagLibPage loads a
 * template chosen by the plugin's JSP version and lets a tag editor change a detached copy of its
 * taglib root. When the file content is built, computeFileContent puts that edited copy back into
 * the template text. After the base finish writes the file, performFinish can add a taglib entry
 * to web.xml using the URI from WebXmlPage. A stored preference remembers the web.xml choice
 * between runs.
 */
package com.m7.wide.jsp.tld;

import com.m7.swing.wizard.WizardPage;
import com.m7.util.FileUtil;
import com.m7.util.SpringTableHelper;
import com.m7.util.UrlUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.WideEnv;
import com.m7.wide.doceditor.DocRetriever;
import com.m7.wide.doceditor.XmlTagInserter;
import com.m7.wide.eclipse.dialog.SwingWizardWrapper;
import com.m7.wide.jsp.JSPResourceUtil;
import com.m7.wide.jsp.JspPlugin;
import com.m7.wide.jsp.resources.ResourceKeys;
import com.m7.wide.jstudio.newwizards.NewFileWizard;
import com.m7.wide.jwebapp.JavaWebApp;
import com.m7.wide.jwebapp.config.ConfigTagLibElem;
import com.m7.wide.jwebapp.config.WebAppConfigDoc;
import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.DocumentException;
import com.m7.wide.mldoc.DocumentFactory;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.tagedit.TagEditor;
import com.m7.wide.tagedit.TagEditorFactory;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.net.URL;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

import org.eclipse.ui.INewWizard;

/**
 * Wizard that creates a tld file.
 */
public class NewTldFileWizard extends NewFileWizard
{
    /**
     * Set only in addPages; checkTagLibDefaults and computeFileContent dereference it, so both
     * need addPages to have run first.
     */
    private TagLibPage mTagLibPage;
    private WebXmlPage mWebXmlPage;
    
    /**
     * Holds whether the web.xml checkbox is ticked. It is read with a default of true and
     * rewritten each time the box toggles.
     */
    private static final String UPDATE_XML_PREF_KEY = "newWizard.tldfile.updateXml";
    

    public NewTldFileWizard()
    {
        setWindowTitle(JSPResourceUtil.getInstance().getMessage(
                                        ResourceKeys.tldBaseName(),
                                        "newWizard.tldfile.windowTitle"));
    }

    // create a TldDocument associated with the tld template.
    // the actual template is based on jsp level.
    private TldDocument getTldTemplateDoc()
    {
        JspPlugin plugin = (JspPlugin)getPlugin();
        int jspVer = plugin.getJSPVersion();
        // Chooses the template by the plugin's JSP version: 1.1 gives 1_1.tld, 1.2 gives 1_2.tld,
        // and any other value falls back to the 2.0 template.
        String fileName;
        if (jspVer == JspPlugin.VERSION_1_1)
            fileName = "1_1.tld"; //$NON-NLS-1$
        else if (jspVer == JspPlugin.VERSION_1_2)
            fileName = "1_2.tld"; //$NON-NLS-1$
        else
            fileName = "2_0.tld"; //$NON-NLS-1$
        // The template is resolved relative to the plugin's metadata URL, so a JSP 1.2 plugin
        // loads templates/1_2.tld next to that metadata.
        URL docUrl = UrlUtil.resolveUri(plugin.getMetaData().getUrl(),
                                        "templates/" + fileName); //$NON-NLS-1$
        try
        {
            // Any DocumentException is logged and null is returned; TagLibPage.createContents
            // treats null as "no editor".
            return (TldDocument)DocumentFactory.createDocument(
                                                    docUrl, plugin.getWebApp());
        }
        catch (DocumentException ex)
        {
            LogMgr.getUnhandledExceptionLogger().error(
                            "NewTldFileWizard.getTldTemplateDoc", ex); //$NON-NLS-1$
            return null;
        }
    }

    /**
     * Fills in each value that is still missing from the edited taglib copy, using the new file's
     * base name. For example, "mytags.tld" gives uri and short name "mytags" and version "1.0".
     * Existing values are kept, so a second call changes nothing. Returns true only if something
     * was set, which is how TagLibPage.entering decides whether to refresh its editor.
     */
    private boolean checkTagLibDefaults()
    {
        boolean changed = false;
        TldTagLibElem tldTagLib = mTagLibPage.getTldTagLib();
        if (tldTagLib == null)
            return changed;
        // Defaults only replace nulls, so if the file is renamed after the first fill, uri and
        // short name keep the earlier name.
        String name = FileUtil.removeFileExtension(getFile().getName());
        if (tldTagLib.getUri() == null)
        {
            tldTagLib.setUri(name);
            changed = true;
        }
        if (tldTagLib.getShortName() == null)
        {
            tldTagLib.setShortName(name);
            changed = true;
        }
        if (tldTagLib.getTagLibVersion() == null)
        {
            tldTagLib.setTagLibVersion("1.0"); //$NON-NLS-1$
            changed = true;
        }
        return changed;
    }

    public String getPluginType()
    {
        return "com.m7.webapp.plugin.jsp"; //$NON-NLS-1$
    }

    /**
     * The roots offered for the new file come from the web app folder mapper's
     * getWebInfUrls(true).
     */
    protected URL[] getRestrictedRootUrls()
    {
        return getPlugin().getWebApp().getFolderMapper().getWebInfUrls(true);
    }

    protected String getStrictExtension()
    {
        return "tld"; //$NON-NLS-1$
    }

    ////////////////////// Wizard ///////////////////////////

    /** 
     * Create initial pages.
     */
    public void addPages()
    {
        // Calling super first keeps the base class's pages ahead of the two pages added here.
        super.addPages();
        mTagLibPage = new TagLibPage();
        addPage(mTagLibPage);
        mWebXmlPage = new WebXmlPage();
        addPage(mWebXmlPage);
    }
    
    /**
     * Compute the file content.  If we have a tag library element, it 
     * means we've setup a tag library table previously, so we need to insert 
     * this tag library element to replace the original one in the template.  
     * Otherwise, just use the template. 
     * @return the file content we should write back to the file system
     */
    protected String computeFileContent()
    {
        // This is null when the template failed to load or the page contents were never built; the
        // plain template content is then used.
        TldTagLibElem tldTagLib = mTagLibPage.getTldTagLib();
        if (tldTagLib == null)
            return super.computeFileContent();

        // Defaults are applied again so that a finish that never ran TagLibPage.entering still
        // writes uri, short name and version.
        checkTagLibDefaults();
        // getDocument on the copy returns the template document. The template's own root is found
        // there, and its whole span (model offset plus total element length) is replaced by the
        // edited copy.
        TldDocument document = (TldDocument)tldTagLib.getDocument();
        TldTagLibElem adoptedTldTagLib = document.getTldTagLib();
        Range range = new Range(adoptedTldTagLib.getModelOffset(),
                                ElementUtil.getTotalElemLen(adoptedTldTagLib));
        document.getModifier().replace(range, new DocFragmentElem(tldTagLib));
        // The result is the full template text, with the edited root already spliced in.
        return document.getText().toString();
    }
    
    public boolean performFinish()
    {
        // web.xml is changed only after the base finish succeeds and the update box is ticked. A
        // failed base finish is passed back unchanged.
        boolean finished = super.performFinish();
        if (!finished || !mWebXmlPage.isUpdateWebXml())
            return finished;

        JavaWebApp webApp = (JavaWebApp)getPlugin().getWebApp();
        final String taglibUri = mWebXmlPage.getTagLibUri();
        // These values are final so the anonymous inserter below can capture them. The location is
        // the new file's absolute URI as built by the web app.
        final String tagLibLocation = webApp.makeAbsoluteUri(
                                            FileUtil.getFileUrl(getFile()));
        URL webxmlUrl = webApp.getAppConfig().getDocumentUrl();
        DocRetriever docRetriever = new DocRetriever(webxmlUrl, webApp);
        try
        {
            WebAppConfigDoc webxmlDoc = 
                            (WebAppConfigDoc)docRetriever.getDocument();
            XmlTagInserter inserter = new XmlTagInserter(webxmlDoc,
                        "taglib", //$NON-NLS-1$
                        webxmlDoc.getTagLibsParentPath())
            {
                protected void initTag(TagElem tag)
                {
                    ConfigTagLibElem webXmlTagLib = (ConfigTagLibElem)tag;
                    webXmlTagLib.setTagLibUri(taglibUri);
                    // use an absolute URI for the location
                    webXmlTagLib.setTagLibLocation(tagLibLocation);
                }
                
                protected boolean shouldInteract()
                {
                    // no user interaction
                    return false;
                }
            };
            // A null result means nothing was inserted; the document is not saved, but finishing
            // still counts as success.
            if (inserter.insert() != null)
                docRetriever.save();
            return true;
        }
        catch (Exception ex)
        {
            // Any failure while editing web.xml is logged and false is returned, even though the
            // TLD file has already been written by the base finish.
            LogMgr.getUnhandledExceptionLogger().error(
                        "NewTldFileWizard.performFinish", ex); //$NON-NLS-1$
        }
        return false;
    }
    
    /**
     * Holds a copy of the template's taglib root. The tag editor changes that copy, and
     * computeFileContent later writes it into the template.
     */
    private class TagLibPage extends WizardPage
    {
        private TldTagLibElem mTldTagLib;
        private TagEditor mTagEditor;
        
        public TagLibPage()
        {
            super("TagLibPage"); //$NON-NLS-1$
            setTitle(JSPResourceUtil.getInstance().getMessage(
                                        ResourceKeys.tldBaseName(),
                                        "newWizard.tldfile.taglibPage.title"));
            setDescription(JSPResourceUtil.getInstance().getMessage(
                                        ResourceKeys.tldBaseName(),
                                        "newWizard.tldfile.taglibPage.desc"));
        }
        
        
        public TldTagLibElem getTldTagLib()
        {
            return mTldTagLib;
        }

        public void entering()
        {
            // The editor is reloaded only when a default was actually filled, so values the user
            // typed are not overwritten. The null check covers a createContents that returned
            // early.
            if (checkTagLibDefaults())
            {
                if (mTagEditor != null)
                    mTagEditor.setElement(mTldTagLib);
            }
            super.entering();
        }
        
        protected void createContents()
        {
            setLayout(new BorderLayout());
            setBorder(EMPTY_BORDER);
            // If the template cannot be loaded, the page stays empty and mTldTagLib stays null, so
            // the file falls back to the base content.
            TldDocument document = getTldTemplateDoc();
            if (document == null)
                return;
            mTldTagLib = document.getTldTagLib();
            // With assertions disabled, a template without a taglib root still ends here quietly
            // through the check below.
            assert (mTldTagLib != null);
            if (mTldTagLib == null)
                return;
            // this tag lib element will be inserted into the document
            // be modified by the dialog, so do not work on the tag lib element
            // returned by the document
            mTldTagLib = (TldTagLibElem)mTldTagLib.clone();
            mTagEditor = TagEditorFactory.createTagEditor(mTldTagLib);
            // note a tag lib element has no parent
            JPanel panel = mTagEditor.getInsertPanel(null);
            add(panel, BorderLayout.NORTH);
        }
        
    }

    
    /**
     * Collects whether to add a taglib entry to web.xml and which URI it should carry.
     */
    private class WebXmlPage extends WizardPage
    {
        private JCheckBox mUpdateCheckBox;
        private JTextField mUriField;
        
        public WebXmlPage()
        {
            super("WebXmlPage"); //$NON-NLS-1$
            setTitle(JSPResourceUtil.getInstance().getMessage(
                                        ResourceKeys.tldBaseName(),
                                        "newWizard.tldfile.webxmlPage.title"));
            setDescription(JSPResourceUtil.getInstance().getMessage(
                                        ResourceKeys.tldBaseName(),
                                        "newWizard.tldfile.webxmlPage.desc"));
        }
        
        public boolean isUpdateWebXml()
        {
            // mUpdateCheckBox exists only after createContents has run; until then the stored
            // choice holds.
            if (mUpdateCheckBox == null)
                return WideEnv.getEnv().getPreferenceManager().getBoolean(UPDATE_XML_PREF_KEY, true);
            return mUpdateCheckBox.isSelected();
        }
        
        public String getTagLibUri()
        {
            // An absent or empty field falls back to "/tags/" plus the file's base name; for
            // example, "mytags.tld" gives "/tags/mytags".
            String uri = mUriField == null ? null : mUriField.getText();
            if (uri == null || uri.length() == 0)
                uri = getDefaultTagLibUri();
            return uri;
        }

        private String getDefaultTagLibUri()
        {
            return "/tags/" + //$NON-NLS-1$
                        FileUtil.removeFileExtension(getFile().getName());
        }
        
        public void entering()
        {
            // Assumes createContents has already built mUriField. An empty field gets the default
            // URI, while a URI the user typed is kept.
            String uri = mUriField.getText();
            if (uri == null || uri.length() == 0)
            {
                uri = getDefaultTagLibUri();
                mUriField.setText(uri);
            }
            super.entering();
        }
        
        protected void createContents()
        {
            setLayout(new BorderLayout());
            setBorder(EMPTY_BORDER);
            SpringLayout layout = new SpringLayout();
            JPanel panel = new JPanel(layout);
            SpringTableHelper tableHelper = new SpringTableHelper(panel);
            mUpdateCheckBox = new JCheckBox();
            panel.add(mUpdateCheckBox);
            panel.add(new JLabel(JSPResourceUtil.getInstance().getMessage(
                            ResourceKeys.tldBaseName(), 
                            "newWizard.tldfile.webxmlPage.checkboxLabel"))); //$NON-NLS-1$
            // Each addRow(2) closes one row of two components: first the checkbox and its label,
            // then a blank label and the URI field.
            tableHelper.addRow(2);
            
            mUriField = new JTextField(20);
            // The empty label fills the first column, so the URI field lines up under the checkbox
            // label.
            panel.add(new JLabel("")); // no label //$NON-NLS-1$
            panel.add(mUriField);
            tableHelper.addRow(2);
            tableHelper.layout(0, 0, 10, 10);
            
            add(panel, BorderLayout.NORTH);
            
            boolean update = WideEnv.getEnv().getPreferenceManager().
                                    getBoolean(UPDATE_XML_PREF_KEY, true);
            mUpdateCheckBox.setSelected(update);
            // The initial state follows the stored preference; if updating is off, the URI field
            // starts disabled.
            if (!update)
                mUriField.setEnabled(false);
            // Keeps the field's enabled state and the stored preference in step with the checkbox,
            // so the choice carries into later wizard runs.
            mUpdateCheckBox.addItemListener(new ItemListener()
            {
                public void itemStateChanged(ItemEvent e)
                {
                    boolean update = (e.getStateChange() == ItemEvent.SELECTED);
                    mUriField.setEnabled(update);
                    WideEnv.getEnv().getPreferenceManager().setBoolean(
                                                    UPDATE_XML_PREF_KEY, update);
                }
            });
        }
    }
    
    
    public static class EclipseNewTldFileWizard extends SwingWizardWrapper
                                                    implements INewWizard 
    {
        public EclipseNewTldFileWizard()
        {       
            // Each Eclipse wizard instance wraps its own new Swing wizard, so no page state is
            // shared between runs.
            super(new NewTldFileWizard());
        }
    }
}
