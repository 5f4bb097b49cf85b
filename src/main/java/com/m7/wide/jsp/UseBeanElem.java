/*
 * Models a useBean tag as a declaration of at most one variable. The variable is built on first
 * request from the id, type (falling back to class) and scope attributes, and is kept in mVar
 * until invalidateCache clears it. validate forces that build, so mError can be set and reported
 * as a wannabe error before the superclass runs its own checks. mError is set when neither type
 * nor class is given.
 */
package com.m7.wide.jsp;

import com.m7.wide.jsp.resources.ResourceKeys;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.ElementMessage;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.elemkit.VarDeclarationElem;
import com.m7.wide.webapp.DataType;
import com.m7.wide.webapp.Variable;

import java.util.List;

/**
 * UseBeanElem represents a &lt;jsp:useBean&gt; element
 * in a JSP.
 */
public class UseBeanElem extends TagElem implements VarDeclarationElem {

    /**
     * The use bean attribute names
     */
    private static final String ID_ATTR    = "id";
    private static final String CLASS_ATTR = "class";
    private static final String TYPE_ATTR  = "type";
    private static final String SCOPE_ATTR = "scope";

    /**
     * The variable this useBean tag declares
     */
    private Variable mVar;

    /**
     * Non-null if there's a problem creating the variable for this tag
     */
    private String mError;




    public UseBeanElem(Document doc) {
        super(doc);
    }

    /**
     * Return the lazily created var this use tag decl defines
     */
    private Variable getVar() {
        if (mVar != null)
            return mVar;

        // An absent or empty id yields no variable, so getCountVariables returns 0; nothing is
        // cached, so the lookup repeats on every call.
        String varName = ElementUtil.getFixedAttrValue(this, ID_ATTR);
        if (varName == null || varName.length() == 0)
            return null;

        DataType varType;
        String typeName = ElementUtil.getFixedAttrValue(this, TYPE_ATTR);
        // When both type and class are present, type wins and class is never read.
        if (typeName == null)
            typeName = ElementUtil.getFixedAttrValue(this, CLASS_ATTR);

        if (typeName != null) {
            Document doc = getDocument();
            varType = doc.getWebApp().getDataType(typeName, doc.getImportedTypeNames());
        }
        else {
            // The variable is still created with an unspecified type, so it stays declared while
            // the stored message flags the tag.
            varType = DataType.getUnspecifiedType();
            mError = JSPResourceUtil.getInstance().getMessage
                (ResourceKeys.baseName(), "invalidUseBeanTag");
        }
        mVar = new Variable(
            varName,
            varType,
            Variable.scopeFromStr(
                ElementUtil.getFixedAttrValue(this, SCOPE_ATTR)
                )
            );
        return mVar;
    }

    // VarDeclarationElem implementation:

    public int getCountVariables() {
        return getVar() != null ? 1 : 0;
    }

    public Variable getVariable(int index) {
        if (index == 0)
            return getVar();
        return null;
    }

    public void validate(List errors) {
        // Called for its side effect: building the variable is what sets mError when neither type
        // nor class is given.
        getVariable(0);
        if (mError != null)
            errors.add
                (new ElementMessage(this, mError, ElementMessage.WANNABE_ERROR));
        super.validate(errors);
    }

    protected void invalidateCache(boolean invalidateAttrValuesCache) {
        // Clearing both fields makes the next getVar rebuild from the current attributes rather
        // than return a stale variable or error.
        mVar = null;
        mError = null;
        super.invalidateCache(invalidateAttrValuesCache);
    }

}
