/*
 * Holds a named value with its chain of suffixes and a text span. It rebuilds a dotted property
 * path from them and resolves that path to a ValueReference at the element's model offset.
 * canNavigate accepts only references whose type is known. navigate opens a ValueRefMarker on the
 * resolved reference.
 */
package com.m7.wide.jsp.el.assist;

import com.m7.wide.doceditor.marker.ValueRefMarker;
import com.m7.wide.jsp.el.parser.ArraySuffix;
import com.m7.wide.jsp.el.parser.Expression;
import com.m7.wide.jsp.el.parser.NamedValue;
import com.m7.wide.jsp.el.parser.PropertySuffix;
import com.m7.wide.jsp.el.parser.StringLiteral;
import com.m7.wide.jsp.el.parser.ValueSuffix;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.parser.ScannerUtils;
import com.m7.wide.webapp.ValueReference;

/**
 * A simple data class to hold the needed data for navigation to property references 
 */
public class ELPropertyNavigator implements ELNavigationObject
{
  NamedValue  mPrefix;
  ValueSuffix [] mSuffixes;
  int         mStartPos;
  int         mEndPos;

  public ELPropertyNavigator( NamedValue prefix, ValueSuffix [] suffixes,
                              int startPos, int endPos)
  {
    mPrefix = prefix;
    mSuffixes = suffixes;
    mStartPos  = startPos;
    mEndPos    = endPos;
  }

  /**
   * Starts from the value's name and appends "." plus each suffix's simple name. A pure array
   * suffix is kept only when its index is a string literal, and its simple name is unquoted first.
   * Any other index makes the method return null; for example, "user.address" plus a bracket
   * indexed by a variable gives null.
   */
  public String getPropertyExpr()
  {
    String exprStr = mPrefix.getName();
    for (int i=0; i < mSuffixes.length; i++)
    {
      ValueSuffix vs = mSuffixes[i];
      if (vs instanceof ArraySuffix && !(vs instanceof PropertySuffix))
      {
        Expression indexExpression =  ((ArraySuffix) mSuffixes[i]).getIndex();

        // only add array suffixes with a constant
        if (indexExpression instanceof StringLiteral)
          exprStr += "." + ScannerUtils.unQuote(vs.getSimpleName());
        else
          return null;
      }
      else
        exprStr += "." + mSuffixes[i].getSimpleName();
    }

    return exprStr;
  }

  public boolean canNavigate( DocumentElement elem)
  {
    ValueReference r = getValueRef(elem);
    if ((r != null) && (!r.getType().isUnknown()))
      return true;
    
    return false;
  }
  
  public ValueReference getValueRef(DocumentElement elem)
  {
    String exprStr = getPropertyExpr();

    // A null or empty path means no reference, so canNavigate returns false and navigate does
    // nothing.
    if (exprStr == null || exprStr.length() == 0)
      return null;

    // Resolves the path at the element's model offset, so the result depends on which variables
    // the document defines at that point.
    return DocumentUtil.createValueRef(elem.getDocument(),
                                       elem.getModelOffset(),
                                       exprStr);
  }


  public void navigate( DocumentElement elem)
  {
    ValueReference valRef = getValueRef( elem);
    if (valRef != null)
    {
      ValueRefMarker m = new ValueRefMarker( valRef, elem);
      m.open();
    }
  }

  public int getSelectedTextOffset()
  {
    return mStartPos;
  }
    
  public int getSelectedTextLen()
  {
    // The end position is inclusive, so the length counts both endpoints.
    return mEndPos - mStartPos + 1;
  }
}
