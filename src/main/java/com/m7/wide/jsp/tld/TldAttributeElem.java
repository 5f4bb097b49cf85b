/*
 * Reads one attribute entry of a TLD tag and converts it into a JspTagAttribute. Flag values count
 * as true only when the child text is exactly "true". The fragment flag also depends on the owning
 * document's TLD version.
 */
package com.m7.wide.jsp.tld;

import com.m7.wide.jsp.JspTagAttribute;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagAttribute;
import com.m7.wide.mldoc.TagElem;

/**
 * Information of one attribute element. 
 */
public class TldAttributeElem extends TagElem
{
    public static final String TAG_NAME = "attribute";
    
    public static final String NAME_TAG = "name";
    

    public TldAttributeElem(Document doc)
    {
        super(doc);
    }

    public String getName()
    {
        return ElementUtil.getTagText(NAME_TAG, this);
    }

    public String getAttrType()
    {
        return ElementUtil.getTagText("type", this); //$NON-NLS-1$
    }

    public boolean isRequired()
    {
        // Only the exact text "true" counts; "TRUE", "yes" or a missing child all give false.
        return ("true".equals( //$NON-NLS-1$
                        ElementUtil.getTagText("required", this))); //$NON-NLS-1$
    }

    public boolean isRtExprValue()
    {
        return ("true".equals( //$NON-NLS-1$
                        ElementUtil.getTagText("rtexprvalue", this))); //$NON-NLS-1$
    }

    public boolean isFragment()
    {
        // A TLD older than 2.0 always reports false here, whatever fragment text it contains.
        if (((TldDocument)getDocument()).getVersion() < TldDocument.VERSION_2_0)
            return false;
        return ("true".equals( //$NON-NLS-1$
                        ElementUtil.getTagText("fragment", this))); //$NON-NLS-1$
    }
    
    /**
     * Create a tag attribute from this jsp tag meta data.
     * @return the tag attribute
     */
    public TagAttribute toTagAttribute()
    {
        // Builds a new JspTagAttribute on each call by copying the name, type and the three flags
        // read above.
        JspTagAttribute ta = new JspTagAttribute(getName());
        ta.setValueType(getAttrType());
        ta.setRequired(isRequired());
        ta.setRuntimeExprValue(isRtExprValue());
        ta.setFragment(isFragment());
        return ta;
    }
}
