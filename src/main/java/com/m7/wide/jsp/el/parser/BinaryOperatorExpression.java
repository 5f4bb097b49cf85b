/*
 * Parse-tree node for an EL operator chain at one precedence level. It is stored as a first
 * operand plus parallel lists, where operator i joins the result so far to operand i. Text
 * rebuilding, position setup, navigation and variable collection all visit the operands left to
 * right. setupPosition must run before the span or navigation is used, since both read the
 * positions it sets.
 */
package com.m7.wide.jsp.el.parser;

import com.m7.wide.jsp.el.assist.ELNavigationObject;
import com.m7.wide.mldoc.DocumentElement;

import java.util.List;

/**
 * <p>BinaryOperatorExpression class: a chain of operands joined by operators of one precedence
 * level, e.g. <code>a + b - c</code>.</p>
 *
 */
public class BinaryOperatorExpression extends Expression {

    private Expression mFirst;
    /**
     * Holds exactly as many entries as mOperands.
     */
    private List<BinaryOperator> mOperators;
    private List<Expression> mOperands;

    /**
     * <p>Constructor for BinaryOperatorExpression.</p>
     *
     * @param first the first operand.
     * @param operators the operators, in source order.
     * @param operands the operands after the first, one for each operator.
     */
    public BinaryOperatorExpression(Expression first, List<BinaryOperator> operators, List<Expression> operands) {
        mFirst = first;
        mOperators = operators;
        mOperands = operands;
    }

    /** {@inheritDoc} */
    @Override
    public String getExpressionString() {
        // The whole chain is wrapped in parentheses to show grouping, e.g. a + b - c becomes (a +
        // b - c).
        StringBuffer b = new StringBuffer("(");
        b.append(mFirst.getExpressionString());
        for (int i = 0; i < mOperators.size(); i++) {
            b.append(' ').append(mOperators.get(i).getOperatorSymbol()).append(' ');
            b.append(mOperands.get(i).getExpressionString());
        }
        return b.append(')').toString();
    }

    /**
     * {@inheritDoc}
     *
     * The span runs from the first operand to the last.
     */
    @Override
    public void setupPosition() {
        mFirst.setupPosition();
        for (Expression e : mOperands) {
            e.setupPosition();
        }
        startPos = mFirst.startPos;
        // Needs at least one operand after the first; the span runs from the first operand's start
        // to the last operand's end.
        endPos = mOperands.get(mOperands.size() - 1).endPos;
    }

    @Override
    public int getTextLength() {
        // Inclusive ends: a span from 3 to 9 has length 7.
        return endPos - startPos + 1;
    }

    @Override
    public ELNavigationObject getNavigationObject(int offset) {
        ELNavigationObject o = mFirst.getNavigationObject(offset);
        // The first operand that claims the offset wins, and later operands are not asked.
        for (int i = 0; o == null && i < mOperands.size(); i++) {
            o = mOperands.get(i).getNavigationObject(offset);
        }
        return o;
    }

    @Override
    public void collectVarInfo(DocumentElement elem, List varList) {
        mFirst.collectVarInfo(elem, varList);
        for (Expression e : mOperands) {
            e.collectVarInfo(elem, varList);
        }
    }
}
