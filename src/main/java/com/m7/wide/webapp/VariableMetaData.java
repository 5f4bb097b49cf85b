/*
 * Collects the attributes of a tag's variable declaration through setters, starting from declare
 * true and no scope. The name comes either fixed or from the value of an attribute. The two are
 * stored separately, and this class does not check that only one is set. getScope turns the
 * written scope into a Variable constant each time it is called.
 */
package com.m7.wide.webapp;

/**
 * The declaration of a variable that a tag exposes: a TLD {@code <variable>} or a tag file's
 * variable directive.
 */
public class VariableMetaData {

    private String mNameGiven;

    private String mNameFromAttribute;

    private String mVariableTypeName;

    private boolean mDeclare = true;

    /**
     * Kept as written; only getScope interprets it.
     */
    private String mScopeGiven;

    private String mDescription;

    /**
     * Makes an empty declaration: declared, scope NESTED.
     */
    public VariableMetaData() {
    }

    /**
     * @return the fixed name of the variable, or null when an attribute names it
     */
    public String getNameGiven() {
        return mNameGiven;
    }

    /**
     * @param name the fixed name of the variable
     */
    public void setNameGiven(String name) {
        mNameGiven = name;
    }

    /**
     * @return the name of the tag attribute whose value names the variable, or null
     */
    public String getNameFromAttribute() {
        return mNameFromAttribute;
    }

    /**
     * @param attrName the name of the tag attribute whose value names the variable
     */
    public void setNameFromAttribute(String attrName) {
        mNameFromAttribute = attrName;
    }

    /**
     * @return the fully qualified name of the variable's type
     */
    public String getVariableTypeName() {
        return mVariableTypeName;
    }

    /**
     * @param typeName the fully qualified name of the variable's type
     */
    public void setVariableTypeName(String typeName) {
        mVariableTypeName = typeName;
    }

    /**
     * @return true when a scripting variable is declared for it (the default)
     */
    public boolean isDeclare() {
        return mDeclare;
    }

    /**
     * @param declare whether a scripting variable is declared for it
     */
    public void setDeclare(boolean declare) {
        mDeclare = declare;
    }

    /**
     * @return the scope as written: "at-begin", "at-end", "nested" or null
     */
    public String getScopeGiven() {
        return mScopeGiven;
    }

    /**
     * @param scope the scope as written: "at-begin", "at-end" or "nested" (case ignored)
     */
    public void setScopeGiven(String scope) {
        mScopeGiven = scope;
    }

    /**
     * @return the scope as a {@link Variable} constant: AT_BEGIN, AT_END, or
     * NESTED when none or another value is given
     */
    public int getScope() {
        if (mScopeGiven != null) {
            // Trimmed and with underscores turned into hyphens, so " AT_BEGIN " and "at-begin"
            // both give AT_BEGIN.
            String scope = mScopeGiven.trim().replace('_', '-');
            if (scope.equalsIgnoreCase("at-begin")) {
                return Variable.AT_BEGIN;
            }
            if (scope.equalsIgnoreCase("at-end")) {
                return Variable.AT_END;
            }
        }
        // Covers null, "nested" and any other text, e.g. "atbegin" written without a separator.
        return Variable.NESTED;
    }

    /**
     * @return the description, or null
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * @param description the description
     */
    public void setDescription(String description) {
        mDescription = description;
    }
}
