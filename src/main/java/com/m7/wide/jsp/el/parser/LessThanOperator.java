package com.m7.wide.jsp.el.parser;

import com.m7.wide.jsp.el.parser.llparser.Token;

/**
 * <p>LessThanOperator class.</p>
 *
 */
public class LessThanOperator extends RelationalOperator {

	/**
	 * <p>Constructor for LessThanOperator.</p>
	 *
	 * @param t a {@link com.m7.wide.jsp.el.parser.llparser.Token} object.
	 */
	public LessThanOperator(Token t) {
		super(t);
	}

	/** {@inheritDoc} */
	@Override
	public String getOperatorSymbol() {
		// Relational operators differ only in the symbol they print; this one gives "<".
		return "<";
	}
}
