/*
 * Models a jsp:include element as an include element whose target URI is read from its page
 * attribute, and which always reports itself as a page include.
 */
package com.m7.wide.jsp;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.elemkit.IncludeElem;

/**
 * Represents JSP &lt;jsp:include&gt;.
 */
public class JspIncludeElem extends IncludeElem
{
	private static final String PAGE_ATTR = "page";


    public JspIncludeElem(Document doc)
    {
        super(doc);
    }

	/**
	 *
	 * @return Include URI.
	 */
	public String getIncludeUri()
	{
		return ElementUtil.getFixedAttrValue(this, PAGE_ATTR);
	}

	public boolean isPageInclude()
	{
		return true;
	}
}
