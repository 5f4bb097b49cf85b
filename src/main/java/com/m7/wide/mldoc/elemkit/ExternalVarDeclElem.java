/*
 * Comment element that declares exactly one variable, built from attribute values by the static
 * factory so that a declaration without a name makes no element. The type defaults to
 * java.lang.Object and is resolved through the web app with the document's imports. The scope
 * string is converted by Variable.scopeFromStr.
 */
package com.m7.wide.mldoc.elemkit;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.webapp.Variable;

import java.util.Map;

/**
 * A comment that declares a variable the page gets from outside, with the attributes name,
 * type and scope.
 */
public class ExternalVarDeclElem extends DocumentElement implements VarDeclarationElem {

    private Variable mVariable;

    /**
     * Private so that elements are made only by newExternalVarDeclElem, which guarantees a named
     * variable.
     */
    private ExternalVarDeclElem(Document d, Variable variable) {
        super(d, COMMENT);
        mVariable = variable;
    }

    /**
     * @param attrs the declaration's attributes: name, type (java.lang.Object when missing) and
     * scope (page when missing)
     * @return the element, or null when the declaration names no variable
     */
    public static ExternalVarDeclElem newExternalVarDeclElem(Document d, Map<String, String> attrs) {
        String name = attrs.get("name");
        if (name == null) {
            return null;
        }
        String type = attrs.get("type");
        return new ExternalVarDeclElem(d, new Variable(name,
            d.getWebApp().getDataType(type == null ? Object.class.getName() : type, d.getImportedTypeNames()),
            Variable.scopeFromStr(attrs.get("scope"))));
    }

    public int getCountVariables() {
        return 1;
    }

    /**
     * The index is ignored because there is always exactly one variable.
     */
    public Variable getVariable(int i) {
        return mVariable;
    }
}
