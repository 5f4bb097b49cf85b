/*
 * Holds one piece of EL text as a string, either a single identifier or a prefix and suffix joined
 * by a colon, with public position fields that are filled in from outside. For the joined form,
 * setupPosition spans from the prefix start to the suffix end. The ELTextFragment methods collect
 * nothing and give no navigation target.
 */
package com.m7.wide.jsp.el.parser.llparser;

import com.m7.wide.jsp.el.assist.ELNavigationObject;
import com.m7.wide.jsp.el.parser.ELTextFragment;
import com.m7.wide.mldoc.DocumentElement;

import java.util.List;

public class StringID implements ELTextFragment
{
  public StringID(String s)
  {
    mString = s;
  }

  public StringID(StringID prefix, StringID suffix)
  {
    dual = true;
    mPrefix = prefix;
    mSuffix = suffix;
    // Prefix "c" and suffix "out" give "c:out".
    mString = prefix.mString + ":" + suffix.mString;
  }

  public String toString()
  {
    return mString;
  }

  public void setupPosition()
  {
    if (!dual)
      return;
    startPos = mPrefix.startPos;
    endPos = mSuffix.endPos;
  }

  public int getTextLength()
  {
    return mString.length();
  }

  /////////////////////////////////////////////////////////////////////
  //
  // Implementation of ELTextFragment

  public void collectVarInfo(DocumentElement element, List list)
  {
  }

  public ELNavigationObject getNavigationObject(int offset)
  {
    return null;
  }

  /////////////////////////////////////////////////////////////////////

  public String mString;
  public int startPos = -1;
  public int endPos;
  private boolean dual;
  private StringID mPrefix;
  private StringID mSuffix;

  public int beginLine;
  public int beginColumn;
  public int endLine;
  public int endColumn;

}
