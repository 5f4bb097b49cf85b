package com.m7.wide.jsp.el.parser;

import com.m7.wide.jsp.el.parser.llparser.Token;

/**
 * <p>GreaterThanOperator class.</p>
 *
 */
public class GreaterThanOperator extends RelationalOperator {

	/**
	 * <p>Constructor for GreaterThanOperator.</p>
	 *
	 * @param t a {@link com.m7.wide.jsp.el.parser.llparser.Token} object.
	 */
	public GreaterThanOperator(Token t) {
		super(t);
	}

	/** {@inheritDoc} */
	@Override
	public String getOperatorSymbol() {
		// Relational operators differ only in the symbol they print.
		return ">";
	}
}
