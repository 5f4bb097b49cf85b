package com.m7.wide.jsp;

import com.m7.wide.mldoc.DefaultElemFactory;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.TagDefinition;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.TagLibrary;

/**
 * Creates JSP elements.
 */
public class JspElemFactory extends DefaultElemFactory
{
	@Override
	public TagElem createTagElem(
		Document doc, TagLibrary taglib, TagDefinition td)
	{
		// A null result is replaced only for a JspTagDefinition with no variable metadata. A TEI
		// class name then yields a JspVarDeclElem, and otherwise null is returned.
		TagElem elem = super.createTagElem(doc, taglib, td);

		// Special case: a JSP tag with no declared variables gets a
		// JspVarDeclElem only if it has a tag extra info class
		if(elem == null && (td instanceof JspTagDefinition)
			&& td.getVariablesMetaData().isEmpty())
		{
			if(((JspTagDefinition)td).getTeiClassName() == null)
			{
				return null;
			}
			else
			{
				return new JspVarDeclElem(doc);
			}
		}
		else
		{
			return elem;
		}
	}
}
