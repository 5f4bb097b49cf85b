package com.m7.wide.jstudio.bind;

import com.m7.wide.webapp.Variable;

/**
 * Decides which variables of a document a {@link VariablesTreeModel} shows.
 */
public interface VariablesTreeFilter {

    /**
     * @param v a variable visible in the document, or an implicit object of one of its
     * scripting languages
     * @return true to show it
     */
    boolean acceptVariable(Variable v);
}
