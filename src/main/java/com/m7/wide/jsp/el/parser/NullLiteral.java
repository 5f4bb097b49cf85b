/*
 * Literal for the null keyword; its text is always the word null.
 */
package com.m7.wide.jsp.el.parser;

/**
 * <p>NullLiteral class, for <code>null</code>.</p>
 *
 */
public class NullLiteral extends Literal {

    /**
     * <p>Constructor for NullLiteral.</p>
     */
    public NullLiteral() {
        super("null");
    }
}
