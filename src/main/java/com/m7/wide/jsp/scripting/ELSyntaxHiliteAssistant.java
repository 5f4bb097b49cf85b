/*
 * Splits EL script text into styled tokens for syntax highlighting. initialize resets the scan
 * over the reader's text; then each getNextTokenStyle call consumes one token starting at mIndex
 * and returns its style name, while getStyleOffset and getStyleLength describe the span just
 * consumed. The first character chooses the token kind: delimiter, quoted literal, operator,
 * grouping, number, whitespace or identifier. Identifiers are checked against the web app's
 * implicit variables for this handler's script id and against the EL keywords. In attribute
 * scripts a leading quote becomes its own token and moves the expected '$' one place right.
 */
package com.m7.wide.jsp.scripting;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.assist.SyntaxHiliteAssistant;
import com.m7.wide.mldoc.parser.ScannerUtils;
import com.m7.wide.mldoc.parser.SourceReader;

public class ELSyntaxHiliteAssistant extends SyntaxHiliteAssistant {

  public ELSyntaxHiliteAssistant(ELScriptingHandler scriptingHandler) {
    mScriptingHandler = scriptingHandler;
  }

  public String getDefaultStyleName() { return "languageScript"; }

  /**
   * Must run before getNextTokenStyle; mQDelta becomes 1 when an attribute script starts with a
   * quote and 0 otherwise, and the reader start is moved past that quote.
   */
  public void initialize(Document doc, SourceReader reader,
      boolean isAttrScript) {
    super.initialize(doc, reader, isAttrScript);
    mText = reader.getText();
    mStartIndex = 0;
    mIndex = 0;
    mQDelta = 0;
    if(isAttrScript) {
      char s = reader.charAt(0);
      if(s == '"' || s == '\'') {
        mQDelta = 1;
      }
      mReader.setStartAt(mQDelta);
    }
  }

  /**
   * Returns null once the text is consumed; mStartIndex is reset first so offset and length always
   * describe the token just returned.
   */
  public String getNextTokenStyle() {
    mStartIndex = mIndex;

    if(mIndex >= mText.length()) return null;

    // The opening quote of an attribute script is styled with the default style.
    if(mStartIndex == 0 && mQDelta > 0) {
      mIndex++;
      return getDefaultStyleName();
    }

    char c = mText.charAt(mIndex);
    // Position mQDelta is taken as the '$' of "${" and gets delimiter style whatever character it
    // holds, e.g. index 1 when a quote sits at 0.
    if(mIndex == mQDelta) { // '$'
      mIndex++;
      return PREFIX_POSTFIX_STYLE;
    } else if(c == '{' || c == '}') {
      mIndex++;
      return PREFIX_POSTFIX_STYLE;
    } else if(c == '\'' || c == '"') {
      return handleLiteral(c);
    } else if(ScannerUtils.charInArray(c, sOperators)) {
      mIndex++;
      return OPERATOR_STYLE;
    } else if(ScannerUtils.charInArray(c, sGroupChars)) {
      mIndex++;
      return GROUPING_STYLE;
    } else if(Character.isDigit(c)) {
      return handleNumber(c);
    } else if(Character.isWhitespace(c)) {
      return handleWhite(c);
    } else if(Character.isJavaIdentifierStart(c)) {
      return handleIdentifier(c);
    } else {
      mIndex++;
      return getDefaultStyleName();
    }
  }

  /**
   * If the name is followed by ':' and an identifier start, the second name is consumed too and
   * the whole "fn:length" gets function style; a ':' with no name after it is still consumed and
   * counted in the identifier text.
   */
  private String handleIdentifier(char c) {
    boolean function = false;
    ++mIndex;

    while(mIndex < mText.length()) {
      char current = mText.charAt(mIndex);
      if(Character.isJavaIdentifierPart(current)) ++mIndex;
      else break;
    }

    if(mIndex < mText.length()) {
      char current = mText.charAt(mIndex);
      if(current == ':') {
        ++mIndex;
        if(mIndex < mText.length() &&
            Character.isJavaIdentifierStart(mText.charAt(mIndex))) {
          function = true;
          ++mIndex;
          while(mIndex < mText.length()) {
            current = mText.charAt(mIndex);
            if(Character.isJavaIdentifierPart(current)) ++mIndex;
            else break;
          }
        }
      }
    }

    return function ? FUNCTION_STYLE : idStyle();
  }

