/*
 * Marks a variable as coming from page Java code by its class alone; it adds no state or
 * behaviour, so callers tell it apart with instanceof.
 */
package com.m7.wide.webapp;

/**
 * A variable declared by Java code in a page (a scriptlet or a declaration). Tags and EL
 * expressions cannot bind to it.
 */
public class ScriptingVariable extends Variable {

    /**
     * @param name the name of the variable
     * @param type its type
     * @param scope one of the scope constants of {@link Variable}
     */
    public ScriptingVariable(String name, DataType type, int scope) {
        super(name, type, scope);
    }
}
