/*
 * Literal for an integer token; the digits stay as source text and are not converted to a number.
 */
package com.m7.wide.jsp.el.parser;

/**
 * <p>IntegerLiteral class.</p>
 *
 */
public class IntegerLiteral extends Literal {

    /**
     * <p>Constructor for IntegerLiteral.</p>
     *
     * @param image the source text of the number.
     */
    public IntegerLiteral(String image) {
        super(image);
    }
}
