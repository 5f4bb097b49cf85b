/*
 * Holds one attribute declaration of a tag definition: its name, value type, whether it is
 * required or may be a request-time expression, and how an editor field presents it. The name is
 * fixed at construction, or left null by the no-argument constructor. It is the key under which
 * TagDefinition.addAttribute stores the attribute. Everything else is set through setters.
 */
package com.m7.wide.mldoc;

import java.io.Serializable;
import java.util.List;

/**
 * An attribute a tag declares.
 */
public class TagAttribute implements Serializable, Cloneable {

    /**
     * Used by TagDefinition as the map key; with the no-argument constructor it stays null, and
     * such an attribute would be stored under a null key.
     */
    private String mName;

    private String mValueType;

    private boolean mRequired;

    private boolean mRuntimeExprValue;

    /**
     * Null means the field uses the default editor.
     */
    private String mEditorClassName;

    private boolean mEditorParam;

    /**
     * The list given to setEditor is kept as is, not copied, so later changes to the caller's list
     * show through getEnumeration.
     */
    private List mEnumeration;

    /**
     * An attribute whose name is set later.
     */
    public TagAttribute() {
    }

    /**
     * @param name the attribute's name
     */
    public TagAttribute(String name) {
        mName = name;
    }

    /**
     * @return the attribute's name
     */
    public String getName() {
        return mName;
    }

    /**
     * Sets the Java type of the value.
     */
    public void setValueType(String javaType) {
        mValueType = javaType;
    }

    /**
     * @return true when a tag must set the attribute
     */
    public boolean isRequired() {
        return mRequired;
    }

    /**
     * Sets whether a tag must set the attribute.
     */
    public void setRequired(boolean required) {
        mRequired = required;
    }

    /**
     * Sets whether the value may be a request-time expression.
     */
    public void setRuntimeExprValue(boolean rtexprvalue) {
        mRuntimeExprValue = rtexprvalue;
    }

    /**
     * Sets what the tag-edit metadata says of the attribute's field.
     *
     * @param editorClassName the AttrEditor class, or null for the default
     * @param editorParam the editor's parameter
     * @param enumeration the values offered, or null
     */
    public void setEditor(String editorClassName, boolean editorParam, List enumeration) {
        mEditorClassName = editorClassName;
        mEditorParam = editorParam;
        mEnumeration = enumeration;
    }

    /**
     * @return the AttrEditor class of the attribute's field, or null for the default
     */
    public String getEditorClassName() {
        return mEditorClassName;
    }

    /**
     * @return the parameter the tag-edit metadata gives the field's editor
     */
    public boolean getEditorParam() {
        return mEditorParam;
    }

    /**
     * @return the values the field offers, or null
     */
    public List getEnumeration() {
        return mEnumeration;
    }
}
