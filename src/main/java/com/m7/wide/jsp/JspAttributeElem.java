package com.m7.wide.jsp;

import com.m7.wide.jsp.resources.ResourceKeys;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementMessage;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagDefinition;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.elemkit.TagAttributeElem;

import java.util.List;

/**
 * An 'attribute' element that sets a named attribute of its parent tag.
 */
public class JspAttributeElem extends TagElem implements TagAttributeElem
{
    public JspAttributeElem(Document pDocument)
    {
        super(pDocument);
    }

    
    public String   getAttributeName()
    {
        return  ElementUtil.getFixedAttrValue(this, "name");
    }

    
    /**
     * Adds warnings only, never errors, on top of the base validation.
     */
    public void validate(List pMessages)
    {
        super.validate(pMessages);

        String attrName = getAttributeName();
        // Without a fixed name there is nothing to check against the parent.
        if (attrName == null)
            return;
        
        DocumentElement parent = getParent();
        if (parent == null)
            return;

        //  Only validate against parent tag elements other than jsp:element
        if (parent.getTagPrefix() == null || ElementUtil.isSameTag(parent, "jsp", "element"))
            return;
        
        //  Get the parent's tag definition.
        //  If there isn't one, then we can't validate any further.
        TagDefinition td = parent.getTagDefinition();
        if (td == null)
            return;
            
        //  Warn if the parent tag already sets this attribute
        if (parent.getAttributeValue(attrName) != null)
            pMessages.add( new ElementMessage(  this,   
            JSPResourceUtil.getInstance().getMessage (
                ResourceKeys.baseName(),
                "error.attrAlreadyExists",
                    attrName, td.getName()
                ),  
                ElementMessage.WARNING));

        //  Verify that an attribute has been defined in the tag definition...
        if (!td.hasDynaAttributes() && td.getAttribute(attrName) == null)
            pMessages.add( new  ElementMessage(   this,   
            JSPResourceUtil.getInstance()
            .getMessage(ResourceKeys.baseName(),
                "error.invalidAttribute",
                    attrName, td.getName()
                ),  
                ElementMessage.WARNING));
    }
}
