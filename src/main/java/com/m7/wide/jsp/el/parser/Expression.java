package com.m7.wide.jsp.el.parser;

/**
 * <p>Abstract Expression class.</p>
 *
 */
public abstract class Expression implements ELTextFragment{

	/**
	 * <p>Returns the textual form of this expression.</p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public abstract String getExpressionString();

	// Positional info within the parsed expression string.
	public int beginLine;
	public int beginColumn;
	public int endLine;
	public int endColumn;
	
	// Positional info within the enclosed document.
	public int startPos = -1;
	/**
	 * startPos stays -1 until located; setLocation treats any non-negative value as already set.
	 */
	public int endPos;
}