  private String idStyle() {
    // A name right after a dot is a property, so "x.empty" styles "empty" as a plain identifier,
    // not a keyword.
    if(mStartIndex > 0 && mText.charAt(mStartIndex - 1) == '.') {
      return ID_STYLE;
    }

    String id = mText.substring(mStartIndex, mIndex);

    if(mScriptingHandler.getWebApp().getImplicitVars(
        mScriptingHandler.getScriptId()).containsKey(id)) {
      return IMPLICIT_STYLE;
    } else if(isKeyword(id)) {
      return KEYWORD_STYLE;
    }
    return ID_STYLE;
  }

  /**
   * The EL reserved words, compared case-sensitively.
   */
  static boolean isKeyword(String id) {
    return "or".equals(id) || "and".equals(id) || "empty".equals(id) ||
           "null".equals(id) || "true".equals(id) || "false".equals(id) ||
           "not".equals(id) || "eq".equals(id) || "ne".equals(id) || "ge".equals(id) ||
           "le".equals(id) || "gt".equals(id) || "lt".equals(id) ||
           "mod".equals(id) || "div".equals(id);
  }

  private String handleWhite(char c) {
    ++mIndex;
    while(mIndex < mText.length()) {
      char current = mText.charAt(mIndex);
      if(Character.isWhitespace(current)) ++mIndex;
      else break;
    }
    return getDefaultStyleName();
  }

  /**
   * Digits and dots are consumed together, so "1.2.3" is one token; an exponent marker and sign
   * are consumed even with no digits after them, as in "1e+".
   */
  private String handleNumber(char c) {
    ++mIndex;

    while(mIndex < mText.length()) {
      char current = mText.charAt(mIndex);
      if(Character.isDigit(current) || current == '.') ++mIndex;
      else break;
    }

    if(mIndex < mText.length()) {
      char current = mText.charAt(mIndex);
      if(current == 'e' || current == 'E') {
        ++mIndex;
        if(mIndex < mText.length()) {
          current = mText.charAt(mIndex);
          if(current == '+' || current == '-') ++mIndex;
          if(mIndex < mText.length() &&
              Character.isDigit(mText.charAt(mIndex))) {
            ++mIndex;
            while(mIndex < mText.length()) {
              current = mText.charAt(mIndex);
              if(Character.isDigit(current)) ++mIndex;
              else break;
            }
          }
        }
      }
    }

    return LITERAL;
  }

  private String handleLiteral(char c) {
    char previous = c;
    ++mIndex;
    while(mIndex < mText.length()) {
      char current = mText.charAt(mIndex);
      // A quote preceded by a backslash does not close the literal, unless that backslash is
      // itself escaped. An unterminated literal runs to the end of the text.
      if(current == c && previous != '\\') {
        ++mIndex;
        break;
      } else {
        ++mIndex;
        // Resetting to a space after an escaping backslash means "\\" escapes nothing further, so
        // in 'a\\' the final quote closes the literal.
        previous = (previous == '\\') ? ' ' : current;
      }
    }

    // Applies only when the quote is a one-character token at the very end of the text.
    if(isInsideTag() && mIndex == mText.length() &&
      mStartIndex == mIndex - 1) {
      return getDefaultStyleName(); // don't break single-quotes ('\'') as it is
    } else {
      return LITERAL;
    }
  }

  public int getStyleLength() { return mIndex - mStartIndex; }

  public int getStyleOffset() { return mStartIndex; }

  /**
   * mIndex is the next unread position; mStartIndex is where the current token began.
   */
  int mIndex;
  int mStartIndex;
  String mText;
  /**
   * Either 0 or 1: whether the scanned attribute script starts with a quote.
   */
  int mQDelta;
  private ELScriptingHandler mScriptingHandler;

  final static char[] sOperators = { '.', '?', '+', '-', '*', '/', '%', '&',
      '|', '!', '=', '>', '<' };
  final static char[] sGroupChars = { '(', ')', '[', ']' };

  static final String PREFIX_POSTFIX_STYLE = "elPrefixPostfix"; /* '${', '}' */
  static final String OPERATOR_STYLE = "elOperator"; /* '-', '/', '+', '||', '&&' */
  static final String GROUPING_STYLE = "elParenthesesqBracket"; /* (),[] */
  static final String LITERAL = "elLiteral"; /* 1.54, "A" */
  static final String ID_STYLE = "elIdentifierStyle"; /* Foo1, _foo, $foo */
  static final String FUNCTION_STYLE = "elFunctionStyle"; /* fn1:f, fn2:boo */
  static final String IMPLICIT_STYLE = "elImplicitObjStyle";
  static final String KEYWORD_STYLE = "elKeywordStyle"; /* and, or, not, eq,
                                               lt, gt, le, ge, true, false,
                                               null, div, mod, empty */
}
