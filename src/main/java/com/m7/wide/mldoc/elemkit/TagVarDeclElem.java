/*
 * Turns the variable metadata of a tag's definition into Variable objects for this tag, building
 * them on first request and keeping them until the element's cache is invalidated.
 * getCountVariables and getVariable read the same list, so an index is good only for the list
 * built since the last invalidation.
 */
package com.m7.wide.mldoc.elemkit;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.webapp.Variable;
import com.m7.wide.webapp.VariableMetaData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A tag whose definition declares variables (a TLD's variable elements, a tag file's variable
 * directives): each named as given or by the fixed value of its attribute, of its class, with
 * its scope.
 */
public class TagVarDeclElem extends TagElem implements VarDeclarationElem {

    /**
     * Null until first needed, and null again after invalidateCache.
     */
    private List mVars;

    /**
     * @param doc the document the tag belongs to
     */
    public TagVarDeclElem(Document doc) {
        super(doc);
    }

    /**
     * Names a variable from the metadata when it is given, else from the fixed value of the
     * attribute the metadata names; the type is resolved through the web app against the
     * document's imported type names.
     */
    private List getVars() {
        if (mVars != null) {
            return mVars;
        }
        mVars = new ArrayList();
        Document doc = getDocument();
        for (Iterator iter = getTagDefinition().getVariablesMetaData().iterator(); iter.hasNext();) {
            VariableMetaData vmd = (VariableMetaData) iter.next();
            String name = vmd.getNameGiven() != null ? vmd.getNameGiven()
                : ElementUtil.getFixedAttrValue(this, vmd.getNameFromAttribute());
            // A variable whose name comes out null or empty is left out, so indexes count only the
            // kept ones.
            if (name != null && name.length() > 0) {
                Variable var = new Variable(name, doc.getWebApp().getDataType(vmd.getVariableTypeName(),
                    doc.getImportedTypeNames()), vmd.getScope());
                var.setScriptable(vmd.isDeclare());
                mVars.add(var);
            }
        }
        return mVars;
    }

    public int getCountVariables() {
        return getVars().size();
    }

    public Variable getVariable(int i) {
        return (Variable) getVars().get(i);
    }

    /**
     * Dropping the list here makes the next call rebuild it from the tag's current attribute
     * values.
     */
    protected void invalidateCache(boolean invalidateAttrValuesCache) {
        mVars = null;
        super.invalidateCache(invalidateAttrValuesCache);
    }
}
