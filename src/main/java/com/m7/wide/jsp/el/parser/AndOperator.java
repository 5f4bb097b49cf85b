package com.m7.wide.jsp.el.parser;

import com.m7.wide.jsp.el.parser.llparser.Token;

/**
 * <p>AndOperator class.</p>
 *
 */
public class AndOperator extends BinaryOperator {

    /**
     * <p>Constructor for AndOperator.</p>
     *
     * @param t a {@link com.m7.wide.jsp.el.parser.llparser.Token} object.
     */
    public AndOperator(Token t) {
        super(t);
    }

    /** {@inheritDoc} */
    @Override
    public String getOperatorSymbol() {
        // The keyword form "and" is returned, not a punctuation symbol.
        return "and";
    }
}
