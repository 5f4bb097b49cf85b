/*
 * Turns EL template text into the most direct value for the caller: a lone Expression, a plain
 * String, or an ExpressionString mixing both. Each call builds its own ELParser and StringReader,
 * so nothing is shared between calls.
 */
package com.m7.wide.jsp.el.parser;

import com.m7.wide.jsp.el.parser.llparser.ELParser;
import com.m7.wide.jsp.el.parser.llparser.ParseException;

import java.io.StringReader;

/**
 * <p>ExpressionEvaluatorImpl class. Parses EL text; every call builds a fresh tree.</p>
 *
 */
public class ExpressionEvaluatorImpl {

    /**
     * <p>Constructor for ExpressionEvaluatorImpl. It has no side effects.</p>
     */
    public ExpressionEvaluatorImpl() {
    }

    /**
     * <p>Parses text that may hold <code>${...}</code> expressions.</p>
     *
     * @param expressionString a {@link java.lang.String} object.
     * @return the {@link Expression} itself for a single <code>${...}</code> with no text around it,
     *         the text as a String when there is no expression (<code>""</code> for empty input),
     *         and an {@link ExpressionString} otherwise.
     * @throws com.m7.wide.jsp.el.parser.llparser.ParseException if the text does not parse.
     */
    public Object parseExpressionString(String expressionString) throws ParseException {
        // The parser already unwraps input that is exactly one ${...}, so result is either that
        // Expression or an ExpressionString.
        Object result = new ELParser(new StringReader(expressionString)).ExpressionString();
        if (result instanceof ExpressionString) {
            // Adjacent text is one token, so text-only input gives at most one element.
            Object[] elements = ((ExpressionString) result).getElements();
            // Empty input yields only the EOF token, so the parser adds no elements.
            if (elements.length == 0) {
                return "";
            }
            // A single element here is always a String, since a lone Expression never reaches this
            // branch; e.g. "abc" returns "abc".
            if (elements.length == 1) {
                return elements[0];
            }
        }
        return result;
    }
}
