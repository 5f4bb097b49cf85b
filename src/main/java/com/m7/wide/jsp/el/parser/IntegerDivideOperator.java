package com.m7.wide.jsp.el.parser;

import com.m7.wide.jsp.el.parser.llparser.Token;

/**
 * <p>IntegerDivideOperator class.</p>
 *
 */
public class IntegerDivideOperator extends BinaryOperator {

	/**
	 * <p>Constructor for IntegerDivideOperator.</p>
	 *
	 * @param t a {@link com.m7.wide.jsp.el.parser.llparser.Token} object.
	 */
	public IntegerDivideOperator(Token t) {
		super(t);
	}

	/** {@inheritDoc} */
	@Override
	public String getOperatorSymbol() {
		// Word form "idiv"; extends BinaryOperator directly, not ArithmeticOperator.
		return "idiv";
	}
}
