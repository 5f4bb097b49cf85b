package com.m7.wide.mldoc;

import java.io.Serializable;

/**
 * An attribute a tag declares.
 */
public class TagAttribute implements Serializable, Cloneable {

    private String mName;

    private String mValueType;

    private boolean mRequired;

    private boolean mRuntimeExprValue;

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
}
