package com.m7.wide.jsp.el.parser;

import com.m7.wide.jsp.el.parser.llparser.Token;

/**
 * <p>DivideOperator class.</p>
 *
 */
public class DivideOperator
    extends BinaryOperator
{
	/**
	 * <p>Constructor for DivideOperator.</p>
	 *
	 * @param t a {@link com.m7.wide.jsp.el.parser.llparser.Token} object.
	 */
	public DivideOperator(Token t)
	{
		super(t);
	}

	/** {@inheritDoc} */
	@Override
	public String getOperatorSymbol() {
		// Plain division prints "/"; integer division is IntegerDivideOperator with "idiv".
		return "/";
	}
}
