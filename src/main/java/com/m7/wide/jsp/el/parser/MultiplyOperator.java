/*
 * Binary multiplication node, built by ELParser for a * token on the multiplicative level; its
 * symbol is used when rendering the expression as text.
 */
package com.m7.wide.jsp.el.parser;

import com.m7.wide.jsp.el.parser.llparser.Token;

/**
 * <p>MultiplyOperator class.</p>
 *
 */
public class MultiplyOperator extends ArithmeticOperator {

    /**
     * <p>Constructor for MultiplyOperator.</p>
     *
     * @param t a {@link com.m7.wide.jsp.el.parser.llparser.Token} object.
     */
    public MultiplyOperator(Token t) {
        super(t);
    }

    /** {@inheritDoc} */
    @Override
    public String getOperatorSymbol() {
        return "*";
    }
}
