/*
 * Parse-tree node for an EL value such as a.b["c"], made of a prefix followed by property and
 * index suffixes. Besides rebuilding its text and span, it turns a named prefix and its leading
 * name-like suffixes into a dotted variable path. getNavigationObject builds a property navigator
 * for the suffix under the cursor, and collectVarInfo records one value reference for the whole
 * path. Both read startPos and endPos, so setupPosition must run first.
 */
package com.m7.wide.jsp.el.parser;

import com.m7.wide.jsp.el.assist.ELNavigationObject;
import com.m7.wide.jsp.el.assist.ELPropertyNavigator;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.parser.ScannerUtils;

import java.util.Iterator;
import java.util.List;

/**
 * <p>ComplexValue class: a prefix followed by one or more suffixes, e.g. <code>a.b["c"]</code>.</p>
 *
 */
public class ComplexValue extends Expression {

    private Expression mPrefix;
    private List mSuffixes;

    /**
     * <p>Constructor for ComplexValue.</p>
     *
     * @param prefix a {@link com.m7.wide.jsp.el.parser.Expression} object.
     * @param suffixes a non-empty {@link java.util.List} of {@link ValueSuffix}, in source order.
     */
    public ComplexValue(Expression prefix, List suffixes) {
        mPrefix = prefix;
        mSuffixes = suffixes;
    }

    /**
     * <p>Getter for the field <code>prefix</code>.</p>
     *
     * @return a {@link com.m7.wide.jsp.el.parser.Expression} object.
     */
    public Expression getPrefix() {
        return mPrefix;
    }

    /**
     * <p>Getter for the field <code>suffixes</code>.</p>
     *
     * @return a {@link java.util.List} of {@link ValueSuffix}, in source order.
     */
    public List getSuffixes() {
        return mSuffixes;
    }

    /** {@inheritDoc} */
    @Override
    public String getExpressionString() {
        // The prefix text is followed by each suffix's own text, in source order.
        StringBuffer b = new StringBuffer(mPrefix.getExpressionString());
        for (Iterator i = mSuffixes.iterator(); i.hasNext(); ) {
            b.append(((ValueSuffix) i.next()).getExpressionString());
        }
        return b.toString();
    }

    /**
     * {@inheritDoc}
     *
     * The span runs from the prefix start to the end of the last suffix.
     */
    @Override
    public void setupPosition() {
        mPrefix.setupPosition();
        for (Iterator i = mSuffixes.iterator(); i.hasNext(); ) {
            ((ValueSuffix) i.next()).setupPosition();
        }
        startPos = mPrefix.startPos;
        // Needs a non-empty suffix list.
        endPos = ((ValueSuffix) mSuffixes.get(mSuffixes.size() - 1)).endPos;
    }

    @Override
    public int getTextLength() {
        return endPos - startPos + 1;
    }

    /**
     * {@inheritDoc}
     *
     * An offset on the prefix goes to the prefix, and one inside a non-literal index goes to that
     * index. An offset on suffix k of a named prefix gives a property navigator over suffixes 0..k
     * that selects that suffix.
     */
    @Override
    public ELNavigationObject getNavigationObject(int offset) {
        // Spans are inclusive; an offset that falls in no child span yields null.
        if (offset >= mPrefix.startPos && offset <= mPrefix.endPos) {
            return mPrefix.getNavigationObject(offset);
        }
        for (int k = 0; k < mSuffixes.size(); k++) {
            ValueSuffix s = (ValueSuffix) mSuffixes.get(k);
            if (offset < s.startPos || offset > s.endPos) {
                continue;
            }
            // Only property suffixes and string-literal indexes act as property names; any other
            // index handles the offset itself. The cast relies on every non-property suffix being
            // an ArraySuffix.
            if (!(s instanceof PropertySuffix) && !(((ArraySuffix) s).getIndex() instanceof StringLiteral)) {
                return s.getNavigationObject(offset);
            }
            if (mPrefix instanceof NamedValue) {
                // For a.b.c with the offset on .c, k is 1 and the path holds .b and .c, while the
                // selection covers only .c.
                ValueSuffix[] path = (ValueSuffix[]) mSuffixes.subList(0, k + 1).toArray(new ValueSuffix[k + 1]);
                return new ELPropertyNavigator((NamedValue) mPrefix, path, s.startPos, s.endPos);
            }
            // Without a named prefix, a property suffix offers no navigation.
            return null;
        }
        return null;
    }

    /**
     * {@inheritDoc}
     *
     * A named prefix gives one variable reference for the dotted path over the leading property and
     * string-literal index suffixes, spanning from the prefix to the last suffix of that path. Index
     * expressions, and a prefix that is not a name, add their own info after it.
     */
    @Override
    public void collectVarInfo(DocumentElement elem, List varList) {
        if (mPrefix instanceof NamedValue) {
            String path = ((NamedValue) mPrefix).getName();
            // end moves to the last suffix taken into the path; the reference always starts at
            // this value's startPos.
            int end = mPrefix.endPos;
            for (Iterator i = mSuffixes.iterator(); i.hasNext(); ) {
                ValueSuffix s = (ValueSuffix) i.next();
                if (s instanceof PropertySuffix) {
                    path += "." + s.getSimpleName();
                } else if (((ArraySuffix) s).getIndex() instanceof StringLiteral) {
                    // String-literal indexes count as properties, so a.b["c"] and a.b.c give the
                    // same path a.b.c.
                    path += "." + ScannerUtils.unQuote(s.getSimpleName());
                } else {
                    // The path stops at the first computed index, so a.b[x].c records only a.b.
                    break;
                }
                end = s.endPos;
            }
            // The reference is built against the enclosing element's document and model offset.
            varList.add(new VarOffset(DocumentUtil.createValueRef(elem.getDocument(), elem.getModelOffset(), path),
                                      startPos, end));
        } else {
            mPrefix.collectVarInfo(elem, varList);
        }
        // All suffixes are walked again, including those in the path, so index expressions add
        // their own variables, e.g. x in a[x].
        for (Iterator i = mSuffixes.iterator(); i.hasNext(); ) {
            ((ValueSuffix) i.next()).collectVarInfo(elem, varList);
        }
    }
}
