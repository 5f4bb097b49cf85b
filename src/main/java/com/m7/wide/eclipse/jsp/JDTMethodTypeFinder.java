/*
 * Finds calls in a Java type's source that pair a name with a value through a searched
 * two-argument method, and reports the value's type for each name. getMethodCalls parses the type
 * named in the descriptor with bindings and hands each declaration with the descriptor's method
 * name to visitMethod. visitMethod keeps an invocation only when its name matches a searched
 * method, it has two arguments, and its receiver's static type equals that method's type. The
 * first argument supplies the name, either as a string literal or as a constant resolved by
 * getConstValue; the second supplies the value's type.
 */
package com.m7.wide.eclipse.jsp;

import com.m7.wide.eclipse.Util;
import com.m7.wide.webapp.CodeAnalyzer;
import com.m7.wide.webapp.MethodTypeFinder;
import com.m7.wide.webapp.WebApp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IField;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

/**
 * Method defined in Java code returned types finder.
 */
public class JDTMethodTypeFinder implements MethodTypeFinder
{
    private final WebApp mWebApp;
    private final CodeAnalyzer.MethodDesc mMethodDesc;

    public JDTMethodTypeFinder(CodeAnalyzer.MethodDesc method, WebApp webApp)
    {
        mMethodDesc = method;
        mWebApp = webApp;
    }

    /**
     * Parses the type of mMethodDesc with bindings and scans every method with that name,
     * including every overload. Returns an empty list when the web app has no Java project, or
     * the type is not found or has no source.
     */
    @Override
	public Collection getMethodCalls(final CodeAnalyzer.MethodDesc[] searchedMethod) {
    	final ArrayList result = new ArrayList();
    	try {
				final IJavaProject javaProject = Util.getJavaProjectFromWebApp(mWebApp);
				if (javaProject == null) return result;
				final IType type = javaProject.findType(mMethodDesc.mType);
				// a type not found, or a binary type, has no source to scan
				final ICompilationUnit unit = type == null ? null : type.getCompilationUnit();
				if (unit == null) return result;
				// Parsing with bindings is what lets visitMethod resolve receiver and argument
				// types.
				final CompilationUnit javaUnit = AST.parseCompilationUnit(unit, true);
				javaUnit.accept(new ASTVisitor() {
					public boolean visit(MethodDeclaration node) {
						if (node.getName().getIdentifier().equals(mMethodDesc.mMethodName))
							visitMethod(javaProject, node, false, result, searchedMethod);
						// Returning true also descends into nested and anonymous types, so their
						// methods with the same name are scanned as well.
						return true;
					}
				});
			} catch (JavaModelException e) {
				e.printStackTrace();
			}
			return result;
		}

    @Override
    public Collection getInvokedMethods(){
    	// Always returns null.
    	return null;
		}

    /**
     * Visits every method invocation inside the declaration, nested ones included, and appends one
     * MethodParam to result per match.
     */
    protected void visitMethod(final IJavaProject javaProject,
    		MethodDeclaration declaration, final boolean deep, final ArrayList result,
    		final CodeAnalyzer.MethodDesc[] searchedMethod)
    {
		declaration.accept(new ASTVisitor() {
			public boolean visit(MethodInvocation node) {
				// Gives the index of the first searched method matching by name and argument
				// count, or -1. The receiver check then tests only that entry, so a later entry
				// with the same name is never tried.
				int methidx = matchTypeDefinitionMethod(node, searchedMethod);
				if (methidx < 0 || !isTypeDefinitionContext(node, searchedMethod[methidx]))
					return true;
				// Argument 0 is the name and argument 1 the value; the two-argument check in
				// matchTypeDefinitionMethod guarantees that both exist.
				List args = node.arguments();
				Expression valueExpression =(Expression)args.get(1);
				Expression nameExpression =(Expression)args.get(0);
				ITypeBinding valueType = valueExpression.resolveTypeBinding();
				// a value of an unresolved type, as in code that does not compile, is skipped
				if (valueType == null)
					return true;
				// For example, a call passing "user" and new User(), with User in package app,
				// records the name user with the type app.User.
				String qualifiedName = valueType.getQualifiedName();
				if(nameExpression instanceof StringLiteral)
				{
					result.add(new MethodParam(searchedMethod[methidx], ((StringLiteral)nameExpression).getLiteralValue(), Collections.singletonList(qualifiedName)));
				}else
				if(nameExpression instanceof QualifiedName)
				{
					// A qualified constant such as Keys.USER is resolved to its string, and the
					// call is skipped when that fails. Other name expressions, such as local
					// variables, are skipped.
					String value = getConstValue(javaProject, (QualifiedName) nameExpression);
					if(value != null)
						result.add(new MethodParam(searchedMethod[methidx], value, Collections.singletonList(qualifiedName)));
				}
			return true;
			}
    	});
    }

