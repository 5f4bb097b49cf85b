/*
 * Literal node for true or false that passes the text "true" or "false" to Literal.
 */
package com.m7.wide.jsp.el.parser;

/**
 * <p>BooleanLiteral class, for <code>true</code> and <code>false</code>.</p>
 *
 */
public class BooleanLiteral extends Literal {

    /**
     * <p>Constructor for BooleanLiteral.</p>
     *
     * @param value the value of the literal.
     */
    public BooleanLiteral(boolean value) {
        super(String.valueOf(value));
    }
}
