package com.m7.wide.jsp.el.parser;

import com.m7.wide.jsp.el.parser.llparser.Token;

/**
 * <p>Abstract EqualityOperator class.</p>
 *
 */
public abstract class EqualityOperator  extends BinaryOperator {

	/**
	 * <p>Constructor for EqualityOperator.</p>
	 *
	 * @param t a {@link com.m7.wide.jsp.el.parser.llparser.Token} object.
	 */
	public EqualityOperator(Token t) {
		// Common base for == and !=, adding nothing to BinaryOperator.
		super(t);
	}
}
