package com.m7.wide.tagedit;

import com.m7.wide.mldoc.DocumentElement;

import javax.swing.JPanel;

/**
 * The UI that edits one tag element. Values typed into its panels are written to the element as
 * they change.
 */
public interface TagEditor {

    /**
     * @param parent the element the edited one is about to be inserted under, or null
     * @return the panel of the fields of an element that is not in its document yet
     */
    JPanel getInsertPanel(DocumentElement parent);

    /**
     * @return the panel of the fields of the element
     */
    JPanel getEditPanel();

    /**
     * Points the editor at an element and reloads every field from it.
     */
    void setElement(DocumentElement elem);

    /**
     * @return the editor of a field, or null when the tag has no such field
     */
    AttrEditor getAttrEditor(String attrName);
}
