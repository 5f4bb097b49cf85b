/*
 * Wraps one TLD function entry and exposes its name, implementing class, signature, description
 * and example as strings. Each getter passes a fixed child tag name and this element to
 * ElementUtil.getTagText. There is no setter and no state beyond what TagElem holds.
 */
package com.m7.wide.jsp.tld;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagElem;

public class FunctionElem extends TagElem
{
    public static final String  TAG_NAME = "function";
    
    public static final String  NAME_TAG = "name";
    public static final String  FUNCTION_CLASS_TAG = "function-class";
    public static final String  FUNCTION_SIGNATURE_TAG = "function-signature";
    

    public FunctionElem(Document doc)
    {
        super(doc);
    }

    public String getName()
    {
        return ElementUtil.getTagText(NAME_TAG, this);
    }

    public String getFunctionClass()
    {
        return ElementUtil.getTagText(FUNCTION_CLASS_TAG, this);
    }

    public String getFunctionSignature()
    {
        return ElementUtil.getTagText(FUNCTION_SIGNATURE_TAG, this);
    }

    public String getDescription()
    {
        return ElementUtil.getTagText("description", this); //$NON-NLS-1$
    }

    public String getExample()
    {
        return ElementUtil.getTagText("example", this); //$NON-NLS-1$
    }
}
