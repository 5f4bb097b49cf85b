/*
 * Adds a trailing method name to a field-path reference; the variable and path handling are
 * inherited unchanged, and only the text form appends the method.
 */
package com.m7.wide.webapp;

/**
 * A reference to a method of a value, e.g. the action method of user.form: a variable, a path of
 * fields and the name of a method of the value at the end of the path.
 */
public class MethodReference extends ValueReference {

    private String mMethodName;

    /**
     * @param var the variable
     * @param fieldName the dotted path of fields after the variable, null for none
     * @param methodName the name of the method
     */
    public MethodReference(Variable var, String fieldName, String methodName) {
        super(var, fieldName);
        mMethodName = methodName;
    }

    /**
     * @return the name of the method
     */
    public String getMethodName() {
        return mMethodName;
    }

    /**
     * @return the expression text, "var.f1.method"
     */
    public String toString() {
        // With no field path the base gives only the variable name, so variable user with method
        // save prints "user.save"; a null method name prints as "null".
        return super.toString() + "." + mMethodName;
    }
}
