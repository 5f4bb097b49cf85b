/*
 * Edits taglib directives and keeps the prefix field in step with the library. When the uri or
 * tagdir field changes, it loads the library the new value points to and puts that library's
 * default prefix into the prefix field. The default editor then handles the change as usual.
 */
package com.m7.wide.jsp.tagedit;

import com.m7.wide.ConfigException;
import com.m7.wide.LogMgr;
import com.m7.wide.jstudio.tags.DefaultTagEditor;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.TagLibrary;
import com.m7.wide.mldoc.elemkit.TagLibElem;
import com.m7.wide.tagedit.AttrEditor;
import com.m7.wide.tagedit.TagEditInfo;

import java.net.URL;

/**
 * TagEditor for document directives of tag library.
 * <p>
 * When taglib uri changes, its default prefix is set to the prefix field.
 */
public class TagLibTagEditor extends DefaultTagEditor
{
	public TagLibTagEditor(DocumentElement element, TagEditInfo tagEditInfo)
	{
		super(element, tagEditInfo);
	}

	protected void fieldChanged(AttrEditor attrEditor)
	{
		String attrName = attrEditor.getAttribute().getName();
		if (attrName.equals("uri")
				|| attrName.equals("tagdir"))
		{
			// The new value is set on a clone of the element so that the URL it would give can be
			// read.
			TagLibElem elem = (TagLibElem)getElement().clone();
			elem.setAttributeValue(attrName, attrEditor.getValue());
			URL url = elem.getTaglibUrl();
			// With no URL, the prefix is left as it is.
			if (url != null)
			{
				try
				{
					TagLibrary tagLib = TagLibrary.getTagLibrary(url,
							getElement().getDocument());
					String prefix = tagLib.getDefaultPrefix();
					// A library without a default prefix clears the prefix field.
					setAttrEditorValue("prefix", prefix != null
							? new AttributeValue(prefix) : null);
				}
				catch (ConfigException ex)
				{
					// A library that can't be loaded is logged and the prefix is kept; the change
					// still reaches super.fieldChanged below.
					LogMgr.getUnhandledExceptionLogger().error(
							"TagLibTagEditor.fieldChanged", ex);
				}
			}
		}
		super.fieldChanged(attrEditor);
	}
}
