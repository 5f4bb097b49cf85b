/*
 * Parses the tag-edit metadata of one tag from a DOM element, or supplies defaults, and keeps it
 * for the tag editor. The editor class name falls back to DefaultTagEditor, params become a
 * name-to-value map, and each field becomes a TagAttribute that carries its editor settings.
 */
package com.m7.wide.tagedit;

import com.m7.wide.mldoc.NestedTagAttrUtil;
import com.m7.wide.mldoc.TagAttribute;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The tag-edit metadata of a tag: the editor class, its parameters and the fields it shows. It
 * is read from a {@code <tag-edit>} element of a document type (see DocumentMetaData):
 * <pre>
 * &lt;tag-edit tag="…" editor="class"&gt;
 *   &lt;param name="…" value="…"/&gt;
 *   &lt;field name="…" editor="class" param="true|false" values="a,b"/&gt;
 * &lt;/tag-edit&gt;</pre>
 * The editor shows the attributes the tag declares, then the other fields; a field named like a
 * declared attribute sets that attribute's editor. A field name starting with "_" is a pseudo-field that no attribute stores; the name "child:x"
 * stands for the text of the child tag x.
 */
public class TagEditInfo {

    /** the prefix of the names of the fields that stand for a child tag's text */
    private static final String CHILD_PREFIX = "child:";

    private String mEditorClassName;

    private Map mParams = new HashMap();

    private List mFields;

    /**
     * The metadata of a tag that has none of its own: the default editor, no fields besides the
     * tag's attributes.
     */
    public TagEditInfo() {
        mEditorClassName = "com.m7.wide.jstudio.tags.DefaultTagEditor";
        mFields = new ArrayList();
    }

    /**
     * Reads a {@code <tag-edit>} element.
     */
    public TagEditInfo(Element tagEdit) {
        mEditorClassName = tagEdit.getAttribute("editor");
        // getAttribute gives an empty string for an absent attribute, so a missing or empty editor
        // attribute selects the default editor.
        if (mEditorClassName.isEmpty()) {
            mEditorClassName = "com.m7.wide.jstudio.tags.DefaultTagEditor";
        }
        // getElementsByTagName matches descendants at any depth, in document order, and not only
        // direct children; a repeated param name keeps the last value.
        NodeList params = tagEdit.getElementsByTagName("param");
        for (int i = 0; i < params.getLength(); i++) {
            Element param = (Element) params.item(i);
            mParams.put(param.getAttribute("name"), param.getAttribute("value"));
        }
        NodeList fields = tagEdit.getElementsByTagName("field");
        mFields = new ArrayList();
        for (int i = 0; i < fields.getLength(); i++) {
            Element field = (Element) fields.item(i);
            String name = field.getAttribute("name");
            // "child:label" becomes the nested-tag attribute name that NestedTagAttrUtil gives for
            // "label"; any other name, including one starting with "_", is used as it is.
            TagAttribute attr = new TagAttribute(name.startsWith(CHILD_PREFIX)
                ? NestedTagAttrUtil.getNestedTagAttrName(name.substring(CHILD_PREFIX.length())) : name);
            // Boolean.valueOf is true only for "true" in any letter case, so an absent param
            // attribute means false. The values "a,b" give [a, b] with no trimming, so "a, b"
            // gives "a" and " b", and an empty values attribute gives null rather than an empty
            // list.
            attr.setEditor(field.getAttribute("editor").isEmpty() ? null : field.getAttribute("editor"),
                           Boolean.valueOf(field.getAttribute("param")).booleanValue(),
                           field.getAttribute("values").isEmpty() ? null
                               : Arrays.asList(field.getAttribute("values").split(",")));
            mFields.add(attr);
        }
    }

    /**
     * @return the name of the TagEditor class
     */
    public String getEditorClassName() {
        return mEditorClassName;
    }

    /**
     * @return the value of a named editor parameter, or null
     */
    public String getEditorParamValue(String name) {
        return (String) mParams.get(name);
    }

    /**
     * @return the fields (as TagAttributes) besides, or in place of, the attributes the tag
     * declares
     */
    public List getFields() {
        // Returns the internal list itself, so changes the caller makes show in this object.
        return mFields;
    }
}
