/*
 * Holds an EL function reference, made up of a prefix, a local name and a text span, and navigates
 * to the Java method that implements it. canNavigate and navigate perform the same lookup. Each
 * finds the tag library bound to the prefix in the element's document, requires it to be a
 * TldTagLibrary with functions, and looks the function up by local name in its TLD document.
 * navigate then parses the function signature for the method name and opens a "java" Marker on the
 * function class.
 */
package com.m7.wide.jsp.el.assist;

import com.m7.util.MethodSignatureParser;
import com.m7.wide.Marker;
import com.m7.wide.jsp.TldTagLibrary;
import com.m7.wide.jsp.tld.FunctionElem;
import com.m7.wide.jsp.tld.TldDocument;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.TagLibBinding;

/**
 * A simple data class for navigation to EL functions.
 */
public class ELFunctionNavigator implements ELNavigationObject
{
  String      mPrefix;
  String      mLocalName;
  int         mStartPos;
  int         mEndPos;

  public ELFunctionNavigator( String prefix, String localName, int startPos, int endPos)
  {
    mPrefix = prefix;
    mLocalName = localName;
    mStartPos  = startPos;
    mEndPos    = endPos;
  }

  public boolean canNavigate( DocumentElement elem)
  {
    TagLibBinding tldB = DocumentUtil.getTagLibBinding(
      elem.getDocument(), mPrefix);
    // A missing binding, or a library that is not TLD-based, means the reference cannot be
    // navigated.
    if (tldB == null || false == (tldB.getTagLibrary() instanceof TldTagLibrary))
      return false;
    if (false == ((TldTagLibrary) tldB.getTagLibrary()).hasFunctions())
      return false;
    TldDocument doc = ((TldTagLibrary) tldB.getTagLibrary()).getTldDocument();
    return doc.getFunction(mLocalName) != null;
  }

  public void navigate( DocumentElement elem)
  {
    TagLibBinding tldB = DocumentUtil.getTagLibBinding(
      elem.getDocument(), mPrefix);

    if (tldB == null || false == (tldB.getTagLibrary() instanceof TldTagLibrary))
      return;

    if (false == ((TldTagLibrary) tldB.getTagLibrary()).hasFunctions())
      return;

    TldDocument doc =
      ((TldTagLibrary) tldB.getTagLibrary()).getTldDocument();

    FunctionElem fElem = doc.getFunction(mLocalName);
    // A function without a signature, or without a function class, leads nowhere, so navigate does
    // nothing.
    if (fElem != null && fElem.getFunctionSignature() != null)
    {
      String className  = fElem.getFunctionClass();
      if (className == null)
        return;
      String methodName = new MethodSignatureParser(
        fElem.getFunctionSignature()).getMethodName();

      // The "java.class" and "java.method" attributes tell the marker which class and method to
      // open.
      Marker m = new Marker("java", fElem.getDocument().getWebApp());
      m.setAttributeValue("java.class", className);
      m.setAttributeValue("java.method", methodName);
      m.open();
    }
  }

  public int getSelectedTextOffset()
  {
    return mStartPos;
  }
    
  public int getSelectedTextLen()
  {
    // The end position is inclusive: start 10 and end 14 give a length of 5.
    return mEndPos - mStartPos + 1;
  }
}
