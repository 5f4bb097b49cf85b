package com.m7.wide.jsp.eclipse.source.completion.java;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.internal.core.JavaProject;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Helper abstract class used as the facade to the Eclipse APIs needed for
 * Java code completion in JSP files.
 */
public abstract class Helper {
	public abstract ImageDescriptor getTypeImageDescriptor(boolean isInterface,
			boolean isInner, int flags);

	public abstract IJspCompletionRequestor createJspCompletionRequestor(int documentOffset,
			int javaOffset, JavaProject javaProject, String mainTypeName);

	/**
	 * javaOffset is an offset in the generated Java unit, not in the JSP document.
	 */
	public abstract void codeComplete(ICompilationUnit cu, int javaOffset,
			IJspCompletionRequestor requestor);
}
