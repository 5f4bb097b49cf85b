package com.m7.wide.tagedit;

import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.TagAttribute;

import java.util.Collection;

import javax.swing.JComponent;

/**
 * The editor of one field (an attribute, or a pseudo-attribute) of a tag editor.
 */
public interface AttrEditor {

    /**
     * @return the attribute edited
     */
    TagAttribute getAttribute();

    /**
     * @return the value being edited, or null when the field is empty
     */
    AttributeValue getValue();

    /**
     * @return the field's widget, made on the first call
     */
    JComponent getEditorComponent();

    /**
     * @return the values source-editor code assist offers for the attribute
     */
    Collection getCodeAssistEnum();
}
