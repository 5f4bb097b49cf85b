package com.m7.wide.jsp.el.parser;

import com.m7.wide.jsp.el.parser.llparser.Token;

/**
 * <p>ModulusOperator class.</p>
 *
 */
public class ModulusOperator extends BinaryOperator {

	/**
	 * <p>Constructor for ModulusOperator.</p>
	 *
	 * @param t a {@link com.m7.wide.jsp.el.parser.llparser.Token} object.
	 */
	public ModulusOperator(Token t) {
		super(t);
	}

	/** {@inheritDoc} */
	@Override
	public String getOperatorSymbol() {
		// Prints "%"; extends BinaryOperator directly, not ArithmeticOperator.
		return "%";
	}
}
