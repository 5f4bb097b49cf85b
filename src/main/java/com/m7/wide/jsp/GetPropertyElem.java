/*
 * A tag element for the getProperty tag. It is typed as a ValueRefOutElem so it can be looked up
 * by that interface.
 */
package com.m7.wide.jsp;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.elemkit.ValueRefOutElem;

public class GetPropertyElem extends TagElem implements ValueRefOutElem
{
    public static final String TAG_NAME = "getProperty";
    
    public GetPropertyElem(Document pDocument)
    {
        super(pDocument);
    }
}
