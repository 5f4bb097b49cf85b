package com.m7.wide.jsp.el.parser;

import com.m7.wide.jsp.el.parser.llparser.Token;

/**
 * <p>NotOperator class.</p>
 *
 */
public class NotOperator
    extends UnaryOperator
{

	/**
	 * <p>Constructor for NotOperator.</p>
	 *
	 * @param t a {@link com.m7.wide.jsp.el.parser.llparser.Token} object.
	 */
	public NotOperator(Token t) {
		super(t);
	}

	/** {@inheritDoc} */
	@Override
	public String getOperatorSymbol() {
		// The keyword form "not" is returned, not a punctuation symbol.
		return "not";
	}
}
