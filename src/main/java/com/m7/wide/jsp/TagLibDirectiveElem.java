/*
 * Handles a JSP taglib directive. On parse it resolves the library URL from the uri attribute, or
 * from tagdir on JSP 2 and later. It then loads the TagLibrary and binds it to the directive's
 * prefix in the document. Resolution and loading problems are stored in mError, which validate
 * reports as a warning. setTaglibUrl writes a URL back as a tagdir or uri attribute.
 * collectArtifacts records the directive's dependencies on its TLD, on web.xml, or on the tag
 * files that the page uses.
 */
package com.m7.wide.jsp;

import com.m7.util.UrlUtil;
import com.m7.wide.ConfigException;
import com.m7.wide.jsp.resources.ResourceKeys;
import com.m7.wide.jwebapp.JavaWebApp;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementIterator;
import com.m7.wide.mldoc.ElementMessage;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.TagDefinition;
import com.m7.wide.mldoc.TagLibBinding;
import com.m7.wide.mldoc.TagLibrary;
import com.m7.wide.mldoc.elemkit.TagLibElem;
import com.m7.wide.project.artifact.collectors.IArtifactCollectionMgr;
import com.m7.wide.webapp.WebApp;

import java.io.File;
import java.net.URL;
import java.util.List;

public class TagLibDirectiveElem extends TagLibElem {
    
    //////////////////////////////////////////////////////////////////////
    // Attribute names
    public static final String URI_ATTR = "uri";
    public static final String TAG_DIR_ATTR = "tagdir";
    public static final String PREFIX_ATTR = "prefix";

    public TagLibDirectiveElem(Document doc) { super(doc); }

    /**
     * Without a prefix no binding can be made, so nothing is resolved or recorded.
     */
    private void addTagLib() {
        String prefix = getPrefix();
        if (prefix == null) return;
        
        URL url = getTaglibUrl();
        if (url == null) return;
        File tldFile = UrlUtil.getUrlFile(url);
        // The existence check applies only when the URL maps to a local file; otherwise the URL
        // goes straight to TagLibrary.
        if (tldFile != null && !tldFile.exists()) {
            mError = JSPResourceUtil.getInstance().getMessage(
                    ResourceKeys.baseName(),
                    "taglib.fileNotFound",
                    tldFile.getName());
            return;
        }
        Document doc = getDocument();
        try {
            TagLibrary tl = TagLibrary.getTagLibrary(url, doc);
            TagLibBinding binding = new TagLibBinding(tl, prefix);
            doc.addTagLibBinding(binding);
        } catch (ConfigException ex) {
            // A load failure becomes the warning text, and no binding is added.
            mError = ex.getMessage();
        }       
    }

    // resolves the tag library URL from the uri or tagdir attribute
    @Override
    public URL getTaglibUrl() {
        JavaWebApp webApp = (JavaWebApp)getDocument().getWebApp();
        String uri = ElementUtil.getFixedAttrValue(this, URI_ATTR);
        String tagDir = null;
        // uri wins whenever present; tagdir is read only when uri is absent.
        if (uri == null) {
	        int jspVer = ((JspPlugin)webApp.getPlugin("com.m7.webapp.plugin.jsp")).getJSPVersion();
	        // Below JSP 2, a missing uri returns null without recording an error.
	        if (jspVer < JspPlugin.VERSION_2) return null;
            tagDir = ElementUtil.getFixedAttrValue(this, TAG_DIR_ATTR);
        }
        if (uri == null && tagDir == null) {
            mError = JSPResourceUtil.getInstance().getMessage(
                    ResourceKeys.baseName(),
                    "taglib.missingUriAndTagDir",
                    uri);
            return null;
        }
        URL url;
        JspTagLibHandler tlHandler = (JspTagLibHandler)webApp.getPlugin("com.m7.webapp.plugin.jsp").getTagLibHandler();
        // A failed lookup records a message and still returns the null URL to the caller.
        if (uri != null) {
            url = tlHandler.getTagLibUrlByUri(uri);
            if (url == null) {
	            mError = JSPResourceUtil.getInstance().getMessage(
	                    ResourceKeys.baseName(),
	                    "tagLib.uriNotFound",
	                    uri);
            }
        } else {
            url = tlHandler.getTagLibUrlByTagDir(tagDir);
            if (url == null) {
	            mError = JSPResourceUtil.getInstance().getMessage(
	                    ResourceKeys.baseName(),
	                    "tagLib.tagDirNotFound",
	                    tagDir);
            }
        }
        return url;
    }
    
