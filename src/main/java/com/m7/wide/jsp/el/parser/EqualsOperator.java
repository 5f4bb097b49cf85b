package com.m7.wide.jsp.el.parser;

import com.m7.wide.jsp.el.parser.llparser.Token;

/**
 * <p>EqualsOperator class.</p>
 *
 */
public class EqualsOperator
    extends EqualityOperator
{

	/**
	 * <p>Constructor for EqualsOperator.</p>
	 *
	 * @param t a {@link com.m7.wide.jsp.el.parser.llparser.Token} object.
	 */
	public EqualsOperator(Token t) {
		super(t);
	}

	/** {@inheritDoc} */
	@Override
	public String getOperatorSymbol() {
		// Symbolic form, whereas and, or and not return keywords.
		return "==";
	}
}
