package com.m7.wide.jsp.el.parser;

import com.m7.wide.jsp.el.parser.llparser.Token;

/**
 * <p>LessThanOrEqualsOperator class.</p>
 *
 */
public class LessThanOrEqualsOperator
    extends RelationalOperator
{
	/**
	 * <p>Constructor for LessThanOrEqualsOperator.</p>
	 *
	 * @param t a {@link com.m7.wide.jsp.el.parser.llparser.Token} object.
	 */
	public LessThanOrEqualsOperator(Token t)
	{
		super(t);
	}

	/** {@inheritDoc} */
	@Override
	public String getOperatorSymbol() {
		// Relational operators differ only in the symbol they print; this one gives "<=".
		return "<=";
	}
}
