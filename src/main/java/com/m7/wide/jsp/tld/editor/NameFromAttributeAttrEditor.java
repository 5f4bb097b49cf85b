package com.m7.wide.jsp.tld.editor;

import com.m7.util.CollectionUtil;
import com.m7.wide.doceditor.DocEditorUtil;
import com.m7.wide.doceditor.marker.ElemMarker;
import com.m7.wide.jsp.tld.TldAttributeElem;
import com.m7.wide.jsp.tld.TldTagElem;
import com.m7.wide.jstudio.tags.DefaultAttrEditor;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.NestedTagAttrUtil;
import com.m7.wide.mldoc.TagAttribute;
import com.m7.wide.mldoc.TagElem;

import java.util.Collection;
import java.util.List;

/**
 * {@code AttrEditor} used to edit the {@code name-from-attribute} value of a
 * variable.
 */
public class NameFromAttributeAttrEditor extends DefaultAttrEditor {

    public NameFromAttributeAttrEditor(DocumentElement elem, TagAttribute ta) {
        super(elem, ta);
    }

    /**
     * Lists the sorted names of the attributes of the enclosing tag.
     */
    @Override
    public Collection getEnumeration() {
        final TagElem tagElem = (TagElem)getElement();
        final TldTagElem tldTagElem =
        	(TldTagElem)DocEditorUtil.getTagParent(tagElem, TldTagElem.class);
        // Outside an enclosing TldTagElem, the default enumeration is used.
        if (tldTagElem == null) {
        	return super.getEnumeration();
        }
        else {
        	final List<TldAttributeElem> attrTags = tldTagElem.getAttributeTags();
			// Collects the nested "name" value of each attribute element of the enclosing tag,
			// then sorts them for the choice list.
			final List<String> names = ElementUtil.getFixedAttrValues(
				attrTags,
				NestedTagAttrUtil.getNestedTagAttrName("name"));
			return CollectionUtil.sort(names);
        }
    }
    
    public boolean isNavigable() {
    	return true;
    }
    
    /**
     * Performs the navigation: navigates to the {@code attribute} element of
     * the enclosing tag which has the edited name, if any.
     */
    @Override
    public void navigateAttr() {
    	final TagElem tagElem = (TagElem)getElement();
    	final TldTagElem tagToNavigate =
        	(TldTagElem)DocEditorUtil.getTagParent(tagElem, TldTagElem.class);
    	
    	final String attrName =
    		ElementUtil.getFixedAttrValue(tagElem, getValue());
    	
    	// Falls back to default navigation when there is no value, no enclosing tag, or no
    	// attribute with that name.
    	if (attrName!=null && tagToNavigate!=null) {
    		TldAttributeElem attrElem = tagToNavigate.getAttribute(attrName);
    		if (attrElem != null) {
    			new ElemMarker(attrElem).open();
    			return;
    		}
    	}  
		super.navigateAttr();
    }


}//end of class
