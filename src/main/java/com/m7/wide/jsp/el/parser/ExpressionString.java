/*
 * Holds parsed template text and expressions in source order and passes each editor query on to
 * the expressions only, since the text parts are plain Strings with nothing to navigate. ELParser
 * builds it, hands the first token to ExpressionUtil.setLocation and then sets endPos from the
 * last consumed token; setupPosition here only prepares the children and leaves this object's own
 * span as the parser set it.
 */
package com.m7.wide.jsp.el.parser;

import com.m7.wide.jsp.el.assist.ELNavigationObject;
import com.m7.wide.mldoc.DocumentElement;

import java.util.List;

/**
 * <p>ExpressionString class: template text mixed with <code>${...}</code> expressions. The parser
 * gives it the span of the whole parsed string.</p>
 *
 */
public class ExpressionString implements ELTextFragment {

    // Positional info within the parsed expression string.
    public int beginLine;
    public int beginColumn;
    public int endLine;
    public int endColumn;

    // Positional info within the enclosed document; startPos stays -1 until located.
    public int startPos = -1;
    /**
     * Offset of the last consumed token, usually the closing brace or the final text; the parser
     * sets -1 for empty input.
     */
    public int endPos;

    /**
     * The array passed in is kept and returned as is, so changes made through getElements show up
     * here.
     */
    private Object[] mElements;

    /**
     * <p>Constructor for ExpressionString.</p>
     *
     * @param elements Strings (template text) and Expressions, in source order.
     */
    public ExpressionString(Object[] elements) {
        mElements = elements;
    }

    /**
     * <p>Getter for the field <code>elements</code>.</p>
     *
     * @return Strings (template text) and Expressions, in source order.
     */
    public Object[] getElements() {
        return mElements;
    }

    /**
     * <p>Returns the text with each expression rendered as <code>${...}</code>.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String getExpressionString() {
        // Expressions are re-rendered through their own getExpressionString, so the result can
        // differ from the source text, e.g. in spacing or added parentheses.
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < mElements.length; i++) {
            if (mElements[i] instanceof Expression) {
                b.append("${").append(((Expression) mElements[i]).getExpressionString()).append('}');
            } else {
                b.append(mElements[i]);
            }
        }
        return b.toString();
    }

    @Override
    public void setupPosition() {
        for (int i = 0; i < mElements.length; i++) {
            if (mElements[i] instanceof Expression) {
                ((Expression) mElements[i]).setupPosition();
            }
        }
    }

    @Override
    public int getTextLength() {
        // Inclusive span: startPos 3 and endPos 9 give 7.
        return endPos - startPos + 1;
    }

    @Override
    public ELNavigationObject getNavigationObject(int offset) {
        // The first expression that returns a non-null object wins; later expressions are not
        // asked.
        for (int i = 0; i < mElements.length; i++) {
            if (mElements[i] instanceof Expression) {
                ELNavigationObject o = ((Expression) mElements[i]).getNavigationObject(offset);
                if (o != null) {
                    return o;
                }
            }
        }
        return null;
    }

    @Override
    public void collectVarInfo(DocumentElement elem, List varList) {
        for (int i = 0; i < mElements.length; i++) {
            if (mElements[i] instanceof Expression) {
                ((Expression) mElements[i]).collectVarInfo(elem, varList);
            }
        }
    }
}
