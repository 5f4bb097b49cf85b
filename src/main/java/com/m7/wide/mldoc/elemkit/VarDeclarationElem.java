package com.m7.wide.mldoc.elemkit;

import com.m7.wide.webapp.Variable;

/**
 * An element that declares variables for what follows it.
 */
public interface VarDeclarationElem {

    /**
     * @return the number of variables declared
     */
    int getCountVariables();

    /**
     * @return the variable at index i
     */
    Variable getVariable(int i);
}
