/*
 * Handles JSP scripting in documents: it turns "<%...%>" tokens into document elements and builds
 * "<%= ... %>" expression elements from value references. parse tries parseExpression first, which
 * reads a leading variable and a chain of getter calls into a variable name and a dotted field
 * path. Failing that, "<%@" directives become self-ended start tags named after the directive, and
 * any other token becomes a plain script element. computeJspExpr writes the reverse form, so a
 * generated expression has the shape parseExpression reads back. Both regex patterns are static
 * and are compiled on the first expression parse.
 */
package com.m7.wide.jsp.scripting;

import com.m7.wide.jwebapp.JavaDataType;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.assist.ContentAssistant;
import com.m7.wide.mldoc.assist.DocumentScriptingHandler;
import com.m7.wide.mldoc.assist.NavigationAssistant;
import com.m7.wide.mldoc.assist.ScanInfo;
import com.m7.wide.mldoc.assist.SyntaxHiliteAssistant;
import com.m7.wide.mldoc.elemkit.ExpressionElem;
import com.m7.wide.mldoc.parser.ParserUtil;
import com.m7.wide.mldoc.parser.Scanner;
import com.m7.wide.mldoc.parser.ScannerTagInfo;
import com.m7.wide.webapp.DataType;
import com.m7.wide.webapp.ValueReference;
import com.m7.wide.webapp.Variable;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plugin for expressions and scriptlets.
 */
public class JspScriptingHandler implements DocumentScriptingHandler
{
	/**
	 * Identifier returned by getScriptId.
	 */
	public static final String JSP_SCRIPTLET = "jsp-scriptlet";

	private static final String JSP_SCRIPT_FRONT = "<%";
	/**
	 * "<%=" also begins with "<%", so each expression is also a script token; parse relies on this
	 * by checking the script delimiters first.
	 */
	private static final String JSP_EXPR_FRONT = "<%=";
	private static final String JSP_EXPR_END = "%>";
	private static final String JSP_SCRIPT_END = "%>";


	public String getScriptId()
	{
		return JSP_SCRIPTLET;
	}

	// -------------------------------------------------------------------------
	// Value References
	// -------------------------------------------------------------------------

	/**
	 * Checks whether the given value reference can be represented by a jsp
	 * expression.
	 * 
	 * @return true if can be represented by a jsp expression
	 */
	public boolean canJspExpr(ValueReference valRef)
	{
		// Only variables that have a Java type and are marked scriptable qualify; for any other
		// variable createExprValRefElem returns null.
		Variable var = valRef.getVariable();
		return var.getType() instanceof JavaDataType && var.isScriptable();
	}

	public ExpressionElem createExprValRefElem(ValueReference valRef,
			Document document)
	{
		if (!canJspExpr(valRef))
		{
			return null;
		}

		String exprStr = computeJspExpr(valRef);
		ExpressionElem exprElem = document.createExprElement();
		exprElem.setServerScript(true);
		exprElem.setExprVarName(valRef.getVariable().getName());
		exprElem.setExprFieldName(valRef.getFieldName());
		exprElem.setText(exprStr);
		return exprElem;
	}

	private DocumentElement parseExpression(String exprStr, int offset,
			int len, Document document, DocumentElement element)
	{
		// Rejects tokens shorter than "<%=" plus "%>" (5 characters) or not wrapped in them; a
		// null tells parse to try the other forms.
		if (len < MIN_EXPR_LEN) return null;
		if (!exprStr.startsWith(JSP_EXPR_FRONT, offset)) return null;
		if (!exprStr.startsWith(JSP_EXPR_END, offset+len-JSP_EXPR_END.length())) return null;

		// remove expression prefix & suffix
		exprStr = exprStr.substring(offset+JSP_EXPR_FRONT.length(),
				offset+len-JSP_EXPR_END.length()).trim();

		ExpressionElem expr = document.createExprElement();
		expr.setServerScript(true);
		// Both patterns are assigned together, so testing one of them is enough.
		if (sVarPattern == null)
		{
			sVarPattern = Pattern.compile(VAR_PATTERN_STR);
			sPropPattern = Pattern.compile(PROP_PATTERN_STR);
		}

		Matcher varMatcher = sVarPattern.matcher(exprStr);
		// From here on an element is always returned, so any "<%=...%>" token counts as an
		// expression. If the body doesn't start with an identifier, or a later part isn't a getter
		// call, the element carries no variable or field name.
		if (!varMatcher.find()) return expr;
		if (varMatcher.start() != 0) return expr;

		String varName = varMatcher.group(1);
		StringBuffer fieldName = new StringBuffer();
		// Each pass cuts off the matched text and reads one getter from the new start, and the
		// loop stops once a match reaches the end. Example: the body "user.getAddress().getCity()"
		// gives the variable "user", then "Address" and "City", so the field name is
		// "address.city"; "isActive()" would add "active".
		for (int end = varMatcher.end();
			 end != exprStr.length();
			 end = varMatcher.end())
		{
			exprStr = exprStr.substring(end);
			varMatcher = sPropPattern.matcher(exprStr);
			if (!varMatcher.find()) return expr;
			if (varMatcher.start() != 0) return expr;
			if (fieldName.length() != 0) fieldName.append('.');
			String matchedProp = varMatcher.group(1);
			// Only the first character is lowercased, so "getURL()" yields "uRL".
			char firstChar = matchedProp.charAt(0);
			fieldName.append(Character.toLowerCase(firstChar));
			fieldName.append(matchedProp.substring(1));
		}
		expr.setExprVarName(varName);
		// A bare variable such as "<%= user %>" leaves the field name unset.
		if (fieldName.length() != 0) expr.setExprFieldName(fieldName.toString());
		return expr;
	}

