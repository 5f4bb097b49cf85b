/*
 * Represents one .name step in a value chain such as a.b; ELParser creates it only after a dot
 * followed by an identifier token, so keywords never appear as names there. Its position is that
 * of the name token, set through ExpressionUtil.setLocation by the parser.
 */
package com.m7.wide.jsp.el.parser;

import com.m7.wide.jsp.el.assist.ELNavigationObject;
import com.m7.wide.mldoc.DocumentElement;

import java.util.List;

/**
 * <p>PropertySuffix class, a property suffix <code>.name</code>. Its span is the name token after
 * the dot. The enclosing {@link ComplexValue} handles navigation and variable info.</p>
 *
 */
public class PropertySuffix extends ArraySuffix {

    private String mName;

    /**
     * <p>Constructor for PropertySuffix.</p>
     *
     * @param name a {@link java.lang.String} object.
     */
    public PropertySuffix(String name) {
        // No index expression: the name takes its place, so the ArraySuffix part gets null.
        super(null);
        mName = name;
    }

    /**
     * <p>Getter for the field <code>name</code>.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String getName() {
        return mName;
    }

    /** {@inheritDoc} */
    @Override
    public String getExpressionString() {
        // Includes the dot, e.g. name size renders as .size, while getSimpleName gives size.
        return "." + mName;
    }

    /** {@inheritDoc} */
    @Override
    public String getSimpleName() {
        return mName;
    }

    @Override
    public void setupPosition() {
    }

    @Override
    public ELNavigationObject getNavigationObject(int offset) {
        return null;
    }

    @Override
    public void collectVarInfo(DocumentElement elem, List varList) {
    }
}
