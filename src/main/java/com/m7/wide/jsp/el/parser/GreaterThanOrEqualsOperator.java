package com.m7.wide.jsp.el.parser;

import com.m7.wide.jsp.el.parser.llparser.Token;

/**
 * <p>GreaterThanOrEqualsOperator class.</p>
 *
 */
public class GreaterThanOrEqualsOperator extends
		RelationalOperator {

	/**
	 * <p>Constructor for GreaterThanOrEqualsOperator.</p>
	 *
	 * @param t a {@link com.m7.wide.jsp.el.parser.llparser.Token} object.
	 */
	public GreaterThanOrEqualsOperator(Token t) {
		super(t);
	}

	/** {@inheritDoc} */
	@Override
	public String getOperatorSymbol() {
		// Relational operators differ only in the symbol they print; this one gives ">=".
		return ">=";
	}
}
