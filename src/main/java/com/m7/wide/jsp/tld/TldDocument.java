package com.m7.wide.jsp.tld;

import com.m7.wide.mldoc.DocumentException;
import com.m7.wide.mldoc.DocumentMetaData;
import com.m7.wide.mldoc.ElementIteratorUtil;
import com.m7.wide.mldoc.NestedTagAttrUtil;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.ValidationUtil;
import com.m7.wide.mldoc.xml.XmlDocument;
import com.m7.wide.webapp.WebApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Each TldDocument contains one TldTagLibElem as its content root tag.  
 */
public class TldDocument extends XmlDocument
{
	public static final String DOC_TYPE = "text/xml/tld"; //$NON-NLS-1$
    
    /**
     * JSP 1.1 tld
     */
    public static final int VERSION_1_1 = 1;
    /**
     * JSP 1.2 tld
     */
    public static final int VERSION_1_2 = 2;
    /**
     * JSP 2.0 tld
     */
    public static final int VERSION_2_0 = 3;
    
    /**
     * Zero means not computed yet. getVersion fills it lazily and preSetText clears it. The
     * constants rise with the version, so comparisons such as >= VERSION_1_2 work.
     */
    private int mVersion;

    /**
     * For each version (1.1, 1.2, 2.0), the order of the children of the TLD's tags: a parent
     * tag's name, then its children's names.
     */
    private static final String[][] sChildOrders = {
        {"taglib tlibversion jspversion shortname uri info tag",
         "tag name tagclass teiclass bodycontent info attribute",
         "attribute name required rtexprvalue"},
        {"taglib tlib-version jsp-version short-name uri display-name small-icon large-icon description"
            + " validator listener tag",
         "tag name tag-class tei-class body-content display-name small-icon large-icon"
            + " description variable attribute example",
         "attribute name required rtexprvalue type description",
         "variable name-given name-from-attribute variable-class declare scope description"},
        {"taglib description display-name icon tlib-version short-name uri validator"
            + " listener tag tag-file function taglib-extension",
         "tag description display-name icon name tag-class tei-class body-content variable"
            + " attribute dynamic-attributes example tag-extension",
         "attribute description name required rtexprvalue type fragment",
         "variable description name-given name-from-attribute variable-class declare scope",
         "function description display-name icon name function-class function-signature example function-extension",
         "tag-file description display-name icon name path example tag-extension"}};

	public TldDocument(DocumentMetaData metadata, WebApp webapp)
		throws DocumentException
	{
		super(metadata, webapp);
	}
    
    
	/**
	 * Get the root element of this tag library doc. 
	 */
	public TldTagLibElem getTldTagLib()
	{
		TagElem tag = getContentRootTag();
		if (tag instanceof TldTagLibElem)
			return (TldTagLibElem)tag;
		else
			return null;
	}
    
    /**
     * Get all the tag elements in this tld document. 
     */
    public List getTags()
    {
        // Each getter here collects elements of the given class under the content root tag.
        return ElementIteratorUtil.getTags(TldTagElem.class, getContentRootTag()); 
    }

    /**
     * Get all the tag file elements from this tld document.  Note that the 
     * tag file elements are only used by JSP2.0 version. 
     */
	public List getTagFiles()
	{
        return ElementIteratorUtil.getTags(TagFileElem.class, getContentRootTag()); 
	}

    /**
     * Get all the function elements in this document.  <tt>function</tt> is 
     * a JSP 2.0 concept, so this method returns an empty list for a JSP 1.x 
     * tld.
     * @return the function list
     */
    public List getFunctions()
    {
        // Older tlds always get the shared immutable empty list, so callers must not add to it.
        if (getVersion() >= VERSION_2_0)
            return ElementIteratorUtil.getTags(FunctionElem.class, getContentRootTag());
        else
            return Collections.EMPTY_LIST;
    }
    
    public String getTlibVersionTagName()
    {
        // Only 1.1 uses the unhyphenated tag names; 1.2 and 2.0 share the hyphenated ones below.
        return (getVersion() == TldDocument.VERSION_1_1 ? 
                    "tlibversion" : //$NON-NLS-1$
                    "tlib-version"); //$NON-NLS-1$
    }
    
    public String getShortNameTagName()
    {
        return (getVersion() == TldDocument.VERSION_1_1 ? 
                "shortname" : //$NON-NLS-1$
                "short-name"); //$NON-NLS-1$
    }
    
