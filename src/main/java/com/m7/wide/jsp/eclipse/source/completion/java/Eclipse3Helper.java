/*
 * Implements the completion facade with JDT. It creates a JspCompletionRequestor for the JSP and
 * Java offsets, runs code completion on a compilation unit into that requestor, and supplies type
 * icons. Only requestors that also implement JDT's ICompletionRequestor can be passed to
 * codeComplete.
 */
package com.m7.wide.jsp.eclipse.source.completion.java;

import com.m7.wide.LogMgr;

import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.ICompletionRequestor;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.internal.core.JavaProject;
import org.eclipse.jdt.internal.ui.viewsupport.JavaElementImageProvider;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Helper implementation with Eclipse 3.
 */
public class Eclipse3Helper extends Helper {
	/**
	 * The JDT provider takes the interface kind as a flag, and false for its light icons.
	 */
	public ImageDescriptor getTypeImageDescriptor(boolean isInterface,
			boolean isInner, int flags) {
		// Example: isInterface true with flags Flags.AccPublic passes AccPublic | AccInterface,
		// and the inner flag goes through unchanged.
		return JavaElementImageProvider.getTypeImageDescriptor(isInner, false,
				isInterface ? flags | Flags.AccInterface : flags, false);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.m7.wide.jsp.eclipse.source.completion.java.Helper#createJspCompletionRequestor(int,
	 *      int, org.eclipse.jdt.internal.core.JavaProject, java.lang.String)
	 */
	public IJspCompletionRequestor createJspCompletionRequestor(int documentOffset,
			int javaOffset, JavaProject javaProject, String mainTypeName) {
		return new JspCompletionRequestor(documentOffset, javaOffset,
				javaProject, mainTypeName);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.m7.wide.jsp.eclipse.source.completion.java.Helper#codeComplete(org.eclipse.jdt.core.ICompilationUnit,
	 *      int, com.m7.wide.jsp.eclipse.source.completion.java.IJspCompletionRequestor)
	 */
	public void codeComplete(ICompilationUnit cu, int javaOffset,
			IJspCompletionRequestor requestor) {
		try {
			// A requestor that is not an ICompletionRequestor fails this cast with a
			// ClassCastException, which is not caught here.
			cu.codeComplete(javaOffset, (ICompletionRequestor) requestor);
		} catch (JavaModelException e) {
			// On a Java model failure the error is logged and the requestor keeps whatever it had
			// collected.
			LogMgr.getUnhandledExceptionLogger().error(e);
		}
	}
}
