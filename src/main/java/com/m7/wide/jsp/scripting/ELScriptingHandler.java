/*
 * Handles JSP EL expressions of the form ${...}: it decides whether EL may be used at a given
 * place, builds expression elements from value references, and parses ${...} text back into an
 * element that records its variable and field path. Both createExprValRefElem and parse consult
 * canELExpr before building anything. The syntax, content and navigation assistants are created
 * lazily on first request through overridable factory methods, each receiving this handler, and
 * are cached in fields afterwards.
 */
package com.m7.wide.jsp.scripting;

import com.m7.wide.jsp.JspDocument;
import com.m7.wide.jsp.el.assist.ELPropertyNavigator;
import com.m7.wide.jsp.el.parser.ComplexValue;
import com.m7.wide.jsp.el.parser.ExpressionEvaluatorImpl;
import com.m7.wide.jsp.el.parser.NamedValue;
import com.m7.wide.jsp.el.parser.ValueSuffix;
import com.m7.wide.jsp.el.parser.llparser.ParseException;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagLibrary;
import com.m7.wide.mldoc.assist.ContentAssistant;
import com.m7.wide.mldoc.assist.DocumentScriptingHandler;
import com.m7.wide.mldoc.assist.NavigationAssistant;
import com.m7.wide.mldoc.assist.ScanInfo;
import com.m7.wide.mldoc.assist.SyntaxHiliteAssistant;
import com.m7.wide.mldoc.elemkit.ExpressionElem;
import com.m7.wide.webapp.MethodReference;
import com.m7.wide.webapp.ScriptingVariable;
import com.m7.wide.webapp.ValueReference;
import com.m7.wide.webapp.WebApp;

import java.util.List;

/**
 * EL scripting handler.
 */
