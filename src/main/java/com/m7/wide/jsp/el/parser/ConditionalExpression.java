/*
 * Parse-tree node for the EL ternary. It holds the condition and both branches, and visits them in
 * that order for text, position setup, navigation and variable collection. setupPosition must run
 * before getTextLength, since the span is taken from the children's positions.
 */
package com.m7.wide.jsp.el.parser;

import com.m7.wide.jsp.el.assist.ELNavigationObject;
import com.m7.wide.mldoc.DocumentElement;

import java.util.List;

/**
 * <p>ConditionalExpression class, for <code>cond ? yes : no</code>.</p>
 *
 */
public class ConditionalExpression extends Expression {

    private Expression mCondition;
    private Expression mTrueBranch;
    private Expression mFalseBranch;

    /**
     * <p>Constructor for ConditionalExpression.</p>
     *
     * @param condition the condition.
     * @param trueBranch the value when the condition is true.
     * @param falseBranch the value when the condition is false.
     */
    public ConditionalExpression(Expression condition, Expression trueBranch, Expression falseBranch) {
        mCondition = condition;
        mTrueBranch = trueBranch;
        mFalseBranch = falseBranch;
    }

    /** {@inheritDoc} */
    @Override
    public String getExpressionString() {
        // Parenthesised so nested conditionals keep their grouping, e.g. (a ? b : c).
        return "(" + mCondition.getExpressionString() + " ? " + mTrueBranch.getExpressionString()
            + " : " + mFalseBranch.getExpressionString() + ")";
    }

    /**
     * {@inheritDoc}
     *
     * The span runs from the condition to the end of the false branch.
     */
    @Override
    public void setupPosition() {
        // The children are set up first because the span below is copied from their positions.
        mCondition.setupPosition();
        mTrueBranch.setupPosition();
        mFalseBranch.setupPosition();
        startPos = mCondition.startPos;
        endPos = mFalseBranch.endPos;
    }

    @Override
    public int getTextLength() {
        // Inclusive ends: a span from 10 to 20 has length 11.
        return endPos - startPos + 1;
    }

    @Override
    public ELNavigationObject getNavigationObject(int offset) {
        // The first child that claims the offset wins; null means no child covers it.
        ELNavigationObject o = mCondition.getNavigationObject(offset);
        if (o == null) {
            o = mTrueBranch.getNavigationObject(offset);
        }
        return o != null ? o : mFalseBranch.getNavigationObject(offset);
    }

    @Override
    public void collectVarInfo(DocumentElement elem, List varList) {
        // Variables are added in source order: condition, then true branch, then false branch.
        mCondition.collectVarInfo(elem, varList);
        mTrueBranch.collectVarInfo(elem, varList);
        mFalseBranch.collectVarInfo(elem, varList);
    }
}
