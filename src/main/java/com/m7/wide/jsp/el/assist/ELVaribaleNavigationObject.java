/*
 * Holds a variable name and a text span. It looks the variable up in the element's document at the
 * element's model offset and navigates by opening an editor at the location of a ValueRefMarker
 * built for it.
 */
package com.m7.wide.jsp.el.assist;

import com.m7.wide.Marker;
import com.m7.wide.WideEnv;
import com.m7.wide.doceditor.marker.ValueRefMarker;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.webapp.ValueReference;
import com.m7.wide.webapp.Variable;

/**
 * A simple data class to hold the needed data for navigation to variables 
 */
public class ELVaribaleNavigationObject implements ELNavigationObject
{
  String      mVarName;
  int         mStartPos;
  int         mEndPos;

  /**
   * The parameter order puts both positions before the name, unlike the other navigators in this
   * package.
   */
  public ELVaribaleNavigationObject(int startPos, int endPos, String name)
  {
     mVarName = name;
     mStartPos  = startPos;
     mEndPos    = endPos;
  }

  public boolean canNavigate( DocumentElement elem)
  {
     Variable v = DocumentUtil.findVariable(elem.getDocument(), 
                                            elem.getModelOffset(), mVarName);
    // Variables with a synthetic type are reported as not navigable, although navigate itself
    // checks only for null.
    if (v == null || v.getType().isSynthetic())
      return false;

    return true;
  }

  public void navigate( DocumentElement elem)
  {
    Variable v = DocumentUtil.findVariable(elem.getDocument(), 
                                           elem.getModelOffset(), mVarName);
    if (v == null)
      return;

    Marker m = new ValueRefMarker( new ValueReference( v), elem);
    // Opens the editor through the environment at the marker's location instead of calling open on
    // the marker.
    WideEnv.getEnv().openEditor( m.getLocation());
  }
  
  public int getSelectedTextOffset()
  {
    return mStartPos;
  }
    
  public int getSelectedTextLen()
  {
    // The end position is inclusive: start 4 and end 6 give a length of 3.
    return mEndPos - mStartPos + 1;
  }
}