    private int matchTypeDefinitionMethod(MethodInvocation node, CodeAnalyzer.MethodDesc[] searchedMethod)
    {
    	// A match needs both the same name and exactly two arguments; the first such entry wins.
    	for (int i = 0; i< searchedMethod.length; i++)
    		if(searchedMethod[i].mMethodName.equals(node.getName().getIdentifier()) &&
    				node.arguments().size() == 2)
        	return i;
    	return -1;
    }

    private boolean isTypeDefinitionContext(MethodInvocation invocation, CodeAnalyzer.MethodDesc searchedMethod)
    {
    	Expression exp = invocation.getExpression();
    	// unqualified invocations have no receiver expression
    	if(exp == null)
    		return false;
    	ITypeBinding binding = exp.resolveTypeBinding();
    	if(binding != null){
    		String qualifiedName = binding.getQualifiedName();
    		// An exact match on the receiver's static type is required; a subtype or supertype
    		// receiver does not match.
    		if(searchedMethod.mType.equals(qualifiedName))
    			return true;
    	}
    	return false;
   	}

    /**
     * Resolves a qualified name to the string constant it denotes, or null. The type of the name's
     * value must be final, as String is. For a qualifier type with source, the AST is scanned for
     * a same-named declaration fragment with a string literal initializer; for a binary type, the
     * field's compile-time constant is used.
     */
    public static String getConstValue(final IJavaProject javaProject, final QualifiedName qname)
		{
    	final String[] value = new String[1];
	    	// resolveTypeBinding gives the type of the field's value, so these are that type's
	    	// modifiers, not the field's.
	    	if (qname.resolveTypeBinding() != null && Modifier.isFinal(qname.resolveTypeBinding().getModifiers()))
				{
					try {
						// The qualifier is taken as naming a type, whose qualified name is then
						// looked up in the project.
						IType type = javaProject.findType(qname.getQualifier().resolveTypeBinding().getQualifiedName());
						if (type == null)
							return null;
						ICompilationUnit unit = type.getCompilationUnit();
						if (unit != null)
						{
							CompilationUnit javaUnit = AST.parseCompilationUnit(unit, true);
							// The whole unit is searched, so same-named fields in nested types or
							// local variables can match too. Returning false only stops descent
							// below that fragment, so the last matching literal visited ends up in
							// value[0].
							javaUnit.accept(new ASTVisitor() {
								@Override
								public boolean visit(VariableDeclarationFragment node) {
									if (node.getName().getIdentifier().equals(qname.getName().getIdentifier()))
									{
										if (node.getInitializer() instanceof StringLiteral)
										{
											value[0] = ((StringLiteral)node.getInitializer()).getLiteralValue();
											return false;
										}
									}
									return true;
								}
							});
						} else {
							IField field = type.getField(qname.getName().getIdentifier());
							if (field == null)
								return null;
							Object constant = field.getConstant();
							// Only String constants are returned; other constants and non-constant
							// fields give null.
							if (constant == null || !(constant instanceof String))
								return null;
							return constant.toString();
						}
					} catch (JavaModelException e) {
						e.printStackTrace();
					}
					// Null here when no matching literal was found or a JavaModelException was
					// printed.
					return value[0];
				}
    	// Reached when the value's type is unresolved or not final, so value[0] is still null.
    	return value[0];
    }
}
