/*
 * Literal for a floating-point token such as 1.5, .5 or 2e3, kept as source text without
 * conversion.
 */
package com.m7.wide.jsp.el.parser;

/**
 * <p>FloatingPointLiteral class.</p>
 *
 */
public class FloatingPointLiteral extends Literal {

    /**
     * <p>Constructor for FloatingPointLiteral.</p>
     *
     * @param image the source text of the number.
     */
    public FloatingPointLiteral(String image) {
        super(image);
    }
}
