/*
 * Represents a bare identifier in an EL expression. It has no children, so its position comes only
 * from the startPos and endPos set on it from outside.
 */
package com.m7.wide.jsp.el.parser;

import com.m7.wide.jsp.el.assist.ELNavigationObject;
import com.m7.wide.jsp.el.assist.ELVaribaleNavigationObject;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.webapp.ValueReference;

import java.util.List;

/**
 * <p>NamedValue class.</p>
 *
 */
public class NamedValue
    extends Expression
{

	/**
	 * <p>Getter for the field <code>name</code>.</p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public String getName() {
		return mName;
	}

	String mName;
    
    /**
     * <p>Constructor for NamedValue.</p>
     *
     * @param pName a {@link java.lang.String} object.
     */
    public NamedValue(String pName) {
        mName = pName;
    }

    /** {@inheritDoc} */
    @Override
	public String getExpressionString() {
        return StringLiteral.toIdentifierToken(mName);
    }
    
	@Override
	public void setupPosition() {
	}

	@Override
	public int getTextLength() {
		return endPos - startPos + 1;
	}
	
	
	@Override
	public ELNavigationObject getNavigationObject(int offset) {
		// Both ends are inclusive, so a name at 8..12 answers offsets 8 through 12.
		if ( offset >= startPos && offset <= endPos ) {
			return new ELVaribaleNavigationObject(startPos, endPos, mName);
		}
		return null;
	}

	@Override
	public void collectVarInfo(DocumentElement elem, List varList) {
		// The reference is resolved against the element's document at the element's model offset,
		// then recorded with the identifier's own offsets.
		ValueReference vref = DocumentUtil.createValueRef(elem.getDocument(), elem.getModelOffset(), mName, null);
		varList.add( new VarOffset( vref, startPos, endPos ) );
	}
}
