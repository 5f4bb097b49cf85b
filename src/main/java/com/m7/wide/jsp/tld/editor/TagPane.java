package com.m7.wide.jsp.tld.editor;

import com.m7.util.UrlUtil;
import com.m7.wide.doceditor.form.MasterDetailsPane;
import com.m7.wide.docoutline.OutlineMetaData;
import com.m7.wide.jsp.JSPResourceUtil;
import com.m7.wide.jsp.resources.ResourceKeys;
import com.m7.wide.jsp.tld.TldDocument;
import com.m7.wide.mldoc.Document;

import java.net.URL;

/**
 * The TLD editor pane which lists and edits the tags.
 */
public class TagPane extends MasterDetailsPane {

	/**
	 * Constructs a {@code TagPane} page for the given document.
	 *
	 * @param doc the TLD document edited by this pane
	 */
	public TagPane(Document doc) {
		// The document passed in must be a TldDocument, since computeOutlineMetaData casts to it.
		super(doc);
	}

	/**
	 * Returns the title for this pane, which is used in the pane list shown
	 * in the upper part of the editor.
	 *
	 * @return the page's title
	 */
	public String getTitle() {
		// The pane list title and the form title use the same message key.
		return JSPResourceUtil.getInstance().getMessage(
			ResourceKeys.tldBaseName(), 
			"editor.tags.page.title");
	}

	/**
	 * Returns the title displayed in the form associated to this pane.
	 *
	 * @return the form's title
	 */
	protected String getFormTitle() {
		return JSPResourceUtil.getInstance().getMessage(
			ResourceKeys.tldBaseName(), 
			"editor.tags.page.title");
	}

	/**
	 * Returns the title associated to the master table.
	 *
	 * @return the master table's title
	 */
	protected String getMasterTitle() {
		return JSPResourceUtil.getInstance().getMessage(
			ResourceKeys.tldBaseName(), 
			"editor.tags.master.title");
	}

	/**
	 * Returns the description associated to the master table.
	 *
	 * @return the master table's description
	 */
	protected String getMasterDescription() {
		return JSPResourceUtil.getInstance().getMessage(
			ResourceKeys.tldBaseName(), 
			"editor.tags.master.description");
	}

	//==========================================================================
	// Outline loading
	//==========================================================================

	/**
	 * Loads the tag pane's outline information.
	 */
	protected OutlineMetaData computeOutlineMetaData() {
		final TldDocument tldDoc = (TldDocument)getDocument();

		// The outline description ships with the JSP plugin, so it is located through that
		// plugin's metadata URL.
		final URL jspPluginUrl =
			tldDoc.getWebApp().getPlugin("com.m7.webapp.plugin.jsp").getMetaData().getUrl();

		// The tags outline file is resolved relative to the plugin URL, in the same way as
		// FunctionPane.
		final URL outlineUrl =
			UrlUtil.resolveUri(jspPluginUrl, "tld/tags.outline");

		return OutlineMetaData.getOutlineMetaData(outlineUrl, tldDoc);
	}
	
}//end of class
