/*
 * Offers tag-file directories as values of a taglib directive attribute. getDirs asks the JSP
 * plugin's tag library handler for the available tag-file directories, and it can drop those
 * already bound in the document. The custom chooser lists every directory, while code assist lists
 * only the directories not yet imported.
 */
package com.m7.wide.jsp.tagedit;

import com.m7.wide.jsp.JSPResourceUtil;
import com.m7.wide.jsp.JspTagLibHandler;
import com.m7.wide.jsp.resources.ResourceKeys;
import com.m7.wide.jstudio.tags.DefaultAttrEditor;
import com.m7.wide.jstudio.tags.attredit.AttrEditorUiUtil;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.TagAttribute;
import com.m7.wide.mldoc.TagLibBinding;
import com.m7.wide.webapp.WebApp;

import java.net.URL;
import java.util.Collection;
import java.util.List;

/**
 * Editor for attributes whose values are directories for which additional
 * tag-libraries imported.
 */
public class TagLibDirAttrEditor extends DefaultAttrEditor
{
	public TagLibDirAttrEditor(DocumentElement elem, TagAttribute attribute)
	{
		super(elem, attribute);
	}

	private Collection getDirs(boolean filterImported)
	{
		Document document = getElement().getDocument();
		WebApp webApp = document.getWebApp();
		// The handler comes from the plugin registered under this id and is cast to the JSP
		// handler.
		JspTagLibHandler tlHandler = (JspTagLibHandler)webApp.getPlugin("com.m7.webapp.plugin.jsp")
				.getTagLibHandler();
		Collection dirs = tlHandler.getAvailableTagFileDirs();

		if (filterImported)
		{
			// Each binding's library URL maps to a tag directory or to null. Those directories are
			// removed, so a directory that a taglib directive already imports isn't suggested
			// again.
			List tlbList = document.getTagLibBindings();

			int count = tlbList.size();
			for (int i = 0; i < count; i++)
			{
				TagLibBinding tlb = (TagLibBinding)tlbList.get(i);
				URL tlUrl = tlb.getTagLibrary().getUrl();
				String dir = tlHandler.getTagLibTagDir(tlUrl);
				if (dir != null)
				{
					dirs.remove(dir);
				}
			}
		}

		return dirs;
	}

	public boolean hasCustomEditor()
	{
		return true;
	}

	public AttributeValue customEdit()
	{
		String title = JSPResourceUtil.getInstance().getMessage(
				ResourceKeys.baseName(), "taglib.directive-taglib.chooseDir");
		// false: the chooser shows imported directories too.
		return AttrEditorUiUtil.selectFromCollection(this,
				getDirs(false), title);
	}

	public Collection getCodeAssistEnum()
	{
		return getDirs(true);
	}
}
