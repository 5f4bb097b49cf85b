/*
 * Represents jsp:invoke and checks that its fragment attribute names an attribute directive in the
 * same JSP document that is declared as a fragment; otherwise it adds a warning.
 */
package com.m7.wide.jsp.tagfile;

import com.m7.wide.jsp.JSPResourceUtil;
import com.m7.wide.jsp.JspDocument;
import com.m7.wide.jsp.resources.ResourceKeys;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.ElementMessage;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagElem;

import java.util.List;

/**
 * &lt;jsp:invoke&gt;.
 */

public class InvokeElem extends TagElem
{
public InvokeElem(Document d) { super(d); }

public String getFragment() { return ElementUtil.getFixedAttrValue(this, "fragment"); }

// ### Validation

@Override
public void validate(List errors)
	{
	super.validate(errors);
	String fragAttr = getFragment();
	// Without a fragment attribute, no check is made.
	if(fragAttr != null)
		{
		Document d = getDocument();
		// Documents that are not JspDocuments skip the check.
		if(d instanceof JspDocument)
			{
			JspDocument jd = (JspDocument)d;
			AttributeDirectiveElem attr = jd.getAttributeDirective(fragAttr);
				// For example, fragment="body" warns if no attribute directive named body exists
				// or if that directive lacks fragment="true".
				if(attr == null || !attr.isFragment())
				{
				errors.add( new ElementMessage( this,
					JSPResourceUtil.getInstance().getMessage(ResourceKeys.baseName(),
						"error.fragAttrRequired",
						fragAttr),
					ElementMessage.WARNING ));
				}
			}
		}		
	}
}