public class ELScriptingHandler
    implements DocumentScriptingHandler
{
  public static final String EL_EXPRESSION = "el-expression";

  public ELScriptingHandler(WebApp app) {
    mWebApp = app;
  }

  public WebApp getWebApp() { return mWebApp; }

  /**
   * Returns null when EL is not allowed here; otherwise the element text comes from
   * computeELExprStr, e.g. variable "user" with fields "address" and "city" gives
   * "${user.address.city}", and the variable and field names are copied from the reference.
   */
  public ExpressionElem createExprValRefElem(ValueReference _valRef,
      Document doc, DocumentElement sourceElem) {
    if(!canELExpr(_valRef, doc, sourceElem)) return null;

    String exprStr = computeELExprStr(_valRef);

    ExpressionElem exprElem = createExprElement(doc);

    exprElem.setExprVarName(_valRef.getVariable().getName());
    exprElem.setExprFieldName(_valRef.getFieldName());
    exprElem.setText(exprStr);

    return exprElem;
  }

  public boolean canELExpr(ValueReference _valRef, Document doc,
      DocumentElement sourceElem) {
    // References to scripting variables are never turned into EL, whatever the document allows.
    if(_valRef.getVariable() instanceof ScriptingVariable) return false;
    return canELExpr(doc, sourceElem);
  }

  /**
   * Document-wide EL wins; otherwise only an EL expression element, or a prefixed tag whose tag
   * library has property jsp.isELEnabled exactly "true", qualifies, and a null source element is
   * refused.
   */
  public boolean canELExpr(Document doc, DocumentElement sourceElem) {
    if(((JspDocument)doc).isELEnabled()) return true;
    
    boolean isElExprElem = sourceElem instanceof ELExpressionElem;
    if(sourceElem == null || (!isElExprElem &&
       sourceElem.getTagPrefix() == null)) return false;
    
    TagLibrary tagLib = ElementUtil.getTagLib(sourceElem);
    if(!isElExprElem && (tagLib == null ||
        !"true".equals(tagLib.getProperties().get("jsp.isELEnabled")))) {
      return false;
    }

    return true;
  }
  
  /**
   * Overridable factory shared by createExprValRefElem and parse.
   */
  protected ExpressionElem createExprElement(Document doc) {
    return new ELExpressionElem(doc);
  }

  protected NavigationAssistant createNavigationAssistant() {
    return new ELNavigationAssistant(this);
  }

  protected ContentAssistant createContentAssistant() {
    return new ELContentAssistant(this);
  }

  protected SyntaxHiliteAssistant createSyntaxAssistant() {
    return new ELSyntaxHiliteAssistant(this);
  }

  /**
   * A null fields array yields just the variable name, e.g. "${bean}"; a method reference adds its
   * method name as a final dotted part, e.g. "${bean.save}".
   */
  private String computeELExprStr(ValueReference _valRef) {
    // ${expr1.mExpr2}
    StringBuffer expr = new StringBuffer(getScriptPrefix());
    expr.append(_valRef.getVariable().getName());
    ValueReference.FieldInfo[] fields = _valRef.getFieldsInfo();
    if(fields != null) {
      for(int i = 0; i < fields.length; i++) {
        ValueReference.FieldInfo fi = fields[i];
        expr.append('.');
        expr.append(fi.mFieldName);
      }
    }
    if(_valRef instanceof MethodReference) {
      expr.append('.');
      expr.append(((MethodReference)_valRef).getMethodName());
    }
    expr.append(getScriptSuffix());
    return expr.toString();
  }

  /**
   * Returns null unless the span at offset/len is wrapped in the script prefix and suffix and EL
   * is allowed; otherwise it returns an element, with variable and field names set only when the
   * content reduces to a name or property path.
   */
  public DocumentElement parse(String exprStr, int offset, int len,
      Document doc, DocumentElement sourceElem, String attrName) {
    String exprFront = getScriptPrefix();
    String exprEnd = getScriptSuffix();

    // The length check keeps prefix and suffix from overlapping; "${}" with len 3 is the shortest
    // accepted span.
    if(len >= exprFront.length() + exprEnd.length() &&
       exprStr.startsWith(exprFront, offset) &&
       exprStr.startsWith(exprEnd, offset + len - exprEnd.length())) {

      if(!canELExpr(doc, sourceElem)) return null;

      exprStr = exprStr.substring(offset + exprFront.length(),
          offset + len - exprEnd.length()).trim();
      // A trailing dot is dropped, so half-typed text such as "${user.}" parses as "user" instead
      // of failing.
      if(exprStr.endsWith("."))
        exprStr = exprStr.substring(0, exprStr.length() - 1);

      ExpressionElem expr = createExprElement(doc);

      // The evaluator is always given literal "${" and "}" around the trimmed text, independent of
      // what getScriptPrefix returns.
      String enclosedExprStr = "${" + exprStr + "}";
      ExpressionEvaluatorImpl eei = new ExpressionEvaluatorImpl();
      Object parsed;
      try {
        // On a ParseException the bare element is returned with no names set.
        parsed = eei.parseExpressionString(enclosedExprStr);
      } catch(ParseException e) { return expr; }

      boolean isExpr = false;
      if(parsed instanceof ComplexValue) {
        ComplexValue compVal = (ComplexValue)parsed;
        if(compVal.getPrefix() instanceof NamedValue) {
          List suffixes = compVal.getSuffixes();
          ValueSuffix[] suffixesArray = (ValueSuffix[])
              suffixes.toArray(
              new ValueSuffix[suffixes.size()]);

          // exprStr becomes whatever getPropertyExpr returns; a null result leaves isExpr false
          // and the element unnamed.
          ELPropertyNavigator nav = new ELPropertyNavigator(
                    (NamedValue) compVal.getPrefix(), suffixesArray, 0, 0);
          exprStr = nav.getPropertyExpr();

          isExpr = exprStr != null;
        }
      } else if(parsed instanceof NamedValue) {
        // For a bare name exprStr stays the trimmed text and becomes the variable name below.
        isExpr = true;
      }

      if(!isExpr) return expr;

      // Splits at the first dot only: "user.address.city" gives variable "user" and field
      // "address.city".
      int dotIndex = exprStr.indexOf('.');
      if(dotIndex < 0) {
        expr.setExprVarName(exprStr);
      } else {
        expr.setExprVarName(exprStr.substring(0, dotIndex));
        expr.setExprFieldName(exprStr.substring(dotIndex + 1));
      }

      return expr;
    } else {
      return null;
    }
  }

  public String getScriptPrefix() { return "${"; }
  public String getScriptSuffix() { return "}"; }
  /**
   * Both quote characters open literals, with backslash as the escape.
   */
  public String getLiteralDelimiters() { return "\"'"; }
  public char getLiteralEscapeChar() { return '\\'; }

  public String getScriptId() { return EL_EXPRESSION; }

  public ScanInfo getScanInfo(String script) {
    return null;
  }

  /**
   * Each assistant is built on the first call through its factory and the same instance is
   * returned afterwards.
   */
  public SyntaxHiliteAssistant getSyntaxAssistant() {
    if(mSyntaxAssistant == null) mSyntaxAssistant = createSyntaxAssistant();
    return mSyntaxAssistant;
  }

  public ContentAssistant getContentAssistant() {
    if(mContentAssistant == null) mContentAssistant = createContentAssistant();
    return mContentAssistant;
  }

  public NavigationAssistant getNavigationAssistant() {
    if(mNavigationAssistant == null) mNavigationAssistant = createNavigationAssistant();
    return mNavigationAssistant;
  }

  private WebApp mWebApp;
  private SyntaxHiliteAssistant mSyntaxAssistant;
  private ContentAssistant mContentAssistant;
  private NavigationAssistant mNavigationAssistant;
}
