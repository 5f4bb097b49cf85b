/*
 * Parses an EL expression and iterates over the variable information that the parse tree collects
 * for a container element. All three Iterator methods delegate to the list iterator built in the
 * constructor.
 */
package com.m7.wide.jsp.el.assist;

import com.m7.wide.jsp.el.parser.ELTextFragment;
import com.m7.wide.jsp.el.parser.llparser.ELParser;
import com.m7.wide.jsp.el.parser.llparser.ParseException;
import com.m7.wide.mldoc.DocumentElement;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ELIterator implements Iterator
{
	List 	mElemList;
	Iterator mIterator;

  /**
   * The expression must be at least one character long. Its first character is replaced with '$',
   * so "#{a}" is parsed as "${a}". A ParseException from the parser propagates to the caller.
   */
  public ELIterator( DocumentElement containerElem, String expression) throws ParseException 
  {     
  	// replace the leading delimiter with '$' before parsing
  	if (expression.charAt(0) != '$')
  	  expression="$"+expression.substring(1);
  	  
		Reader r = new StringReader(expression);
		ELParser parser = new ELParser(r);
		ELTextFragment result = (ELTextFragment) parser.ExpressionString();

		if (result != null)
		{
			// Sets up node positions before collectVarInfo fills the list.
			result.setupPosition();
		  mElemList = new ArrayList();
		  result.collectVarInfo( containerElem, mElemList);
		}
    
    // A null parse result yields an empty list, so hasNext returns false immediately.
    if (mElemList == null)
			mElemList = Collections.EMPTY_LIST;
    mIterator = mElemList.iterator();
  }

  public void remove()
  {
  	mIterator.remove();
  }
    
  public boolean hasNext()
  {
  	return mIterator.hasNext();
  }
    
  public Object next()
  {
  	return mIterator.next();  
  }

}
