package com.m7.wide.jsp.el.parser;

import com.m7.wide.jsp.el.assist.ELNavigationObject;
import com.m7.wide.jsp.el.parser.llparser.Token;
import com.m7.wide.mldoc.DocumentElement;

import java.util.List;

/**
 * <p>Abstract BinaryOperator class.</p>
 *
 */
public abstract class BinaryOperator implements ELTextFragment
{
 	/**
 	 * <p>Returns the symbol of this operator.</p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public abstract String getOperatorSymbol();
	
    /**
     * <p>shouldEvaluate.</p>
     *
     * @param pLeft a {@link java.lang.Object} object.
     * @return a boolean.
     */
    public boolean shouldEvaluate(Object pLeft) {
        // By default the operator is applied whatever the left value is; OrOperator overrides
        // this.
        return true;
    }
    
    /**
     * <p>shouldCoerceToBoolean.</p>
     *
     * @return a boolean.
     */
    public boolean shouldCoerceToBoolean() {
        return false;
    }

    /**
     * Document offset of the operator token, copied from the token when the node is built.
     */
    int startPos;
    int len;
    
    /**
     * <p>Constructor for BinaryOperator.</p>
     *
     * @param t a {@link com.m7.wide.jsp.el.parser.llparser.Token} object.
     */
    public BinaryOperator(Token t)
    {
        startPos = t.startPos;
        // The token's end is inclusive, as for the Expression subclasses: a token at 10..13 gives 4.
        len = t.endPos - t.startPos + 1;
    }
    
	@Override
	public int getTextLength() {
		return len;
	}
	
	@Override
	public void setupPosition() {
	}
	
	@Override
	public ELNavigationObject getNavigationObject(int offset) {
		// Operators offer no navigation target, and collectVarInfo below records nothing.
		return null;
	}
	
	@Override
	public void collectVarInfo(DocumentElement elem, List varList) {
	}
}
