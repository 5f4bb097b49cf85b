/*
 * Represents a call of an EL function, holding its name and its argument expressions. It serves
 * three walks over the tree: rebuilding text, finding a navigation target at an offset, and
 * listing function and variable references. setupPosition should run before getTextLength, since
 * it moves startPos to the start of the name; endPos is set elsewhere.
 */
package com.m7.wide.jsp.el.parser;

import com.m7.wide.jsp.el.assist.ELFunctionNavigator;
import com.m7.wide.jsp.el.assist.ELNavigationObject;
import com.m7.wide.jsp.el.parser.llparser.StringID;
import com.m7.wide.mldoc.DocumentElement;

import java.util.Iterator;
import java.util.List;

/**
 * <p>FunctionInvocation class.</p>
 *
 */
public class FunctionInvocation
    extends Expression
{

	/**
	 * <p>Getter for the field <code>functionName</code>.</p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public String getFunctionName() {
		return functionName.mString;
	}

	/**
	 * <p>Getter for the field <code>argumentList</code>.</p>
	 *
	 * @return a {@link java.util.List} object.
	 */
	public List getArgumentList() {
		return argumentList;
	}

	private StringID functionName;
    private List argumentList;

    /**
 * <p>Constructor for FunctionInvocation.</p>
 *
 * @param name a {@link com.m7.wide.jsp.el.parser.llparser.StringID} object.
 * @param argumentList a {@link java.util.List} object.
 */
public FunctionInvocation(StringID name, List argumentList) {
        this.functionName = name;
        this.argumentList = argumentList;
    }

    /** {@inheritDoc} */
    @Override
	public String getExpressionString() {
        // Arguments are joined by a comma and a space, so arguments a and b give name(a, b) and an
        // empty list gives name(). The name goes through its own string conversion, not mString.
        StringBuffer b = new StringBuffer();
        b.append(functionName);
        b.append("(");
        for (Iterator i = argumentList.iterator(); i.hasNext(); ) {
            Expression e = (Expression) i.next();
            b.append(e.getExpressionString());
            if (i.hasNext())
                b.append(", ");
        }
        b.append(")");
        return b.toString();
    }
    
	@Override
	public void setupPosition() {
		functionName.setupPosition();
		for(Iterator i=argumentList.iterator(); i.hasNext(); ) {
			Expression e = (Expression) i.next();
			e.setupPosition();
		}
		// Taken after the name has set up its own position, so the call starts where its name
		// starts.
		startPos = functionName.startPos;
	}
	
	@Override
	public int getTextLength() {
		// endPos is inclusive, so a call spanning 5..14 is 10 characters long.
		return endPos - startPos + 1;
	}
	
	@Override
	public ELNavigationObject getNavigationObject(int offset) {
		
		// An offset on the name, ends included, gives a function navigator. Otherwise each
		// argument is asked in turn, and the first non-null answer is returned.
		if ( offset >= functionName.startPos && offset <= functionName.endPos ) {
			// Split "prefix:localName"; a name without a colon has an empty prefix.
			String prefix=null, localName=null;
			int index = functionName.mString.indexOf( ':' );
			if( index == -1 ) {
				prefix = "";
				localName = functionName.mString;
			} else {
				prefix = functionName.mString.substring(0, index);
				localName = functionName.mString.substring(index+1);
			}
			return new ELFunctionNavigator(prefix, localName, functionName.startPos, functionName.endPos);
		}
		
		for( Iterator i=argumentList.iterator(); i.hasNext(); ) {
			Expression e = (Expression)i.next();
			ELNavigationObject o = e.getNavigationObject(offset);
			if ( o != null ) return o;
		}
		return null;
	}

	@Override
	public void collectVarInfo(DocumentElement elem, List varList) {
		String prefix=null, localName=null;
		int index = functionName.mString.indexOf( ':' );
		if( index == -1 ) {
			prefix = "";
			localName = functionName.mString;
		} else {
			prefix = functionName.mString.substring(0, index);
			localName = functionName.mString.substring(index+1);
		}
		// The call's own entry goes in before its arguments' entries, so outer calls come before
		// inner ones. For fn:trim(x) it records prefix fn, name trim and count 1.
		varList.add( new FunctionInvocationOffset( localName, prefix, argumentList.size(), startPos, endPos ) );
		for( Iterator i=argumentList.iterator(); i.hasNext(); ) {
			Expression e = (Expression)i.next();
			e.collectVarInfo( elem, varList );
		}
	}
}
