/*
 * Treats the tag directive as a page directive with extra attributes: display-name, body-content,
 * description and dynamic-attributes. toTagDefinition copies those that are present into a
 * TagDefinition.
 */
package com.m7.wide.jsp.tagfile;

import com.m7.wide.jsp.PageDirectiveElem;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagDefinition;

/**
 * &lt;%@tag%&gt;. This is pretty much the same as &lt;%@page%&gt;.
 */

public class TagDirectiveElem extends PageDirectiveElem
	{
	public  TagDirectiveElem(Document d)
		{ super(d); }
	
	public  static  String  TAG_NAME = "tag";


	public String
		getDisplayName()
		{ return ElementUtil.getFixedAttrValue(this, "display-name"); }
		
		
	public String
		getBodyContent()
		{ return ElementUtil.getFixedAttrValue(this, "body-content"); }
	

	public String
		getDescription()
		{ return ElementUtil.getFixedAttrValue(this, "description"); }


	private  static  final  String
		DYNA_ATTR = "dynamic-attributes";


	public String
		getDynaAttributes()
		{ return ElementUtil.getFixedAttrValue(this, DYNA_ATTR); }

		
	/**
	 * Only attributes present on the directive change td; absent ones leave td's earlier values
	 * unchanged.
	 */
	public void
		toTagDefinition(TagDefinition td)
		{
		String displayName = getDisplayName();
		if(displayName != null)
			td.setDisplayName(displayName);
		
		String bodyContent = getBodyContent();
		if(bodyContent != null)
			td.setEmpty( "empty".equals(bodyContent) );
		
		String description = getDescription();
		if(description != null)
			td.setDescription(description);
		
		// Dynamic attributes are switched on whenever the attribute is present, whatever its
		// value; this code never sets them back to false.
		if( getDynaAttributes() != null )
			td.setDynaAttributes(true);
		}
	}
