/*
 * Looks up a Java type by qualified name in the Java project at a web project folder and, on
 * request, parses it into a DOM AST with bindings. The constructor does the lookup once;
 * getCompilationUnitNode parses anew on each call, from the type's compilation unit when it has
 * one, else from its class file.
 */
package com.m7.wide.eclipse;

import com.m7.wide.LogMgr;

import java.io.File;

import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;

/**
 * Finds a Java type in the Java project of a web project folder, and parses its source.
 */
public class EclipseJavaTypeRetriever {

    private IJavaProject mJavaProject;

    private IType mJavaType;

    /**
     * @param className the type's qualified name
     * @param projectFolder the web project's folder
     */
    public EclipseJavaTypeRetriever(String className, File projectFolder) {
        mJavaProject = Util.getJavaProjectFromProjectFolder(projectFolder);
        try {
            // No Java project gives a null type, and a lookup error is logged and leaves the type
            // null, so getJavaType and getCompilationUnitNode then return null instead of
            // throwing.
            mJavaType = mJavaProject == null ? null : mJavaProject.findType(className);
        }
        catch (JavaModelException ex) {
            LogMgr.getUnhandledExceptionLogger().error("EclipseJavaTypeRetriever", ex);
        }
    }

    /**
     * @return the AST of the type's source, with bindings, or null when there is no source
     */
    public CompilationUnit getCompilationUnitNode() {
        // The type needs a compilation unit or a class file to parse; with neither, null is
        // returned.
        if (mJavaType == null || mJavaType.getCompilationUnit() == null && mJavaType.getClassFile() == null) {
            return null;
        }
        ASTParser parser = ASTParser.newParser(AST.getJLSLatest());
        // Bindings can be resolved because the source is a Java element, which gives the parser
        // its project's class path.
        parser.setResolveBindings(true);
        if (mJavaType.getCompilationUnit() != null) {
            parser.setSource(mJavaType.getCompilationUnit());
        }
        else {
            parser.setSource(mJavaType.getClassFile());
        }
        // A null monitor means no progress reporting or cancellation; the result is not cached, so
        // every call parses again.
        return (CompilationUnit) parser.createAST(null);
    }

    /**
     * @return the type, or null when it is not found
     */
    public IType getJavaType() {
        return mJavaType;
    }

    /**
     * @return the Java project, or null
     */
    public IJavaProject getJavaProject() {
        return mJavaProject;
    }
}
