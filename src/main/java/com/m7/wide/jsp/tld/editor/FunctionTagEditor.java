package com.m7.wide.jsp.tld.editor;

import com.m7.wide.jstudio.tags.DefaultTagEditor;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.NestedTagAttrUtil;
import com.m7.wide.mldoc.TagAttribute;
import com.m7.wide.tagedit.AttrEditor;
import com.m7.wide.tagedit.TagEditInfo;

import java.util.Map;

/**
 * The tag editor used to edit the {@code function} tag.
 *
 */
public class FunctionTagEditor extends DefaultTagEditor {

    /**
     * The name of the field which is used to store the {@code function-class}
     * and {@code function-signature} attributes values.
     */
    private static final String METHOD_FIELD_NAME = "_method";

    public FunctionTagEditor(DocumentElement elem, TagEditInfo editInfo) {
        super(elem, editInfo);
    }
  
    /**
     * Creates a {@code AttrEditor} instance for function method attribute.
     *
     * @param ta the tag attribute for which an editor must be created.
     * @return an {@code AttrEditor} instance
     */
    @Override
    protected AttrEditor createFieldEditor(TagAttribute ta) {
        // Only the "_method" pseudo-field gets the method chooser; every other field uses the
        // default editor.
        if (ta.getName().equals(METHOD_FIELD_NAME)) {
            return new FunctionMethodAttrEditor(getElement(), ta);
        }

        return super.createFieldEditor(ta);
    }
    /**
     * Returns the edited attributes values: this is the same as in the parent
     * class, but we take care of the special handling required for the {@code method}
     * attribute's {@code AttributeValue} instance.
     *
     * @return the {@code AttributeValue} objects which must be set in the element's tag
     */
    @Override
    protected Map getEditedAttrValues() {
        final Map map = super.getEditedAttrValues();
        // The cast relies on createFieldEditor having built a FunctionMethodAttrEditor for this
        // field.
        final FunctionMethodAttrEditor methodEditor = (FunctionMethodAttrEditor)
            getAttrEditor(METHOD_FIELD_NAME);

        // When the editor has no class name, a null value is stored under the key rather than
        // leaving the key out.
        final AttributeValue classAttrValue = methodEditor.getMethodClassName()!=null ?
            new AttributeValue(methodEditor.getMethodClassName()) : null;

        final AttributeValue sigAttrValue = methodEditor.getMethodSignature()!=null ?
            new AttributeValue(methodEditor.getMethodSignature()) : null;

        // The map is modified to update the field attributes to reflect the actual
        // values specified in the field.
        map.put(NestedTagAttrUtil.getNestedTagAttrName("function-class"),
            classAttrValue);

        // function-class and function-signature are both overwritten here, so they always match
        // the method chosen in the single field.
        map.put(NestedTagAttrUtil.getNestedTagAttrName("function-signature"),
            sigAttrValue);

        return map;
    }
    
    
}//end of class
