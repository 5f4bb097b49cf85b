/*
 * Common base of the literal nodes: it keeps the token text and answers every tree query with a
 * fixed result, as a literal has no children and no names.
 */
package com.m7.wide.jsp.el.parser;

import com.m7.wide.jsp.el.assist.ELNavigationObject;
import com.m7.wide.mldoc.DocumentElement;

import java.util.List;

/**
 * <p>Abstract Literal class. A literal spans one token, keeps that token's text and offers no
 * navigation and no variable info.</p>
 *
 */
public abstract class Literal extends Expression {

    private String mImage;

    /**
     * <p>Constructor for Literal.</p>
     *
     * @param image the source text of the literal token.
     */
    protected Literal(String image) {
        mImage = image;
    }

    /**
     * {@inheritDoc}
     *
     * Returns the source text of the token, quotes included for strings.
     */
    @Override
    public String getExpressionString() {
        return mImage;
    }

    /**
     * Nothing to compute: the parser sets the span from the literal's single token through
     * ExpressionUtil.setLocation.
     */
    @Override
    public void setupPosition() {
    }

    @Override
    public int getTextLength() {
        // Inclusive span, e.g. the token true at offsets 4 to 7 gives 4.
        return endPos - startPos + 1;
    }

    @Override
    public ELNavigationObject getNavigationObject(int offset) {
        return null;
    }

    @Override
    public void collectVarInfo(DocumentElement elem, List varList) {
    }
}
