/*
 * Node for a run of prefix operators over one operand, built by ELParser only when at least one of
 * -, !, not or empty precedes a value. The operators contribute just the start offset and the
 * rendered text; the end offset, navigation and variable info all come from the operand.
 */
package com.m7.wide.jsp.el.parser;

import com.m7.wide.jsp.el.assist.ELNavigationObject;
import com.m7.wide.mldoc.DocumentElement;

import java.util.List;

/**
 * <p>UnaryOperatorExpression class: one or more prefix operators applied to an operand, e.g.
 * <code>not empty a</code>.</p>
 *
 */
public class UnaryOperatorExpression extends Expression {

    private List<UnaryOperator> mOperators;
    private Expression mOperand;

    /**
     * <p>Constructor for UnaryOperatorExpression.</p>
     *
     * @param operators the operators, outermost first.
     * @param operand a {@link com.m7.wide.jsp.el.parser.Expression} object.
     */
    public UnaryOperatorExpression(List<UnaryOperator> operators, Expression operand) {
        // The list must not be empty, because setupPosition reads its first element.
        mOperators = operators;
        mOperand = operand;
    }

    /** {@inheritDoc} */
    @Override
    public String getExpressionString() {
        // Each symbol is followed by a space and the whole is wrapped in parentheses, so two
        // operators over a render as (s1 s2 a), with s1 and s2 the operators' symbols.
        StringBuffer b = new StringBuffer("(");
        for (UnaryOperator op : mOperators) {
            b.append(op.getOperatorSymbol()).append(' ');
        }
        return b.append(mOperand.getExpressionString()).append(')').toString();
    }

    /**
     * {@inheritDoc}
     *
     * The span runs from the first operator to the end of the operand.
     */
    @Override
    public void setupPosition() {
        // The operand is set up first so its endPos is current before it is copied.
        mOperand.setupPosition();
        startPos = mOperators.get(0).startPos;
        endPos = mOperand.endPos;
    }

    @Override
    public int getTextLength() {
        return endPos - startPos + 1;
    }

    @Override
    public ELNavigationObject getNavigationObject(int offset) {
        return mOperand.getNavigationObject(offset);
    }

    @Override
    public void collectVarInfo(DocumentElement elem, List varList) {
        mOperand.collectVarInfo(elem, varList);
    }
}
