package com.m7.wide.jsp.el.parser;

/**
 * <p>Abstract ValueSuffix class.</p>
 *
 */
public abstract class ValueSuffix implements ELTextFragment {

	/**
	 * <p>Returns the textual form of this suffix.</p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public abstract String getExpressionString();

	/**
	 * <p>Returns the simple name of this suffix.</p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public abstract String getSimpleName();

	// Position info within the parsed expression string.
	public int beginLine;
	public int beginColumn;
	public int endLine;
	public int endColumn;
	
	// Position info within the enclosed JSP document.
    public int startPos = -1;
    /**
     * startPos -1 means not yet located; endPos has no such marker and starts at 0.
     */
    public int endPos;
}
