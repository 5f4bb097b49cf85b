/*
 * Reads a tag file's attribute directive as a TLD attribute description, with each getter
 * returning the fixed value of the matching directive attribute. required and fragment count as
 * true only for exactly "true". rtexprvalue counts as true unless it is exactly "false", so a
 * missing value counts as true. validate adds a warning when the declared type is primitive.
 */
package com.m7.wide.jsp.tagfile;

import com.m7.util.TypeUtil;
import com.m7.wide.jsp.JSPResourceUtil;
import com.m7.wide.jsp.resources.ResourceKeys;
import com.m7.wide.jsp.tld.TldAttributeElem;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.ElementMessage;
import com.m7.wide.mldoc.ElementUtil;

import java.util.List;

/**
 * An attribute directive. 
 */
public class AttributeDirectiveElem extends TldAttributeElem
	{
	public static final String NAME_ATTR = "name";

	public AttributeDirectiveElem(Document d)
		{ super(d); }



	@Override
	public String
		getName()
		{ return ElementUtil.getFixedAttrValue(this, NAME_ATTR); }


	@Override
	public String
		getAttrType()
		{ return ElementUtil.getFixedAttrValue(this, "type"); }	


	@Override
	public boolean
		isRequired()
		{
		// The comparison is case-sensitive, so "TRUE" or a missing attribute yields false.
		String s = ElementUtil.getFixedAttrValue(this, "required");
		return "true".equals(s);
		}
	
	
	@Override
	public boolean
		isRtExprValue()
		{
		// Rather than getting everything right, err on the safe side:
		// Assume, rtexprvalue == true
		String s = ElementUtil.getFixedAttrValue(this, "rtexprvalue");
		// A missing attribute gives null, which is not "false", so the result is true.
		return ! "false".equals(s);
		}
		
		
	@Override
	public boolean
		isFragment()
		{
		String s = ElementUtil.getFixedAttrValue(this, "fragment");
		return "true".equals(s);
		}
	

	// ### Validation
	
	@Override
	public void validate(List errors)
		{
		// The parent's checks run first, and the primitive-type warning is appended after them.
		super.validate(errors);
		
		/* type primitive */
		String attrType = getAttrType();
		// For example, type="int" adds a warning; a missing type is skipped.
		if(attrType != null && TypeUtil.isPrimitive(attrType))
			errors.add( new ElementMessage( this,
				JSPResourceUtil.getInstance().getMessage(ResourceKeys.baseName(),
				"error.primitiveAttrType"),
				ElementMessage.WARNING ));
		}
}
