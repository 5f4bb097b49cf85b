package com.m7.wide.jsp.el.parser;

import com.m7.wide.jsp.el.assist.ELNavigationObject;
import com.m7.wide.jsp.el.parser.llparser.Token;
import com.m7.wide.mldoc.DocumentElement;

import java.util.List;

/**
 * <p>Abstract UnaryOperator class.</p>
 *
 */
public abstract class UnaryOperator implements ELTextFragment
{
 	/**
 	 * <p>Returns the symbol of this operator.</p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public abstract String getOperatorSymbol();
	
	int startPos;
	int len;
	/**
	 * <p>Constructor for UnaryOperator.</p>
	 *
	 * @param t a {@link com.m7.wide.jsp.el.parser.llparser.Token} object.
	 */
	public UnaryOperator(Token t)
    {
        startPos = t.startPos;
        // The token's end is inclusive, as in BinaryOperator: a token at 4..9 gives 6.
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
		// Unary operators give no navigation target, and collectVarInfo below records nothing.
		return null;
	}

	@Override
	public void collectVarInfo(DocumentElement elem, List varList) {
	}
}
