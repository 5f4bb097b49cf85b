package com.m7.wide.jsp.el.parser;

import com.m7.wide.jsp.el.parser.llparser.Token;

/**
 * <p>OrOperator class.</p>
 *
 */
public class OrOperator
    extends BinaryOperator
{

	/**
	 * <p>Constructor for OrOperator.</p>
	 *
	 * @param t a {@link com.m7.wide.jsp.el.parser.llparser.Token} object.
	 */
	public OrOperator(Token t) {
		super(t);
	}

	/** {@inheritDoc} */
	@Override
	public String getOperatorSymbol() {
		return "or";
	}

	/** {@inheritDoc} */
	@Override
	public boolean shouldEvaluate(Object pLeft) {
        // True only for a Boolean left value that is false; a true or non-Boolean left value gives
        // false.
        return (pLeft instanceof Boolean) && !((Boolean) pLeft).booleanValue();
    }
    

	/** {@inheritDoc} */
	@Override
	public boolean shouldCoerceToBoolean() {
        // Operands of or are coerced to boolean.
        return true;
    }
}
