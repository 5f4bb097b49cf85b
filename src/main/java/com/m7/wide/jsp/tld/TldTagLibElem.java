package com.m7.wide.jsp.tld;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagElem;

/**
 * The document element which represents a TLD tag library element.
 */
public class TldTagLibElem extends TagElem {

    /**
     * The tag name of this XML tag.
     */
    public static final String TAG_NAME = "taglib";


    private static final String URI_TAG = "uri";
    private static final String DISPLAY_NAME_TAG = "display-name";

    /**
     * Constructs a {@code TldTagLibElem} with the given document.
     *
     * @param doc document with which this element is associated
     */
    public TldTagLibElem(Document doc) {
        super(doc);
    }

    /**
     * Gets the URI of the TLD tag library.
     *
     * @return the default URI specified by the TLD
     */
    public String getUri() {
        return ElementUtil.getTagText(URI_TAG, this);
    }

    /**
     * Sets the URI of the TLD tag library.
     *
     * @param uri the default URI specified by the TLD
     */
    public void setUri(String uri) {
        ElementUtil.setTagText(URI_TAG, this, uri);
    }
    
    
    /**
     * The tag name comes from the owning document rather than a constant, so it can differ between
     * TLD versions. The cast requires this element to belong to a TldDocument.
     */
    public String getTagLibVersion() {
    	TldDocument doc = (TldDocument) getDocument();
		return ElementUtil.getTagText(doc.getTlibVersionTagName(), this);
    }
    
    public void setTagLibVersion(String version) {
    	TldDocument doc = (TldDocument) getDocument();
		ElementUtil.setTagText(doc.getTlibVersionTagName(), this, version);
    }
    
    /**
     * As with the library version, the document supplies the tag name for its TLD version.
     */
    public String getShortName() {
    	TldDocument doc = (TldDocument) getDocument();
		return ElementUtil.getTagText(doc.getShortNameTagName(), this);
    }
    
    public void setShortName(String name) {
    	TldDocument doc = (TldDocument) getDocument();
		ElementUtil.setTagText(doc.getShortNameTagName(), this, name);
    }
    
    /**
     * Gets the display name of this tag library.
     *
     * @return the display name of this tag library, or {@code null} for
     * TLD version 1 documents
     */
    public String getDisplayName() {
    	TldDocument doc = (TldDocument) getDocument();
    	// Version 1 documents (and any lower number) always give null, even if a display-name tag
    	// is present in the text.
    	if (doc.getVersion() <= TldDocument.VERSION_1_1) {
    		return null;
    	}
    	else {
    		return ElementUtil.getTagText(DISPLAY_NAME_TAG, this);
    	}
    }
    
    /**
     * Sets the display name of this tag library. Ignored for TLD version 1
     * documents.
     *
     * @param name the desired display name for this tag library
     */
    public void setDisplayName(String name) {
    	TldDocument doc = (TldDocument) getDocument();
    	// On version 1 documents this call changes nothing, so getDisplayName keeps returning
    	// null.
    	if (doc.getVersion() > TldDocument.VERSION_1_1) {
        	ElementUtil.setTagText(DISPLAY_NAME_TAG, this, name);
    	}
    }
    
    /**
     * Gets the description for this taglib
     *
     * @return the description for this taglib
     */
    public String getDescription() {
    	// The description tag name also comes from the document, so it can differ between TLD
    	// versions.
    	TldDocument doc = (TldDocument) getDocument();
		return ElementUtil.getTagText(doc.getDescriptionTagName(), this);
    }
    
    /**
     * Sets the description for this taglib
     *
     * @param desc desired description for this taglib
     */
    public void setDescription(String desc) {
    	TldDocument doc = (TldDocument) getDocument();
    	ElementUtil.setTagText(doc.getDescriptionTagName(), this, desc);
    }

}
