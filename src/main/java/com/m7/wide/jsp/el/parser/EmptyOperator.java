package com.m7.wide.jsp.el.parser;

import com.m7.wide.jsp.el.parser.llparser.Token;

/**
 * <p>EmptyOperator class.</p>
 *
 */
public class EmptyOperator  extends UnaryOperator {

	/**
	 * <p>Constructor for EmptyOperator.</p>
	 *
	 * @param t a {@link com.m7.wide.jsp.el.parser.llparser.Token} object.
	 */
	public EmptyOperator(Token t) {
		super(t);
	}

	/** {@inheritDoc} */
	@Override
	public String getOperatorSymbol() {
		// Keyword operator; like every UnaryOperator it gives no navigation object or variables.
		return "empty";
	}
}
