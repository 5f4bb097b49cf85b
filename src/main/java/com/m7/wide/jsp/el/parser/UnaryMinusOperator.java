package com.m7.wide.jsp.el.parser;

import com.m7.wide.jsp.el.parser.llparser.Token;

/**
 * <p>UnaryMinusOperator class.</p>
 *
 */
public class UnaryMinusOperator
    extends UnaryOperator
{

	/**
	 * <p>Constructor for UnaryMinusOperator.</p>
	 *
	 * @param t a {@link com.m7.wide.jsp.el.parser.llparser.Token} object.
	 */
	public UnaryMinusOperator(Token t) {
		super(t);
	}

	/** {@inheritDoc} */
	@Override
	public String getOperatorSymbol() {
		// Prefix negation; the class, not the "-" symbol, is what marks it as unary.
		return "-";
	}
}