    public void setTaglibUrl(URL url) {
        WebApp webApp = getDocument().getWebApp();
        JspTagLibHandler tlHandler = (JspTagLibHandler)webApp.getPlugin("com.m7.webapp.plugin.jsp").getTagLibHandler();
        String tagdir = tlHandler.getTagLibTagDir(url);
        // A URL known as a tag directory is written as tagdir; otherwise as uri; if neither is
        // known, no attribute is set.
        if (tagdir != null) {
            setAttributeValue(TAG_DIR_ATTR, new AttributeValue(tagdir)); 
        } else {
            String uri = tlHandler.getTagLibUri(url);
            if (uri != null) {
                setAttributeValue(URI_ATTR, new AttributeValue(uri));
            }
        }
    }

    // the prefix attribute
    public String getPrefix() {
        return ElementUtil.getFixedAttrValue(this, PREFIX_ATTR);
    }

    public void setPrefix(String prefix) {
        setAttributeValue(PREFIX_ATTR, new AttributeValue(prefix));
    }

    private String mError;
        
    @Override
    public void validate(List errors) {
        super.validate(errors);
        if (mError != null) { 
            // Reported as a WARNING, a lower level than the WANNABE_ERROR used by the JSP element
            // classes.
            errors.add(new ElementMessage(this, mError, ElementMessage.WARNING));
        }
    }

    @Override
    public void parsed() {
        super.parsed();
        addTagLib();
    }

    @Override
    public void collectArtifacts(IArtifactCollectionMgr mgr) {
        super.collectArtifacts(mgr);
        URL url = getTaglibUrl();
        // No dependency is recorded when the URL cannot be resolved or does not map to a local
        // file.
        if (url == null) return;
        File tagLibFile = UrlUtil.getUrlFile(url);
        if (tagLibFile == null) return;
        Document document = getDocument();
        JavaWebApp webApp = (JavaWebApp)document.getWebApp();
        String uri = ElementUtil.getFixedAttrValue(this, URI_ATTR);
        if (uri != null) {
            // For a uri directive the TLD file is the dependency; a uri also declared in web.xml
            // adds a configuration reference to web.xml.
            mgr.addDocumentToFileDependancy(tagLibFile, this, URI_ATTR,
                    IArtifactCollectionMgr.TAG_LIBRARY_DEPENDENCY);
            // If the tld is declared in web.xml, the artifact references web.xml.
            if (webApp.getAppConfig().getTagLibByUri(uri) != null) {
                URL webxmlUrl = webApp.getAppConfig().getDocumentUrl();
                mgr.addReferencedFile(mgr.getArtifactFileBeignCollected(), UrlUtil.getUrlFile(webxmlUrl), 
                        true, this, URI_ATTR, IArtifactCollectionMgr.CONFIGURATION_REFERENCE);
            }
            return;
        }
        // Reaching here means uri was absent, so the URL came from tagdir.
        assert(ElementUtil.getFixedAttrValue(this, TAG_DIR_ATTR) != null);
        String prefix = getPrefix();
        if (prefix == null) return;
        
        ElementIterator iter = document.getElementIterator(
                new Range(0, document.getLength()), 
                257, null);
        while (iter.hasNext()) {
            DocumentElement elem = iter.nextElement();
            // Only elements that use this directive's prefix count; each one backed by a tag file
            // adds a dependency on that file, and paths the web app cannot resolve are skipped.
            if (!prefix.equals(elem.getTagPrefix())) continue;
            TagDefinition td = elem.getTagDefinition();
            if (td instanceof TagFileDefinition) {
                URL tagFileUrl = webApp.resolveUri(((TagFileDefinition)td).getTagFilePath());
                if (tagFileUrl != null) {
                    mgr.addDocumentToFileDependancy(UrlUtil.getUrlFile(tagFileUrl), this, 
                            TAG_DIR_ATTR, IArtifactCollectionMgr.TAG_LIBRARY_DEPENDENCY);
                }
            }
        }
    }
}
