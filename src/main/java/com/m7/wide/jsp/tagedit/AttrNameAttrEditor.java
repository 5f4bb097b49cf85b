/*
 * Suggests attribute names declared by the definition of the nearest enclosing tag, and navigates
 * to them. getTargetParent finds that tag but treats a jsp:element parent as none. getEnumeration
 * lists the sorted attribute names of the tag's definition, and navigateAttr opens the tag
 * library's marker for the named attribute. Without a usable parent, getEnumeration falls back to
 * the default editor and navigateAttr does nothing.
 */
package com.m7.wide.jsp.tagedit;

import com.m7.util.CollectionUtil;
import com.m7.wide.Marker;
import com.m7.wide.doceditor.DocEditorUtil;
import com.m7.wide.jstudio.tags.DefaultAttrEditor;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagAttribute;
import com.m7.wide.mldoc.TagDefinition;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.TagLibBinding;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Attribute editor for attributes of names which names are defined in their
 * parent jsp tags.
 */
public class AttrNameAttrEditor extends DefaultAttrEditor
{
	public AttrNameAttrEditor(DocumentElement elem, TagAttribute attribute)
	{
		super(elem, attribute);
	}

	/**
	 * Gets the element whose tag defines available attribute names for this
	 * attribute editor.
	 */
	private TagElem getTargetParent()
	{
		TagElem parent = DocEditorUtil.getTagParent((TagElem)getElement(),
				TagElem.class);
		if (parent == null) return null;
		// A jsp:element parent counts as no parent, so the default behaviour applies.
		if (ElementUtil.isSameTag(parent, "jsp",
				"element"))
		{
			return null;
		}
		return parent;
	}

	public Collection getEnumeration()
	{
		TagElem parent = getTargetParent();
		if (parent != null)
		{
			// Attribute names defined by the parent tag.
			TagDefinition td = parent.getTagDefinition();
			List attributes = td.getAttributes();
			int count = attributes.size();
			Collection enumeration = new ArrayList(count);
			for (int i = 0; i < count; i++)
			{
				enumeration.add(((TagAttribute)attributes.get(i)).getName());
			}
			return CollectionUtil.sort(enumeration);
		}

		return super.getEnumeration();
	}

	public boolean isNavigable()
	{
		return true;
	}

	public void navigateAttr()
	{
		TagElem parent = getTargetParent();
		if (parent == null) return;

		// The attribute's value must resolve to a fixed string; otherwise there is no name to look
		// up.
		String attrName = ElementUtil.getFixedAttrValue(getElement(), getValue());
		if (attrName == null) return;

		Document document = getElement().getDocument();
		TagLibBinding tlb = DocumentUtil.getTagLibBinding(document,
				parent.getTagPrefix());
		if (tlb == null) return;
		// Prefixes with no binding, and bindings to implicit libraries, have no declaration to
		// open.
		if (tlb.isImplicit()) return;

		Marker marker = document.getWebApp().getTagLibHandler()
				.getTagAttrMarker(tlb.getTagLibrary(), parent
				.getTagDefinition().getName(), attrName);
		// The handler may have no marker for this attribute, and then nothing opens.
		if (marker != null) marker.open();
	}
}
