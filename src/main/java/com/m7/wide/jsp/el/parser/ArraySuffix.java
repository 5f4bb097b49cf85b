/*
 * Parse-tree node for an index suffix of an EL value. Its own span covers the brackets, while
 * position setup, navigation and variable collection are passed to the index expression.
 * ComplexValue reads getIndex and getSimpleName to decide whether the suffix acts as a property
 * name.
 */
package com.m7.wide.jsp.el.parser;

import com.m7.wide.jsp.el.assist.ELNavigationObject;
import com.m7.wide.mldoc.DocumentElement;

import java.util.List;

/**
 * <p>ArraySuffix class, an index suffix <code>[index]</code>. The parser gives it the span from
 * <code>[</code> to <code>]</code>, both inclusive.</p>
 *
 */
public class ArraySuffix extends ValueSuffix {

    private Expression mIndex;

    /**
     * <p>Constructor for ArraySuffix.</p>
     *
     * @param index the index expression, null for a {@link PropertySuffix}.
     */
    public ArraySuffix(Expression index) {
        mIndex = index;
    }

    /**
     * <p>Getter for the field <code>index</code>.</p>
     *
     * @return a {@link com.m7.wide.jsp.el.parser.Expression} object, null for a property suffix.
     */
    public Expression getIndex() {
        return mIndex;
    }

    /** {@inheritDoc} */
    @Override
    public String getExpressionString() {
        // Rebuilds the bracketed source text, e.g. [x] or ["c"]; the index must be non-null here.
        return "[" + mIndex.getExpressionString() + "]";
    }

    /**
     * {@inheritDoc}
     *
     * Returns the source text of the index; a string literal keeps its quotes.
     */
    @Override
    public String getSimpleName() {
        return mIndex.getExpressionString();
    }

    @Override
    public void setupPosition() {
        // Only the index positions are computed here; the bracket positions come from the parser.
        mIndex.setupPosition();
    }

    @Override
    public int getTextLength() {
        // Both ends are inclusive, so "[x]" at offsets 4 to 6 has length 3.
        return endPos - startPos + 1;
    }

    @Override
    public ELNavigationObject getNavigationObject(int offset) {
        // Only the index is asked, so an offset on a bracket finds something only if the index
        // claims it.
        return mIndex.getNavigationObject(offset);
    }

    @Override
    public void collectVarInfo(DocumentElement elem, List varList) {
        mIndex.collectVarInfo(elem, varList);
    }
}
