/*
 * Applies a JSP page directive's attributes to its document when the directive is parsed. Imported
 * type names are added to the document, isErrorPage and isELIgnored set page flags, and the page
 * encoding becomes the document charset. validate adds a WANNABE_ERROR message when that encoding
 * differs from the one a matching web.xml JSP property group declares.
 */
package com.m7.wide.jsp;

import com.m7.util.StringUtil;
import com.m7.wide.jsp.resources.ResourceKeys;
import com.m7.wide.jwebapp.JavaWebApp;
import com.m7.wide.jwebapp.config.JspPropertyGroupElem;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.ElementMessage;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.html.internal.HtmlCharsetFinder;

import java.util.List;

public class PageDirectiveElem extends TagElem {
	
    public static final String PAGE_ENCODING_ATTR = "pageEncoding";
    public static final String CONTENT_TYPE_ATTR = "contentType";
    
    public PageDirectiveElem(Document doc) { super(doc); }
    
    public List getImportedTypeNames() {
        String importStr = ElementUtil.getFixedAttrValue(this, "import");
        if (importStr == null) return null;
        // Splits the import attribute on commas into a list of type names; no attribute gives null
        // rather than an empty list.
        return StringUtil.strToList(importStr, ',', true);
    }

    private void addImports() {
        List importList = getImportedTypeNames();
        if (importList == null) return;
        getDocument().addImportedTypeNames(importList);
    }
    
    public String getPageEncoding() {
        String pageEncoding = ElementUtil.getFixedAttrValue(this, PAGE_ENCODING_ATTR);
        // pageEncoding takes precedence; contentType is consulted only when pageEncoding is
        // absent, and then the charset is pulled from its value by HtmlCharsetFinder.
        if (pageEncoding != null) return pageEncoding;
        String contentType = ElementUtil.getFixedAttrValue(this, CONTENT_TYPE_ATTR);
        if (contentType != null) return HtmlCharsetFinder.getCharsetFromMetaTag(contentType);
        return null;
    }

    @Override
    public void parsed() {
        super.parsed();
        addImports();

        JspDocument document = (JspDocument)getDocument();
        String value = ElementUtil.getFixedAttrValue(this, "isErrorPage");
        // Only the exact value "true" sets the flag; any other value leaves the document's
        // error-page state untouched.
        if ("true".equals(value)) {
            document.setIsErrorPage(true);
        }
        value = ElementUtil.getFixedAttrValue(this, "isELIgnored");
        if (value != null) {
            // EL is enabled only for exactly "false"; for example "true" or "False" both disable
            // it, and an absent attribute changes nothing.
            document.setELEnabled(value.equals("false"));
        }
        String pageEncoding = getPageEncoding();
        if (pageEncoding != null) {
            getDocument().setCharsetName(pageEncoding);
        }
    }

    @Override
    public void validate(List errors) {

        super.validate(errors);
        String pageEncoding = getPageEncoding();
        if (pageEncoding != null) {
	        JavaWebApp webApp = (JavaWebApp)getDocument().getWebApp();
	        JspPropertyGroupElem jspGroupElem = webApp.getAppConfig().getJspPropertyGroup(
	                getDocument().getDocumentUrl());
	        if (jspGroupElem != null) {
	            String webxmlEncoding = jspGroupElem.getPageEncoding();
	            // The comparison ignores case, so "utf-8" against "UTF-8" gives no message; with
	            // no matching group or no group encoding there is nothing to compare.
	            if (webxmlEncoding != null && !webxmlEncoding.equalsIgnoreCase(pageEncoding)) {
	                errors.add(new ElementMessage(this, 
	                        JSPResourceUtil.getInstance().getMessage(
	                        		ResourceKeys.baseName(), "error.encodingMismatch",
	                        		pageEncoding, webxmlEncoding), 
	                        ElementMessage.WANNABE_ERROR));
	            }
	        }
        }
    }
}
