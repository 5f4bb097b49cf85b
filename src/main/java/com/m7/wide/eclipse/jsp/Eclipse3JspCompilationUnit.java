/*
 * Turns a path into a JDT openable handle within the given search scope by delegating to the JDT
 * HandleFactory; the document, project and package name go straight to the superclass.
 */
package com.m7.wide.eclipse.jsp;

import com.m7.wide.mldoc.Document;

import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.search.IJavaSearchScope;
import org.eclipse.jdt.internal.core.Openable;
import org.eclipse.jdt.internal.core.util.HandleFactory;

public class Eclipse3JspCompilationUnit extends JspCompilationUnit
{
    public Eclipse3JspCompilationUnit(Document doc, IJavaProject jProject, String packageName)
    {
        super(doc, jProject, packageName);
    }

    protected Openable createOpenable(String path, IJavaSearchScope scope)
    {
        return new HandleFactory().createOpenable(path, scope);
    }
}
