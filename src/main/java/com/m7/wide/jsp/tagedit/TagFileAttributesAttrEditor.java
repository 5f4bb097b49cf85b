/*
 * Suggests the names declared by the document's attribute directives, and navigates to them.
 * getEnumeration collects the sorted name values of those directives, optionally only the fragment
 * ones. navigateAttr opens the directive matching the current value. Outside a JSP document, or
 * when nothing matches, both fall back to the default editor.
 */
package com.m7.wide.jsp.tagedit;

import com.m7.util.CollectionUtil;
import com.m7.wide.doceditor.marker.ElemMarker;
import com.m7.wide.jsp.JspDocument;
import com.m7.wide.jsp.tagfile.AttributeDirectiveElem;
import com.m7.wide.jstudio.tags.DefaultAttrEditor;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagAttribute;

import java.util.Collection;
import java.util.List;

/**
 * Editor for <jsp:attribute> elements' name attributes.
 */
public class TagFileAttributesAttrEditor extends DefaultAttrEditor
{
	/**
	 * True if fragment attributes only.
	 */
	private boolean mFragmentsOnly;
	
	public TagFileAttributesAttrEditor(DocumentElement elem, TagAttribute ta)
	{
		super(elem, ta);
		mFragmentsOnly = ta.getEditorParam();
	}

	public Collection getEnumeration()
	{
		Document document = getElement().getDocument();
		if (!(document instanceof JspDocument)) return super.getEnumeration();

		JspDocument jspDoc = (JspDocument)document;
		List attributes = jspDoc.getAttributeDirectives();
		if (mFragmentsOnly)
		{
			int n = attributes.size();
			// Runs backwards so that removing an item doesn't shift the items still to be checked.
			for( int i = n-1; i >= 0; i-- )
			{
				AttributeDirectiveElem attr = (AttributeDirectiveElem)attributes.get(i);
				if( !attr.isFragment())
				{
					attributes.remove(i);
				}
			}
		}
		List names = ElementUtil.getFixedAttrValues(attributes, "name");
		return CollectionUtil.sort(names);
	}

	public boolean isNavigable()
	{
		return true;
	}

	public void navigateAttr()
	{
		Document document = getElement().getDocument();

		String attrName = ElementUtil.getFixedAttrValue(getElement(), getValue());
		// If the value doesn't resolve, the document isn't JSP or no directive has that name,
		// navigation falls through to the default.
		if (attrName != null && document instanceof JspDocument)
		{
			JspDocument jspDoc = (JspDocument)document;
			AttributeDirectiveElem attribute = jspDoc.getAttributeDirective(attrName);
			if (attribute != null)
			{
				new ElemMarker(attribute).open();
				return;
			}
		}

		super.navigateAttr();
	}
}
