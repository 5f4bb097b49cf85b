package com.m7.wide.jsp.el.parser;

import com.m7.wide.jsp.el.parser.llparser.Token;

/**
 * <p>Abstract ArithmeticOperator class.</p>
 *
 */
public abstract class ArithmeticOperator extends BinaryOperator {
    
    /**
     * <p>Constructor for ArithmeticOperator.</p>
     *
     * @param t a {@link com.m7.wide.jsp.el.parser.llparser.Token} object.
     */
    ArithmeticOperator(Token t) {
        // This constructor is package-private, so only classes in this package can extend this
        // class.
        super(t);
    }
}
