/*
 * Edits a tag whose "_params" field stands for its child param tags. createFieldEditor passes
 * every other field to the default editor. For "_params" it returns a child-tag editor for param
 * elements with name and value columns, taken from the element's own tag library. Before that
 * editor's custom edit runs, it sets a description that names the target URL when the tag has one.
 */
package com.m7.wide.jsp.tagedit;

import com.m7.wide.jsp.JSPResourceUtil;
import com.m7.wide.jsp.resources.ResourceKeys;
import com.m7.wide.jstudio.tags.DefaultTagEditor;
import com.m7.wide.jstudio.tags.attredit.TagChildrenAttrEditor;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagAttribute;
import com.m7.wide.mldoc.xml.TagPath;
import com.m7.wide.tagedit.AttrEditor;
import com.m7.wide.tagedit.TagEditInfo;

/**
 * Tag editor which includes a <_params> property.
 */
public class ParamParentTagEditor extends DefaultTagEditor
{
	private static final String PARAMS_FIELD_NAME = "_params";

	public ParamParentTagEditor(DocumentElement element,
			TagEditInfo tagEditInfo)
	{
		super(element, tagEditInfo);
	}

	protected AttrEditor createFieldEditor(TagAttribute attribute)
	{
		if (!attribute.getName().equals(PARAMS_FIELD_NAME))
		{
			return super.createFieldEditor(attribute);
		}

		// The path "param" and this element's tag library URL select which children are edited.
		return new TagChildrenAttrEditor(
				getElement(), attribute, new TagPath("param"),
				ElementUtil.getTagLib(getElement()).getUrl(),
				new String[] { "name", "value", }, null)
		{
			public AttributeValue customEdit()
			{
				String url = null;
				// The optional editor parameter "urlAttr" names the attribute that holds the URL;
				// without it, or when that attribute has no fixed value, the plain description is
				// used.
				String urlAttrName = ParamParentTagEditor.this.getTagEditInfo()
						.getEditorParamValue("urlAttr");
				if (urlAttrName != null)
				{
					url = ElementUtil.getFixedAttrValue(getElement(),
							urlAttrName);
				}
				String description;
				if (url != null)
				{
					description = JSPResourceUtil.getInstance().getMessage(
							ResourceKeys.baseName(), "tagedit.paramsDescWithUrl",
							url);
				}
				else
				{
					description = JSPResourceUtil.getInstance().getMessage(
							ResourceKeys.baseName(), "tagedit.paramsDesc");
				}
				// The description is set before super.customEdit runs, so the edit shows it.
				setDescription(description);
				return super.customEdit();
			}
		};
	}
}
