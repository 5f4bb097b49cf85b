package com.m7.wide.jsp.tld;

import com.m7.util.UrlUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.jsp.JspDocument;
import com.m7.wide.jwebapp.JavaWebApp;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentException;
import com.m7.wide.mldoc.DocumentFactory;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagDefinition;
import com.m7.wide.mldoc.TagElem;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The information of one tag file element. 
 */
public class TagFileElem extends TagElem
{
    public static final String TAG_NAME = "tag-file";
    
    private static final String NAME_TAG = "name";
    private static final String PATH_TAG = "path";
    
    private static final String WEB_INF_TAGS = "/WEB-INF/tags"; //$NON-NLS-1$
    

    public TagFileElem(Document doc)
    {
        super(doc);
    }

    public String getName()
    {
        return ElementUtil.getTagText(NAME_TAG, this);
    }
    
    public void setName(String name)
    {
        ElementUtil.setTagText(NAME_TAG, this, name);
    }
    
    public String getPath()
    {
        return ElementUtil.getTagText(PATH_TAG, this);
    }
    
    public void setPath(String path)
    {
        ElementUtil.setTagText(PATH_TAG, this, path);
    }
    
    /**
     * Get the URL specified by this tag file.
     * @return the URL, null if path tag value is not provided
     */
    public URL getUrl()
    {
        // Without a path there is no URL to build.
        String path = getPath();
        if (path == null)
            return null;
        
        // special case for jar file in web application
        JavaWebApp webApp = (JavaWebApp)getDocument().getWebApp();
        URL docUrl = getDocument().getDocumentUrl();
        URL jarFileUrl = UrlUtil.getJarFileUrl(docUrl);
        // When the tld sits inside a jar, the path names an entry in that jar. A leading slash is
        // dropped, so "/META-INF/tags/a.tag" becomes "META-INF/tags/a.tag".
        if (jarFileUrl != null)
        {
            // don't allow the '/', otherwise it will cause a problem later
            if (path.startsWith("/")) //$NON-NLS-1$
                path = path.substring(1);
            return UrlUtil.getJarEntryUrl(
                                    UrlUtil.getUrlFile(jarFileUrl), path);
        }
        else if (!path.toLowerCase().startsWith("file:")) //$NON-NLS-1$
            return webApp.resolveUri(path);
        else
        {
            try
            {
                return new URL(path);
            }
            catch (MalformedURLException mue)
            {
                // A malformed "file:" URL is logged and treated as having no URL.
                LogMgr.getUnhandledExceptionLogger().error(
                            "TagFileElem.getUrl", mue); //$NON-NLS-1$
                return null;
            }
        }
    }
    
    /**
     * Create a tag definition from this tag file.
     * @return the tag definition, null if we can not determine the URL of 
     * the tag file or the URL is not a tag file. 
     */
    public TagDefinition toTagDefinition()
    {
        // Returns null when there is no URL, the file fails to load, or it is not a JSP tag file.
        // The definition is named by this element's name, not by the file name.
        URL tagFileUrl = getUrl();
        if (tagFileUrl == null)
            return null;
        Document document;
        try
        {
            document = DocumentFactory.createDocument(tagFileUrl, 
                                                      getDocument().getWebApp());
        }
        catch (DocumentException ex)
        {
            LogMgr.getUnhandledExceptionLogger().error("TagFileElem.toTagDefinition", ex);
            return null;
        }
        if (!(document instanceof JspDocument))
            return null;
        
        JspDocument jspDoc = (JspDocument)document;
        if (!jspDoc.isTagFile())
            return null;
        else
            return jspDoc.createTagFileTagDefinition(getName());
    }
}
