/*
 * Computes the compile-time constant value of a Java AST expression. getExpressionConstant first
 * asks the AST bindings for a value. Failing that, it walks string literals, parentheses and
 * string concatenations recursively, and hands names to getFieldConstant, which looks the field up
 * in the Java model and reads its constant. A null at any step makes the whole expression
 * non-constant.
 */
package com.m7.wide.eclipse.util;

import com.m7.wide.LogMgr;

import java.util.Iterator;
import java.util.List;

import org.eclipse.jdt.core.IField;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.ParenthesizedExpression;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.StringLiteral;

/**
 * Helpers on Java expressions.
 */
public class EclipseExpressionUtil {

    /**
     * @return the compile-time constant value of an expression: a literal, a string
     * concatenation, a parenthesised constant, or a static final constant of the context type or
     * of a type found in the project; null when it is not constant or is null
     */
    public static Object getExpressionConstant(Expression expr, IType contextType, IJavaProject project) {
        if (expr == null) {
            return null;
        }
        // Bindings give the value directly when the AST carries them; otherwise this is null and
        // the structural checks below apply.
        Object value = expr.resolveConstantExpressionValue();
        if (value != null) {
            return value;
        }
        if (expr instanceof StringLiteral) {
            return ((StringLiteral) expr).getLiteralValue();
        }
        if (expr instanceof ParenthesizedExpression) {
            return getExpressionConstant(((ParenthesizedExpression) expr).getExpression(), contextType, project);
        }
        if (expr instanceof InfixExpression && ((InfixExpression) expr).getOperator() == InfixExpression.Operator.PLUS) {
            InfixExpression infix = (InfixExpression) expr;
            Object left = getExpressionConstant(infix.getLeftOperand(), contextType, project);
            Object right = getExpressionConstant(infix.getRightOperand(), contextType, project);
            // One of the first two operands must be a String so the result is text, e.g. "a" + 1 +
            // 2 gives "a12", while 1 + 2 gives null here.
            if (left == null || right == null || !(left instanceof String || right instanceof String)) {
                return null;
            }
            StringBuilder buf = new StringBuilder().append(left).append(right);
            // Longer chains such as "a" + b + c keep the third and later operands in
            // extendedOperands; any non-constant one makes the whole result null.
            for (Iterator iter = ((List) infix.extendedOperands()).iterator(); iter.hasNext();) {
                Object more = getExpressionConstant((Expression) iter.next(), contextType, project);
                if (more == null) {
                    return null;
                }
                buf.append(more);
            }
            return buf.toString();
        }
        if (expr instanceof Name) {
            return getFieldConstant((Name) expr, contextType, project);
        }
        return null;
    }

    /**
     * Resolves a simple name as a field of the context type, and a qualified name A.B as field B
     * of type A, and returns that field's constant.
     */
    private static Object getFieldConstant(Name name, IType contextType, IJavaProject project) {
        try {
            IType type = contextType;
            String field = name.getFullyQualifiedName();
            if (name instanceof QualifiedName) {
                String qualifier = ((QualifiedName) name).getQualifier().getFullyQualifiedName();
                field = ((QualifiedName) name).getName().getIdentifier();
                // The qualifier is first tried as a fully qualified type name; if the project does
                // not find it, it is resolved against the context type, and the first [package,
                // type] pair returned is looked up.
                type = project == null ? null : project.findType(qualifier);
                if (type == null && contextType != null) {
                    String[][] resolved = contextType.resolveType(qualifier);
                    type = resolved == null ? null : project.findType(resolved[0][0], resolved[0][1]);
                }
            }
            IField f = type == null ? null : type.getField(field);
            // A field that is missing or has no constant gives null.
            Object constant = f == null || !f.exists() ? null : f.getConstant();
            // The Java model gives string constants with their source quotes, so "\"abc\"" becomes
            // abc.
            if (constant instanceof String && ((String) constant).startsWith("\"")) {
                String quoted = (String) constant;
                return quoted.substring(1, quoted.length() - 1);
            }
            return constant;
        }
        catch (JavaModelException ex) {
            // Model lookup failures are logged and treated as non-constant.
            LogMgr.getUnhandledExceptionLogger().error("EclipseExpressionUtil.getExpressionConstant", ex);
            return null;
        }
    }
}
