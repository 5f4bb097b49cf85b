/*
 * Stamps a parser node with a token's line, column and document offsets and hands back the same
 * node, so the call can wrap a node inline. Each overload sets a node's location at most once: the
 * first token applied wins.
 */
package com.m7.wide.jsp.el.parser;

import com.m7.wide.jsp.el.parser.llparser.StringID;
import com.m7.wide.jsp.el.parser.llparser.Token;

public class ExpressionUtil {
	public static Expression setLocation( Token t, Expression expr )
	{
		// Expression and ValueSuffix start with startPos -1, so any value of 0 or more means a
		// location is already set. A later call with a token at 20..25 leaves an earlier 12..30 in
		// place.
		if( expr.startPos >= 0 )
			return( expr );
		
		expr.beginLine = t.beginLine;
		expr.beginColumn = t.beginColumn;
		expr.endLine = t.endLine;
		expr.endColumn = t.endColumn;
		expr.startPos = t.startPos;
		expr.endPos = t.endPos;
		
		return( expr );
	}
	
	public static ExpressionString setLocation( Token t, ExpressionString expr )
	{
		if( expr.startPos >= 0 )
			return( expr );
		
		expr.beginLine = t.beginLine;
		expr.beginColumn = t.beginColumn;
		expr.endLine = t.endLine;
		expr.endColumn = t.endColumn;
		expr.startPos = t.startPos;
		expr.endPos = t.endPos;
		
		return( expr );
	}

	
	public static ValueSuffix setLocation( Token t, ValueSuffix value )
	{
		if( value.startPos >= 0 )
			return( value );
		
		value.beginLine = t.beginLine;
		value.beginColumn = t.beginColumn;
		value.endLine = t.endLine;
		value.endColumn = t.endColumn;
		value.startPos = t.startPos;
		value.endPos = t.endPos;
		
		return( value );
	}
	
	public static StringID setLocation( Token t, StringID value )
	{
		if( value.startPos >= 0 )
			return( value );
		
		value.beginLine = t.beginLine;
		value.beginColumn = t.beginColumn;
		value.endLine = t.endLine;
		value.endColumn = t.endColumn;
		value.startPos = t.startPos;
		value.endPos = t.endPos;
		
		return( value );
	}
}
