/*
 * Binary addition node, built by ELParser for a + token; the parser has no unary plus, so a + in
 * operand position is a syntax error.
 */
package com.m7.wide.jsp.el.parser;

import com.m7.wide.jsp.el.parser.llparser.Token;

/**
 * <p>PlusOperator class.</p>
 *
 */
public class PlusOperator extends ArithmeticOperator {

    /**
     * <p>Constructor for PlusOperator.</p>
     *
     * @param t a {@link com.m7.wide.jsp.el.parser.llparser.Token} object.
     */
    public PlusOperator(Token t) {
        super(t);
    }

    /** {@inheritDoc} */
    @Override
    public String getOperatorSymbol() {
        return "+";
    }
}
