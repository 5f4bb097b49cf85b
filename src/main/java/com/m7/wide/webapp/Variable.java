/*
 * Holds a name, a type and an integer scope code for a page variable, plus a scriptable flag that
 * starts true and is the only state that can change. The codes cover storage scopes, implicit
 * objects and the ranges where a tag variable is visible. scopeFromStr maps only the four storage
 * names; VariableMetaData maps the tag ones.
 */
package com.m7.wide.webapp;

/**
 * A named, typed variable of a web application page: a bean, a tag variable, an implicit object.
 */
public class Variable {

    /** scope of a variable stored in the page context */
    public static final int PAGE = 0;

    /** scope of a variable stored in the request */
    public static final int REQUEST = 1;

    /** scope of a variable stored in the session */
    public static final int SESSION = 2;

    /** scope of a variable stored in the application */
    public static final int APPLICATION = 3;

    /** scope of an implicit object of a scripting language (EL implicit objects) */
    public static final int IMPLICIT = 4;

    /** scope of a tag variable visible from the start tag to the end of the page */
    public static final int AT_BEGIN = 5;

    /** scope of a tag variable visible from the end tag to the end of the page */
    public static final int AT_END = 6;

    /** scope of a tag variable visible between the start and the end tag only */
    public static final int NESTED = 7;

    private String mName;

    private DataType mType;

    private int mScope;

    /**
     * Starts true; setScriptable is the only way to change it.
     */
    private boolean mScriptable = true;

    /**
     * @param name the name of the variable
     * @param type its type
     * @param scope one of the scope constants
     */
    public Variable(String name, DataType type, int scope) {
        mName = name;
        mType = type;
        mScope = scope;
    }

    /**
     * Returns the scope of a scope name as written in pages ("page", "request", "session",
     * "application", case ignored).
     *
     * @param scope the name; null or an unknown name gives the page scope
     * @return one of PAGE, REQUEST, SESSION, APPLICATION
     */
    public static int scopeFromStr(String scope) {
        // Null and unknown text both give PAGE, so a misspelling such as "sesion" yields page
        // scope with no error.
        if (scope == null) {
            return PAGE;
        }
        // Trimmed first, so " Session " matches; equalsIgnoreCase handles the case.
        scope = scope.trim();
        if (scope.equalsIgnoreCase("request")) {
            return REQUEST;
        }
        if (scope.equalsIgnoreCase("session")) {
            return SESSION;
        }
        if (scope.equalsIgnoreCase("application")) {
            return APPLICATION;
        }
        // An explicit "page" also reaches this line.
        return PAGE;
    }

    /**
     * @return the name of the variable
     */
    public String getName() {
        return mName;
    }

    /**
     * @return the type of the variable
     */
    public DataType getType() {
        return mType;
    }

    /**
     * @return one of the scope constants
     */
    public int getScope() {
        return mScope;
    }

    /**
     * @return true when a Java scripting variable is declared for it (the default)
     */
    public boolean isScriptable() {
        return mScriptable;
    }

    /**
     * @param scriptable whether a Java scripting variable is declared for it
     */
    public void setScriptable(boolean scriptable) {
        mScriptable = scriptable;
    }

    /**
     * @return the name and the type, for debugging
     */
    public String toString() {
        // A null type prints as "?", e.g. "user:?".
        return mName + ":" + (mType != null ? mType.getDisplayName(false) : "?");
    }
}
