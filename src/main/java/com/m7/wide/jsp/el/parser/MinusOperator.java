/*
 * Binary subtraction node, built by ELParser for a - between operands; a leading - becomes
 * UnaryMinusOperator instead.
 */
package com.m7.wide.jsp.el.parser;

import com.m7.wide.jsp.el.parser.llparser.Token;

/**
 * <p>MinusOperator class.</p>
 *
 */
public class MinusOperator extends ArithmeticOperator {

    /**
     * <p>Constructor for MinusOperator.</p>
     *
     * @param t a {@link com.m7.wide.jsp.el.parser.llparser.Token} object.
     */
    public MinusOperator(Token t) {
        super(t);
    }

    /** {@inheritDoc} */
    @Override
    public String getOperatorSymbol() {
        return "-";
    }
}
