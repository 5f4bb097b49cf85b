/*
 * Finds a JSP's character set. It first uses the page encoding of the jsp-property-group that
 * matches the document URL. Otherwise it falls back to the HTML finder, whose tag hooks this class
 * extends to read the encoding from page and tag directives and to let scanning continue past JSP
 * directives.
 */
package com.m7.wide.jsp;

import com.m7.util.StringUtil;
import com.m7.wide.jwebapp.JavaWebApp;
import com.m7.wide.jwebapp.config.JspPropertyGroupElem;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.html.internal.HtmlCharsetFinder;
import com.m7.wide.mldoc.parser.Scanner;

import java.util.Map;

// CharsetFinder subclass for jsps
public class JspCharsetFinder extends HtmlCharsetFinder
{
    public JspCharsetFinder(byte[] pDocBytes, Document pDocument)
    {
        super(pDocBytes, pDocument);
    }
    
    // @see HtmlCharsetFinder
    public String findCharsetName()
    {
        // Get the jsp property groups for this doc's url
        Document document = getDocument();
        // This cast assumes the document's web app is a JavaWebApp.
        JavaWebApp webApp = (JavaWebApp)document.getWebApp();
        // A null group or a null pageEncoding falls through to the HTML-based search.
        JspPropertyGroupElem jspGroupElem = webApp.getAppConfig().getJspPropertyGroup(document.getDocumentUrl());

        // Check for pageEncoding
        if (jspGroupElem != null)
        {
            String charset = jspGroupElem.getPageEncoding();
            if (charset != null)
                return charset;
        }
        
        return super.findCharsetName();
    }
    
    // @see HtmlCharsetFinder
    protected String getCharsetNameFromTag(String pTagStr)
    {
        String encoding = null;

        // The prefixes are matched literally, so "<%@page" without a space is not handled here and
        // goes to the HTML finder.
        if (pTagStr.startsWith("<%@ page") || pTagStr.startsWith("<jsp:directive.page") || pTagStr.startsWith("<%@ tag"))
        {
            // Remove the "%" characters so that the Scanner recognizes the tag
            pTagStr = StringUtil.strReplace(pTagStr, "%@ ", "");
            // With the previous replace, this turns <%@ page pageEncoding="UTF-8" %> into <page
            // pageEncoding="UTF-8" > so that Scanner can parse it as a tag. The replace also
            // removes any "%" inside attribute values.
            pTagStr = StringUtil.strReplace(pTagStr, "%", "");
            Map attributes = Scanner.scanTag(pTagStr, getDocument()).getAttributes();
            
            // Check the pageEncoding attribute
            encoding = (String)attributes.get("pageEncoding"); 

            // Also check the contentType attribute
            if (encoding == null)
            {
                // contentType is consulted only when pageEncoding is absent; the charset part is
                // extracted by the HTML meta-tag helper.
                String contentType = (String)attributes.get("contentType");
                if (contentType != null)
                    encoding = HtmlCharsetFinder.getCharsetFromMetaTag(contentType);
            }
            // A directive with neither attribute returns null here, without falling back to the
            // HTML finder.
            return encoding;
        }

        return super.getCharsetNameFromTag(pTagStr);
    }
    
    // @see HtmlCharsetFinder
    protected boolean couldCharsetTagBeAfter(String pTagStr)
    {
        // Scriptlets, "<%@" directives and XML-syntax JSP directives are accepted in addition to
        // whatever the HTML finder accepts.
        return pTagStr.startsWith("<%") ||
            pTagStr.startsWith("<jsp:directive.") ||
            super.couldCharsetTagBeAfter(pTagStr);
    }
}
