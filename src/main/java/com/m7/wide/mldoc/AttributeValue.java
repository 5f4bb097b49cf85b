/*
 * Holds one attribute's written value and whether it is known only at request time. The public
 * constructor works that flag out from the text, while the package constructor takes it as given.
 */
package com.m7.wide.mldoc;

/**
 * The value of a tag attribute, as written between its quotes.
 */
public class AttributeValue {

    private String mString;

    private boolean mDynamic;

    /**
     * @param literal the value; it is dynamic (a request-time value) when it holds a JSP
     * expression or an EL expression
     */
    public AttributeValue(String literal) {
        // A null literal is never dynamic; "x${y}" or "<%= a %>" is dynamic, wherever the marker
        // sits.
        this(literal, literal != null && (literal.indexOf("<%=") >= 0 || literal.indexOf("${") >= 0));
    }

    AttributeValue(String literal, boolean dynamic) {
        mString = literal;
        mDynamic = dynamic;
    }

    /**
     * @return the value as written
     */
    public String getString() {
        return mString;
    }

    /**
     * @return true when the value is only known at request time
     */
    public boolean isDynamic() {
        return mDynamic;
    }

    public String toString() {
        return mString;
    }
}
