/*
 * Edits URI attributes that point to JSP files, limiting the file choice to JSP extensions.
 */
package com.m7.wide.jsp.tagedit;

import com.m7.util.StringUtil;
import com.m7.wide.jsp.JspUtil;
import com.m7.wide.jstudio.tags.attredit.UriAttrEditor;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.TagAttribute;

/**
 * Editor whose attribute is a jsp file URI.
 */
public class JspUriAttrEditor extends UriAttrEditor
{
	public JspUriAttrEditor(DocumentElement elem, TagAttribute attribute)
	{
		super(elem, attribute);
	}

	protected String getFileExtensions()
	{
		// Joins the JSP extensions into one comma-separated string, so a list of two becomes
		// "a,b".
		return StringUtil.listToStr(JspUtil.getJspFileExtensions(), ',');
	}
}
