package com.m7.wide.jsp.el.parser;

import com.m7.wide.jsp.el.assist.ELNavigationObject;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.webapp.ValueReference;

import java.util.List;

/**
 * <p>ELTextFragment interface.</p>
 *
 */
public interface ELTextFragment {
	
	/**
	 * <p>setupPosition.</p>
	 */
	public void setupPosition();
	
	/**
	 * <p>getTextLength.</p>
	 *
	 * @return a int.
	 */
	public int getTextLength();
	
	
	/**
	 * <p>getNavigationObject.</p>
	 *
	 * @param offset a int.
	 * @return a {@link com.m7.wide.jsp.el.assist.ELNavigationObject} object.
	 */
	public ELNavigationObject getNavigationObject(int offset);
	
	
	/**
	 * <p>collectVarInfo.</p>
	 *
	 * @param elem a {@link com.m7.wide.mldoc.DocumentElement} object.
	 * @param varList a {@link java.util.List} object.
	 */
	public void collectVarInfo( DocumentElement elem, List varList );
	
	
	/**
	 * <p>VarOffset class.</p>
	 *
	 */
	public static class VarOffset {
		/**
		 * Document offsets of one variable reference, paired with the ValueReference built for it.
		 */
		public int mStartOffset;
		public int mEndOffset;
		public ValueReference mRef;
		public VarOffset( ValueReference vref, int startOffset, int endOffset ) {
			mRef = vref;
			mStartOffset = startOffset;
			mEndOffset = endOffset;
		}
	}
	
	/**
	 * <p>FunctionInvocationOffset class.</p>
	 *
	 */
	public static class FunctionInvocationOffset {
		/**
		 * FunctionInvocation fills this with the local name (the part after the first colon) as
		 * mFunction and the part before it as mPrefix, which is empty when there is no colon.
		 * mCountArgs is the size of the argument list.
		 */
		public int mStartOffset;
		public int mEndOffset;
		public String mFunction;
		public String mPrefix;
		public int mCountArgs;
		public FunctionInvocationOffset( String function,String prefix, int cntArgs, int startOffset, int endOffset ) {
			mFunction = function;
			mPrefix = prefix;
			mCountArgs = cntArgs;
			mStartOffset = startOffset;
			mEndOffset = endOffset;
		}
	}
}
