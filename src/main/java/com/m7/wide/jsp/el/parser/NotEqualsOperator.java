package com.m7.wide.jsp.el.parser;

import com.m7.wide.jsp.el.parser.llparser.Token;

/**
 * <p>NotEqualsOperator class.</p>
 *
 */
public class NotEqualsOperator
    extends EqualityOperator
{

	/**
	 * <p>Constructor for NotEqualsOperator.</p>
	 *
	 * @param t a {@link com.m7.wide.jsp.el.parser.llparser.Token} object.
	 */
	public NotEqualsOperator(Token t) {
		super(t);
	}

	/** {@inheritDoc} */
	@Override
	public String getOperatorSymbol() {
		// Symbolic form, whereas and, or and not return keywords.
		return "!=";
	}
 }