    public String getDescriptionTagName()
    {
        return (getVersion() == TldDocument.VERSION_1_1 ? 
                "info" : //$NON-NLS-1$
                "description"); //$NON-NLS-1$
    }
    
    public String getBodyContentTagName()
    {
        return (getVersion() == TldDocument.VERSION_1_1 ? 
                "bodycontent" : //$NON-NLS-1$
                "body-content"); //$NON-NLS-1$
    }
    
    public String getTeiClassTagName()
    {
        return (getVersion() == TldDocument.VERSION_1_1 ? 
                "teiclass" : //$NON-NLS-1$
                "tei-class"); //$NON-NLS-1$
    }
    
    public String getTagClassTagName()
    {
        return (getVersion() == TldDocument.VERSION_1_1 ? 
                "tagclass" : //$NON-NLS-1$
                "tag-class"); //$NON-NLS-1$
    }
    
    /**
     * @return the names of the child tags of parent in the order this version wants them, or
     * null for a tag whose children it does not order
     */
    public List getChildTagOrder(TagElem parent)
    {
        String[] orders = sChildOrders[getVersion() - 1];
        for (int i = 0; i < orders.length; i++)
        {
            List names = Arrays.asList(orders[i].split(" ")); //$NON-NLS-1$
            if (names.get(0).equals(parent.getTagName()))
                return names.subList(1, names.size());
        }
        return null;
    }
    
    /**
     * Get the tag with the given name
     * @param tagName the tag name
     * @return the tag with the given name, null if no such tag found.
     */
    public TldTagElem getTldTag(String tagName)
    {
        List tags = getTags();
        for (Iterator iter = tags.iterator(); iter.hasNext(); )
        {
            TldTagElem tldTag = (TldTagElem)iter.next();
            // tagName must not be null. Tags without a name never match, and the first match wins
            // when names repeat.
            if (tagName.equals(tldTag.getName()))
                return tldTag;
        }
        return null;
    }
    
    public List getFunctionNames()
    {
        List functions = getFunctions();
        int count = functions.size();
        List<String> names = new ArrayList<String>(count);
        for (int i = 0; i < count; i++)
        {
            FunctionElem function = (FunctionElem)functions.get(i);
            String name = function.getName();
            // Functions without a name are skipped, so this list can be shorter than getFunctions.
            if (name != null)
                names.add(name);
        }
        return names;
    }
    
    public FunctionElem getFunction(String functionName)
    {
        List functions = getFunctions();
        for (Iterator iter = functions.iterator(); iter.hasNext(); )
        {
            FunctionElem function = (FunctionElem)iter.next();
            if (functionName.equals(function.getName()))
                return function;
        }
        return null;
    }
    
    /**
     * Get the version of this tld document.
     * @return the version number, should be one of VERSION_1_1, VERSION_1_2
     * or VERSION_2_0.
     */
    public int getVersion()
    {
        if (mVersion == 0)
        {
            // The version is taken from the DTD file name. Any other name counts as 2.0, and a
            // missing name also falls back to 2.0 once assertions are off.
            String dtdFileName = getTagLibFileName();
            if (dtdFileName != null)
            {
                if (dtdFileName.equals("web-jsptaglibrary_1_1.dtd")) //$NON-NLS-1$
                    mVersion = VERSION_1_1;
                else if (dtdFileName.equals("web-jsptaglibrary_1_2.dtd")) //$NON-NLS-1$
                    mVersion = VERSION_1_2;
                else
                    mVersion = VERSION_2_0;
            }
            else
            {
                assert false; 
                mVersion = VERSION_2_0;
            }
        }
        return mVersion;
    }

    protected void preSetText()
    {
        super.preSetText();
        // The doctype may change with the new text, so the version must be recomputed.
        mVersion = 0; // Reset version.
    }
	

	public List doValidate()
	{
		// validate duplicate tag names
		List errors = super.doValidate();
        // Checks duplicate tag names across the whole document and adds them to the errors from
        // super.
        ValidationUtil.validateDuplicate(getContentRootTag(), TldTagElem.class,
                            NestedTagAttrUtil.getNestedTagAttrName(TldTagElem.NAME_TAG), 
                            errors);
		return errors;
	}
    
}
