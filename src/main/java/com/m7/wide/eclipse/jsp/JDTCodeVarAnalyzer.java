/*
 * Analyzes Java source with the JDT DOM in two ways. getReturnStringLiterals finds a method's
 * declaration in its class's source and collects the distinct String constants its return
 * statements evaluate to, in the order first met. getVarDefinitions wraps a bare code fragment in
 * a synthetic class and method and parses it. It then reports each variable declared directly in
 * that method body, with its type text and its position within the original fragment.
 */
package com.m7.wide.eclipse.jsp;

import com.m7.wide.eclipse.EclipseJavaTypeRetriever;
import com.m7.wide.eclipse.util.EclipseExpressionUtil;
import com.m7.wide.eclipse.util.EclipseTypeUtil;
import com.m7.wide.webapp.CodeVarAnalyzer;
import com.m7.wide.webapp.WebApp;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

/**
 * Code variable definition analyzer.
 */
public class JDTCodeVarAnalyzer implements CodeVarAnalyzer
{
    /**
     * Constructor.
     */
    public JDTCodeVarAnalyzer()
    {
    }

    /**
     * Only the method name, not its parameter types, is passed to findMethodDeclaration.
     */
    public List getReturnStringLiterals(Method method, WebApp webApp)
    {
        final EclipseJavaTypeRetriever jtr = new EclipseJavaTypeRetriever(
            method.getDeclaringClass().getName(), webApp.getProject().getProjectFolder());


        MethodDeclaration md = EclipseTypeUtil.findMethodDeclaration(
            jtr.getCompilationUnitNode(), method.getName());
        if(md == null){
            return Collections.EMPTY_LIST;
        }

        // found rejects duplicates while result keeps insertion order; for example, returns of
        // "a", "b", "a" give [a, b].
        final Set found = new HashSet();
        final List result = new ArrayList();
        md.getBody().accept(
            new ASTVisitor()
            {
                public boolean visit(ReturnStatement rs)
                {
                    Expression re = rs.getExpression();
                    // Each return expression is reduced to a constant, where possible, in the
                    // context of the declaring type; only String constants are kept.
                    Object exprObj = EclipseExpressionUtil.getExpressionConstant(
                        re, jtr.getJavaType(), jtr.getJavaProject());

                    if(exprObj instanceof String && !found.contains(exprObj)){
                        result.add(exprObj);
                        found.add(exprObj);
                    }
                    // Returning true keeps descending, so returns in nested blocks and in classes
                    // nested inside the method are visited too.
                    return true;
                }
            }
        );

        return result;
    }

    public List getVarDefinitions(String source)
    {
        // The fragment becomes the body of __m7_internal_method in class __m7inner so it parses as
        // a full compilation unit; the appended ";}}" ends a last statement that lacks its
        // semicolon, then closes the method and the class.
        StringBuffer  buffer = new StringBuffer("class __m7inner { public void __m7_internal_method() {");
        // The prefix is 54 characters long; for example, in the fragment "int i = 0" the
        // declaration fragment "i = 0" sits at wrapped position 58, which maps back to 58 - 54 =
        // 4.
        int sourceOffset = buffer.length();
        buffer.append(source).append(";}}");

        // Parsed without bindings, so types are reported as the source text writes them.
        CompilationUnit compilationUnit = AST.parseCompilationUnit(buffer.toString().toCharArray());
        VarDeclVisitor visitor = new VarDeclVisitor(sourceOffset);
        compilationUnit.accept(visitor);
        return visitor.getVarDefs();
    }

    private static class VarDeclVisitor extends ASTVisitor
    {
        private List mVarDefs;
        private int mSourceOffset;

        public VarDeclVisitor(int offset)
        {
            mSourceOffset = offset;
            mVarDefs = new ArrayList();
        }

        public List getVarDefs()
        {
            return mVarDefs;
        }

        public boolean visit(VariableDeclarationStatement node)
        {
            if(isTopLevel(node)){
                commonVisit(node.getType(), node.fragments());
            }
            return true;
        }

        private boolean isTopLevel(ASTNode node){
            // A statement directly in the method body has the body Block as parent and the
            // MethodDeclaration as grandparent; declarations in nested blocks or inner class
            // methods fail this test.
            ASTNode parent = node.getParent().getParent();
            if(parent instanceof MethodDeclaration){
                if("__m7_internal_method".equals(((MethodDeclaration)parent).getName().getIdentifier())){
                    return true;
                }
            }
            return false;
        }

        private void commonVisit(Type type, List fragments)
        {
            String typeName = type.toString();
            int count = fragments.size();
            for (int i = 0; i < count; i++) {
                VariableDeclarationFragment fragment = (VariableDeclarationFragment) fragments.get(i);
                String identifier = fragment.getName().getIdentifier();
                // Each fragment reports its own span; for example, "int a = 1, b" gives entries
                // covering "a = 1" and "b", both of type int.
                int offset = fragment.getStartPosition() - mSourceOffset;
                int len = fragment.getLength();
                mVarDefs.add(new VarDefinition(identifier, typeName, offset, len));
            }
        }
    }
}
