package com.m7.wide.jsp;

import com.m7.swing.wizard.WizardPage;
import com.m7.util.FileUtil;
import com.m7.util.UrlUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.eclipse.dialog.SwingWizardWrapper;
import com.m7.wide.jsp.resources.ResourceKeys;
import com.m7.wide.jsp.tagfile.TagDirectiveElem;
import com.m7.wide.jsp.tagfile.TagFileManager;
import com.m7.wide.jstudio.newwizards.NewFileWizard;
import com.m7.wide.jwebapp.JavaWebApp;
import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentException;
import com.m7.wide.mldoc.DocumentFactory;
import com.m7.wide.mldoc.Range;
import com.m7.wide.tagedit.TagEditor;
import com.m7.wide.tagedit.TagEditorFactory;
import com.m7.wide.webapp.WebAppPlugin;

import java.awt.BorderLayout;
import java.io.File;
import java.net.URL;

import javax.swing.JPanel;

import org.eclipse.ui.INewWizard;

public class NewTagFileWizard extends NewFileWizard {
    private TagDirectivePage mTagDirectivePage;
    
    public NewTagFileWizard() {
        setWindowTitle(
                JSPResourceUtil.getInstance().getMessage(
                        ResourceKeys.baseName(), "newWizard.tagfile.windowTitle"));
    }
    
    public String getPluginType() {
        return "com.m7.webapp.plugin.jsp";
    }
    
    @Override
    public String getAvailabilityError() {
        // Tag files need JSP 2 or higher and at least one tag files root. Each check
        // returns its own message before the superclass checks run.
        JavaWebApp webApp = (JavaWebApp)getPlugin().getWebApp();
        int jspVer = ((JspPlugin)webApp.getPlugin("com.m7.webapp.plugin.jsp")).getJSPVersion();
        if (jspVer < JspPlugin.VERSION_2) {
            return JSPResourceUtil.getInstance().getMessage(
                    ResourceKeys.baseName(), "newWizard.tagfile.error.jsp2");
        }
        
        if (getFirstExistingTagFilesRootUrl() == null) {
            return JSPResourceUtil.getInstance().getMessage(
                    ResourceKeys.baseName(), "newWizard.tagfile.error.tagsFolder");
        }
        return super.getAvailabilityError();
    }
    
    /**
     * New files may only be placed under these roots and must use the "tag" extension.
     */
    protected URL[] getRestrictedRootUrls() {
        TagFileManager tfm = ((JspTagLibHandler)getPlugin().getTagLibHandler()).getTagFileManager();
        return tfm.getTagFilesRootUrls(true);
    }
    
    protected String getStrictExtension() {
        return "tag";
    }

	@Override
	public void addPages() {
		super.addPages();
		mTagDirectivePage = new TagDirectivePage();
		addPage(mTagDirectivePage);
	}

	@Override
	protected String computeFileContent() {
		// The directive's scratch document is reused: its text is replaced with the base content,
		// and then the directive is inserted at offset 0 so that it comes before everything else.
		// Without a directive (createContents failed) the base content is written alone.
		String content = super.computeFileContent();
		
		// now add the tag directive
		TagDirectiveElem tagDirective = mTagDirectivePage.getTagDirective();
		if (tagDirective == null) {
			return content;
		}
		Document document = tagDirective.getDocument();
		document.setText(content);
		
		// insert the element to the begining of the file
		document.getModifier().replace(new Range(0, 0), 
				new DocFragmentElem(tagDirective));
		return document.getText().toString();
	}
	
	private class TagDirectivePage extends WizardPage {
		
		private TagDirectiveElem mTagDirective;
		
		public TagDirectivePage() {
            super("TagDirectivePage");
            setTitle(JSPResourceUtil.getInstance().getMessage(
                    ResourceKeys.baseName(), "newWizard.tagfile.tagPage.title"));
		}

		public TagDirectiveElem getTagDirective() { return mTagDirective; }
		
		@Override
		public void entering() {
		    File file = NewTagFileWizard.this.getFile();
		    // The tag is named after the file without its extension, so "foo.tag" gives "foo".
		    String tagName = FileUtil.removeFileExtension(file.getName());
            setDescription(JSPResourceUtil.getInstance().getMessage(
                    ResourceKeys.baseName(), "newWizard.tagfile.tagPage.desc", tagName));
			super.entering();
		}
		
		protected void createContents() {
			setLayout(new BorderLayout());
			setBorder(EMPTY_BORDER);
			
			WebAppPlugin plugin = NewTagFileWizard.this.getPlugin();
			
			// create a scratch tag document
            URL url = UrlUtil.resolveUri(NewTagFileWizard.this.getFirstExistingTagFilesRootUrl(), "z.tag"); 
			Document document;
            try {
                document = DocumentFactory.createDocument(
                        url, plugin.getWebApp(), false);
            } catch (DocumentException ex) {
                LogMgr.getUnhandledExceptionLogger().error(
                        "TagDirectivePage.createContents", ex);
                // On failure the page stays empty and mTagDirective stays null.
                return;
            }
			// Starting from empty text means the directive is the only content.
			document.setText("");
			
			// now create the tag directive
			String tagName = "directive-" + TagDirectiveElem.TAG_NAME;
			mTagDirective = (TagDirectiveElem)document.createTagElement(
					DocumentElement.START_TAG, null, tagName);
			
			// get the user interface for this tag
			TagEditor tagEditor = TagEditorFactory.createTagEditor(mTagDirective);
			
			// add the tag editor panel to this wizard page
			JPanel panel = tagEditor.getInsertPanel(null);
			add(panel, BorderLayout.NORTH);
			
		}
	}

	private URL getFirstExistingTagFilesRootUrl() {
        TagFileManager tfm = ((JspTagLibHandler)getPlugin().getTagLibHandler()).getTagFileManager();
        URL[] roots = tfm.getTagFilesRootUrls(true);
        // Returns the first root, or null when there are none.
        return roots.length == 0 ? null : roots[0];
	}

	/**
     * Exposes this wizard to Eclipse as an INewWizard.
     */
    public static class EclipseNewTagFileWizard extends SwingWizardWrapper implements INewWizard {
        public EclipseNewTagFileWizard() {
            super(new NewTagFileWizard());
        }
    }
}
