/*
 * Wraps one tag entry of a TLD. Child tag names that differ between TLD versions are taken from
 * the owning TldDocument, and entries added in later versions read as null, empty or false in
 * older documents. toTagDefinition gathers the getters, the attribute conversions and the variable
 * conversions into a JspTagDefinition. validate reports duplicate attribute and variable names
 * before the base class checks run.
 */
package com.m7.wide.jsp.tld;

import com.m7.wide.jsp.JspTagDefinition;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.ElementIteratorUtil;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.NestedTagAttrUtil;
import com.m7.wide.mldoc.TagDefinition;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.ValidationUtil;
import com.m7.wide.webapp.VariableMetaData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Information of a single tag element. 
 */
public class TldTagElem extends TagElem
{
    public static final String TAG_NAME = "tag";
    
    public static final String NAME_TAG = "name";
    public static final String TAG_DEPENDENT = "tagdependent";
    public static final String JSP = "JSP";
    /**
     * The body-content value that makes toTagDefinition mark the definition as empty.
     */
    public static final String EMPTY = "empty";
    

    public TldTagElem(Document doc)
    {
        super(doc);
    }

    public String getName()
    {
        return ElementUtil.getTagText(NAME_TAG, this);
    }

    public String getDisplayName()
    {
        // display-name exists only from TLD 1.2 on; a 1.1 document always gives null.
        if (((TldDocument)getDocument()).getVersion() >= TldDocument.VERSION_1_2) 
            return ElementUtil.getTagText("display-name", this); //$NON-NLS-1$
        else
            return null;                    
    }

    public String getBodyContent()
    {
        // The child name comes from the document: "bodycontent" for 1.1 and "body-content"
        // otherwise. The same scheme applies to the tei-class, tag-class and description getters.
        return ElementUtil.getTagText(
                                ((TldDocument)getDocument()).getBodyContentTagName(), this);
    }

    public String getTeiClass()
    {
        return ElementUtil.getTagText(
                                ((TldDocument)getDocument()).getTeiClassTagName(), this);
    }

    public String getTagClass()
    {
        return ElementUtil.getTagText(
                                ((TldDocument)getDocument()).getTagClassTagName(), this);
    }

    public String getDescription()
    {
        return ElementUtil.getTagText(
                                ((TldDocument)getDocument()).getDescriptionTagName(), this);
    }
    
    public List<TldAttributeElem> getAttributeTags()
    {
        // Attribute children are selected by both tag name and class.
        return ElementIteratorUtil.getTags(
                                            TldAttributeElem.TAG_NAME, this, 
                                            TldAttributeElem.class);
    }
    
    public List<VariableElem> getVariables()
    {
        // A 1.1 document gets Collections.emptyList(), which cannot be modified, so callers must
        // not add to the result.
        if (((TldDocument)getDocument()).getVersion() >= TldDocument.VERSION_1_2)
            return ElementIteratorUtil.getTags(
                                    "variable", this,  //$NON-NLS-1$
                                    VariableElem.class);
        else // "variable" is a new element in JSP1.2
            return Collections.emptyList();
    }

    /**
     * Whether this tag has dynamic attributes.  This is only used in 
     * JSP2.0.
     * @return true if this tag has dynamic attributes
     */
    public boolean hasDynaAttributes()
    {
        if (((TldDocument)getDocument()).getVersion() < TldDocument.VERSION_2_0)
            return false;
        // Only the exact text "true" in dynamic-attributes counts, and only in a 2.0 document.
        return ("true".equals( //$NON-NLS-1$
                        ElementUtil.getTagText("dynamic-attributes", //$NON-NLS-1$
                                               this)));
    }

    
    public void validate(List errors)
    {
        // Errors are appended to the caller's list. Duplicate attribute names are always checked,
        // while the two variable-name checks run only for 1.2 and later.
        ValidationUtil.validateDuplicate(this, TldAttributeElem.class,
                                         NestedTagAttrUtil.getNestedTagAttrName(
                                            TldAttributeElem.NAME_TAG), 
                                         errors);
        if (((TldDocument)getDocument()).getVersion() >= TldDocument.VERSION_1_2)
        {
            ValidationUtil.validateDuplicate(this, VariableElem.class,
                                         NestedTagAttrUtil.getNestedTagAttrName(
                                            "name-given"), //$NON-NLS-1$
                                         errors);
            ValidationUtil.validateDuplicate(this, VariableElem.class,
                                         NestedTagAttrUtil.getNestedTagAttrName(
                                            "name-from-attribute"), //$NON-NLS-1$
                                         errors);
        }
        super.validate(errors);
    }

    /**
     * Get the attribute with the specified name.
     * @param name the attribute name
     * @return the attribute with the given name, null if no such attribute found
     */
    public TldAttributeElem getAttribute(String name)
    {
        List<TldAttributeElem> attributes = getAttributeTags();
        for (TldAttributeElem attribute : attributes)
        {
            // name must be non-null. If several attributes share a name, the first in document
            // order is returned.
            if (name.equals(attribute.getName()))
                return attribute;
        }
        return null;
    }
    
    
    
    /**
     * Create a tag definition from this jsp tag meta data.
     * @return the tag definition
     */
    public TagDefinition toTagDefinition()
    {
        JspTagDefinition td = new JspTagDefinition(getName());
        td.setDisplayName(getDisplayName());
        // The definition is marked empty only when body content is exactly "empty"; a missing body
        // content counts as not empty.
        td.setEmpty(EMPTY.equals(getBodyContent()));
        td.setDescription(getDescription());
        td.setTeiClassName(getTeiClass());
        td.setTagClassName(getTagClass());
        td.setDynaAttributes(hasDynaAttributes());
        List<TldAttributeElem> attributes = getAttributeTags();
        for (TldAttributeElem tldAttr : attributes)
        {
            td.addAttribute(tldAttr.toTagAttribute());
        }
        List<VariableElem> varElems = getVariables();
        int count = varElems.size();
        // The variable metadata is set only when there is at least one variable, so a 1.1 tag or a
        // tag without variables leaves that part of the definition untouched.
        if (count != 0)
        {
            List<VariableMetaData> vmdList = 
                                new ArrayList<VariableMetaData>(count);
            for (int i = 0; i < count; i++)
            {
                VariableElem varElem = varElems.get(i);
                vmdList.add(varElem.toVariableMetaData());
            }
            td.setVariablesMetaData(vmdList);
        }
        return td;
    }
}
