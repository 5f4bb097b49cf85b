/*
 * Element for an expression that may name a value reference, a variable followed by an optional
 * dotted field path. The parser sets the parts through the setters. Validation and artifact
 * collection both rebuild the reference from those parts at the expression's own offset and skip
 * all work when no variable name was set.
 */
package com.m7.wide.mldoc.elemkit;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.ValidationUtil;
import com.m7.wide.mldoc.internal.ElemCollector;
import com.m7.wide.project.artifact.collectors.IArtifactCollectionMgr;
import com.m7.wide.webapp.ValueReference;

import java.util.List;

/**
 * An expression, such as {@code <%= … %>} or {@code ${…}}, and the value reference it denotes
 * (a variable and a field path), when it is one.
 */
public class ExpressionElem extends DocumentElement {

    private boolean mServerScript;

    /**
     * Null means the expression is not a value reference, which turns validation and dependency
     * collection into no-ops.
     */
    private String mExprVarName;

    private String mExprFieldName;

    /**
     * @param d the document the expression belongs to
     */
    public ExpressionElem(Document d) {
        super(d, EXPRESSION);
    }

    /**
     * @return true for a server-side script expression ({@code <%= … %>})
     */
    public boolean isServerScript() {
        return mServerScript;
    }

    /**
     * Sets whether it is a server-side script expression.
     */
    public void setServerScript(boolean serverScript) {
        mServerScript = serverScript;
    }

    /**
     * Sets the variable of the value reference.
     */
    public void setExprVarName(String name) {
        mExprVarName = name;
    }

    /**
     * Sets the dotted field path of the value reference.
     */
    public void setExprFieldName(String dottedPath) {
        mExprFieldName = dottedPath;
    }

    /**
     * @return the id of the expression's scripting language, which keys the web app's implicit
     * variables; null here
     */
    public String getScriptId() {
        // Subclasses override this to name their language; the value is passed along when the
        // reference is resolved.
        return null;
    }

    /**
     * @return the value reference the expression denotes, or null when it denotes none or its
     * variable is not known
     */
    private ValueReference getValueRef() {
        if (mExprVarName == null) {
            return null;
        }
        // The variable and field parts are joined with a dot: "user" with "address.city" gives
        // "user.address.city". The expression's own offset is passed, so resolution happens at
        // that point of the document.
        return DocumentUtil.createValueRef(getDocument(), getModelOffset(),
            mExprFieldName == null ? mExprVarName : mExprVarName + "." + mExprFieldName, getScriptId());
    }

    /**
     * Checks the value reference.
     */
    public void validate(List errors) {
        validateValueRef(errors);
    }

    /**
     * Reports the fields of the value reference that its types do not have.
     *
     * @return false when a message was added
     */
    protected boolean validateValueRef(List errors) {
        ValueReference ref = getValueRef();
        if (ref == null) {
            return true;
        }
        // Success is judged by whether the error list grew, so existing entries in the list do not
        // affect the result.
        int count = errors.size();
        ValidationUtil.validateValueRef(this, ref, errors);
        return errors.size() == count;
    }

    /**
     * Records what the value reference depends on.
     */
    public void collectArtifacts(IArtifactCollectionMgr mgr) {
        collectValueRef(mgr);
    }

    /**
     * Records what the value reference depends on.
     */
    protected void collectValueRef(IArtifactCollectionMgr mgr) {
        ValueReference ref = getValueRef();
        if (ref != null) {
            // Dependencies are recorded against the file being collected, and only when a
            // reference could be built.
            ElemCollector.createValueRefDependencies(mgr.getArtifactFileBeignCollected(), mgr, ref, this);
        }
    }
}
