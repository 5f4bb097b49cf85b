/*
 * The owner runs select on getEngine() first and only then reads the collected elements from
 * getRequestor(), which is reachable from this package and from subclasses.
 */
package com.m7.wide.jsp.eclipse.source;

import org.eclipse.jdt.internal.codeassist.SelectionEngine;
import org.eclipse.jdt.internal.core.SelectionRequestor;

/*
 * Holds a selection engine together with the requestor collecting its results.
 */
public class JspSelectionEngine{

    SelectionEngine mEngine;
    SelectionRequestor mRequestor;

    public JspSelectionEngine(SelectionEngine engine, SelectionRequestor requestor) {
        mEngine = engine;
        mRequestor = requestor;
    }
    
    public SelectionEngine getEngine() {
        return mEngine;
    }

    protected SelectionRequestor getRequestor() {
        return mRequestor;
    }
    
}
