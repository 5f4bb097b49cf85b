/*
 * Abstract grouping type for the ordering comparisons; it adds nothing to BinaryOperator beyond
 * passing the operator token up.
 */
package com.m7.wide.jsp.el.parser;

import com.m7.wide.jsp.el.parser.llparser.Token;

/**
 * <p>Abstract RelationalOperator class, the common base of &lt;, &gt;, &lt;= and &gt;=.</p>
 *
 */
public abstract class RelationalOperator extends BinaryOperator {

    /**
     * <p>Constructor for RelationalOperator.</p>
     *
     * @param t a {@link com.m7.wide.jsp.el.parser.llparser.Token} object.
     */
    public RelationalOperator(Token t) {
        super(t);
    }
}
