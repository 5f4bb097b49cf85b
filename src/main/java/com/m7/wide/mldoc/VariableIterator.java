package com.m7.wide.mldoc;

import com.m7.wide.mldoc.elemkit.VarDeclarationElem;
import com.m7.wide.webapp.Variable;

import java.util.ArrayList;
import java.util.List;

/**
 * Walks the variables visible at an offset of a document: those the elements before it declare
 * (a nested variable only inside its tag, an at-end variable only after it).
 */
public class VariableIterator {

    private Document mDocument;

    private ElementFilter mFilter;

    private List mVariables = new ArrayList();

    private int mIndex;

    /**
     * @param filter leaves elements out, with their children; may be null
     */
    public VariableIterator(Document d, ElementFilter f) {
        mDocument = d;
        mFilter = f;
    }

    /**
     * Sets the offset at which the variables are visible, and starts the walk.
     */
    public void setOffset(int modelOffset) {
        mVariables.clear();
        mIndex = 0;
        collect(mDocument.getRootElement(), modelOffset);
    }

    private void collect(DocumentElement parent, int offset) {
        for (int i = 0; i < parent.getChildrenCount(); i++) {
            DocumentElement elem = parent.getChild(i);
            if (elem.mOffset >= offset) {
                return;
            }
            if (mFilter != null && mFilter.acceptElement(elem) == ElementFilter.REJECT) {
                continue;
            }
            if (elem instanceof VarDeclarationElem) {
                VarDeclarationElem decl = (VarDeclarationElem) elem;
                int startEnd = elem.mOffset + elem.mLength;
                int end = elem.mOffset + elem.getTotalModelLength();
                for (int v = 0; v < decl.getCountVariables(); v++) {
                    Variable var = decl.getVariable(v);
                    boolean visible = var.getScope() == Variable.NESTED ? offset >= startEnd && offset < end
                        : var.getScope() == Variable.AT_END ? offset >= end
                        : offset >= startEnd;
                    if (visible) {
                        mVariables.add(var);
                    }
                }
            }
            collect(elem, offset);
        }
    }

    /**
     * @return true while variables remain
     */
    public boolean hasNext() {
        return mIndex < mVariables.size();
    }

    /**
     * @return the next variable
     */
    public Variable nextVar() {
        return (Variable) mVariables.get(mIndex++);
    }
}
