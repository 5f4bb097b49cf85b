/*
 * Declares the three operations a JDT adapter for JSP pages supplies: loading page source into a
 * compilation unit, building a selection engine for that unit in a Java project, and releasing the
 * unit through its openable.
 */
package com.m7.wide.eclipse.jsp;

import com.m7.wide.jsp.eclipse.source.JspSelectionEngine;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.internal.core.Openable;

/**
 * Class designed to access JSP source code (intended for jsp Eclipse JDT adapter)
 *
 */
public abstract class JspCompileHelper
{
    public abstract ICompilationUnit getCompilationUnit(
            IPackageFragment     packageFragment,
            String fileName, String content);

    public abstract JspSelectionEngine createSelectionEngine(ICompilationUnit cu,
            IJavaProject javaProject);

    public abstract void releaseCompilationUnit(Openable openable);

}