	public DocumentElement parse(String script, int offset, int len,
			Document document, DocumentElement element, String attrName)
	{
		// MIN_SCRIPT_LEN is 4, so "<%%>" is the shortest accepted token; anything not wrapped in
		// "<%" and "%>" returns null.
		if (len < MIN_SCRIPT_LEN) return null;
		if (!script.startsWith(JSP_SCRIPT_FRONT, offset)) return null;
		if (!script.startsWith(JSP_SCRIPT_END, offset+len-JSP_SCRIPT_END.length())) return null;

		// Expressions are tried first because "<%=" also passes the script checks above.
		DocumentElement elem = parseExpression(script, offset, len, document, element);
		if (elem != null) return elem;

		String token = script.substring(offset, offset+len);
		// For "<%@ page ... %>" the tag is named "directive-page" and gets the scanned attributes
		// as string values; it is marked self-ended because a directive has no body.
		boolean isDirective = token.startsWith("<%@");
		if (isDirective)
		{
			ScannerTagInfo info = Scanner.scanTag(token, document);
			assert info.getTagType() == ScannerTagInfo.DIRECTIVE;
			String directiveName = "directive-" + info.getName();
			Map attrs = info.getAttributesFiltered(document);
			elem = document.createTagElement(DocumentElement.START_TAG, null,
					directiveName);
			ParserUtil.setStrAttributeValues(elem, attrs);
			((TagElem)elem).setSelfEnded(true);
		}
		else elem = document.createElement(DocumentElement.SCRIPT);
		return elem;
	}

	/**
	 * Computes the jsp expression associated with the given value reference.
	 * The expression contains the "<%=" prefix and the "%>" suffix, separated
	 * from the expression body by spaces: "<%= foo.getBar() %>"
	 * 
	 * @return JSP expression for the given value reference
	 */
	private String computeJspExpr(ValueReference valRef)
	{
		// Example: a variable "user" with fields whose read methods are getAddress and getCity
		// gives "<%= user.getAddress().getCity() %>"; a null field path gives "<%= user %>".
		StringBuffer expr = new StringBuffer(JSP_EXPR_FRONT);
		expr.append(' ');
		expr.append(valRef.getVariable().getName());

		DataType.Field[] fields = valRef.getFieldPath();
		if (fields != null)
		{
			for (int i = 0; i < fields.length; i++)
			{
				DataType.Field field = fields[i];
				// Each field is cast to a Java field to get its getter name; canJspExpr checks
				// only the variable's type.
				assert field instanceof JavaDataType.JavaField;
				expr.append('.');
				expr.append(((JavaDataType.JavaField)field).getReadMethodName());
				expr.append("()");
			}
		}

		expr.append(' ');
		expr.append(JSP_EXPR_END);
		return expr.toString();
	}

	// -------------------------------------------------------------------------
	// Others...
	// -------------------------------------------------------------------------

	public String getScriptPrefix()
	{
		return JSP_SCRIPT_FRONT;
	}

	public String getScriptSuffix()
	{
		return JSP_SCRIPT_END;
	}

	/**
	 * Delimiters of literal strings in scriptlet.
	 */
	public String getLiteralDelimiters()
	{
		// Scriptlets declare no literal delimiters and no escape character.
		return null;
	}

	public char getLiteralEscapeChar()
	{
		return 0;
	}

	public ScanInfo getScanInfo(String script)
	{
		// Only directives get scan info, marked as start tags to match the tag elements parse
		// builds for them; other tokens get null.
		if (script.startsWith("<%@"))
		{
			return new ScanInfo(true, DocumentElement.START_TAG);
		}
		return null;
	}

	// -------------------------------------------------------------------------
	// Editing assistants
	// -------------------------------------------------------------------------

	public SyntaxHiliteAssistant getSyntaxAssistant()
	{
		// No syntax, content or navigation assistant is provided for scriptlets.
		return null;
	}

	public ContentAssistant getContentAssistant()
	{
		return null;
	}

	public NavigationAssistant getNavigationAssistant()
	{
		return null;
	}

	/**
	 * 5 and 4 characters: the delimiters of an empty expression and of an empty scriptlet.
	 */
	private static final int MIN_EXPR_LEN = JSP_EXPR_FRONT.length() + JSP_EXPR_END.length();
	private static final int MIN_SCRIPT_LEN = JSP_SCRIPT_FRONT.length() + JSP_SCRIPT_END.length();
	/**
	 * Compiled on first use in parseExpression.
	 */
	private static Pattern sVarPattern;
	private static Pattern sPropPattern;
	/**
	 * A leading identifier that starts with a letter, with an optional dot after it; group 1 is
	 * the name.
	 */
	private static final String VAR_PATTERN_STR = "([a-zA-Z]\\w*)\\.?";
	/**
	 * A no-argument getter call such as "getCity ( )." with optional whitespace and an optional
	 * trailing dot; group 1 is the name after "get" or "is".
	 */
	private static final String PROP_PATTERN_STR = "(?:get|is)(\\w+)\\s*\\(\\s*\\)\\.?";
}
