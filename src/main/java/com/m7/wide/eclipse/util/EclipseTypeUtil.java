/*
 * Finds a method declaration by name in a Java AST, using a visitor that stops going deeper once a
 * match is found.
 */
package com.m7.wide.eclipse.util;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.MethodDeclaration;

/**
 * Helpers on Java ASTs.
 */
public class EclipseTypeUtil {

    /**
     * @return the first declaration of a method of that name in the unit, nested types
     * included, or null; null for a null unit
     */
    public static MethodDeclaration findMethodDeclaration(CompilationUnit cu, final String methodName) {
        // A one-element array lets the anonymous visitor store its result, since a captured local
        // cannot be reassigned.
        final MethodDeclaration[] found = new MethodDeclaration[1];
        if (cu != null) {
            cu.accept(new ASTVisitor() {
                public boolean visit(MethodDeclaration node) {
                    if (found[0] == null && node.getName().getIdentifier().equals(methodName)) {
                        found[0] = node;
                    }
                    // After a match, later method bodies are skipped, and the null check keeps the
                    // first match in traversal order.
                    return found[0] == null;
                }
            });
        }
        return found[0];
    }
}
