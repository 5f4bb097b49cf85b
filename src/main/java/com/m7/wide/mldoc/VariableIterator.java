/*
 * Collects every variable visible at a model offset into a list when setOffset runs, then hands
 * them out one at a time through hasNext and nextVar. It walks the element tree depth-first in
 * document order. Elements that declare variables add each variable whose scope covers the offset.
 * Server script elements that end before the offset add the variables their code declares, as the
 * web app's code variable analyzer finds them. setOffset must be called before iterating, and each
 * call throws away the previous result and restarts the walk.
 */
package com.m7.wide.mldoc;

import com.m7.wide.WideEnv;
import com.m7.wide.mldoc.elemkit.ServerScriptElem;
import com.m7.wide.mldoc.elemkit.VarDeclarationElem;
import com.m7.wide.webapp.CodeVarAnalyzer;
import com.m7.wide.webapp.ScriptingVariable;
import com.m7.wide.webapp.Variable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Walks the variables visible at an offset of a document: those the elements before it declare
 * (a nested variable only inside its tag, an at-end variable only after it), and the scripting
 * variables the Java scripts before it declare.
 */
public class VariableIterator {

    private Document mDocument;

    private ElementFilter mFilter;

    /**
     * Filled by collect in document order and read by nextVar from mIndex, which counts the
     * variables already handed out.
     */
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
            // The return relies on children being in offset order: the first child that starts at
            // or after the offset ends this parent's loop.
            if (elem.mOffset >= offset) {
                return;
            }
            // Skipping here also skips the rejected element's subtree, because the recursive
            // collect below is never reached for it.
            if (mFilter != null && mFilter.acceptElement(elem) == ElementFilter.REJECT) {
                continue;
            }
            // A script counts only once the offset is at or past its end, so a script the offset
            // sits inside adds nothing.
            if (elem instanceof ServerScriptElem && offset >= elem.mOffset + elem.mLength) {
                addScriptingVariables(elem);
            }
            if (elem instanceof VarDeclarationElem) {
                VarDeclarationElem decl = (VarDeclarationElem) elem;
                // startEnd ends the start tag (mLength) and end ends the whole element. For an
                // element at 10 with mLength 5 and total length 30, a NESTED variable is visible
                // at offsets 15 to 39, an AT_END one from 40, and any other from 15.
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
            // Recursion runs for every accepted element, not only declaring ones, so declarations
            // nested at any depth before the offset are found.
            collect(elem, offset);
        }
    }

    /**
     * Adds the variables a script {@code <% … %>} or {@code <%! … %>} declares at its top level.
     */
    private void addScriptingVariables(DocumentElement script) {
        String text = script.getText();
        // Skips the opening "<%!" or "<%" so that only the code between the delimiters reaches the
        // analyzer.
        int start = text.startsWith("<%!") ? 3 : 2;
        // The length check keeps the substring start at or below its end. "<%!%>" has length 5,
        // passes, and gives an empty code string, while "<%>" is rejected.
        if (!text.startsWith("<%") || !text.endsWith("%>") || text.length() < start + 2) {
            return;
        }
        List defs = WideEnv.getEnv().getCodeVarAnalyzer().getVarDefinitions(text.substring(start, text.length() - 2));
        for (Iterator iter = defs.iterator(); iter.hasNext();) {
            CodeVarAnalyzer.VarDefinition def = (CodeVarAnalyzer.VarDefinition) iter.next();
            // The declared type name is resolved by the web app against the document's imports,
            // and every scripting variable gets AT_BEGIN scope.
            mVariables.add(new ScriptingVariable(def.getName(), mDocument.getWebApp().getDataType(
                def.getTypeName(), mDocument.getImportedTypeNames()), Variable.AT_BEGIN));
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
        // Calling this when hasNext is false makes the list's get throw IndexOutOfBoundsException.
        return (Variable) mVariables.get(mIndex++);
    }
}
