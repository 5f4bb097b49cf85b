/*
 * An include element for the include directive. It reads the target URI from the fixed value of
 * the file attribute and always reports that it is not a page include.
 */
package com.m7.wide.jsp;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.elemkit.IncludeElem;

/**
 * An 'include' directive element, using the 'file' attribute.
 */
public class IncludeDirectiveElem extends IncludeElem
{
    public static final String DIRCETIVE_NAME = "directive-include";
    public static final String FILE_ATTR = "file";
    
    
    public IncludeDirectiveElem(Document pDocument)
    {
        super(pDocument);
    }

    
    public String getIncludeUri()
    {
        return ElementUtil.getFixedAttrValue(this, FILE_ATTR);
    }


    public boolean isPageInclude()
    {
        return false;
    }
}
