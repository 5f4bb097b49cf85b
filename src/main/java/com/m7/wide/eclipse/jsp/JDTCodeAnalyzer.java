package com.m7.wide.eclipse.jsp;

import com.m7.wide.webapp.CodeAnalyzer;
import com.m7.wide.webapp.MethodTypeFinder;
import com.m7.wide.webapp.WebApp;

/**
 * Code AST analyzer.
 */
public class JDTCodeAnalyzer implements CodeAnalyzer
{
    /**
     * Constructor.
     */
    public JDTCodeAnalyzer()
    {
    }

    /**
     * Create code type finder to find java code returned types.
     * @param method method for which returned type to deduce.
     * @param webApp webApp.
     * @return type finder object.
     */
    public MethodTypeFinder createTypeFinder(MethodDesc method, WebApp webApp)
    {
        // Each call returns a new finder bound to the given method description and web app.
        return new JDTMethodTypeFinder(method, webApp);
    }
}
