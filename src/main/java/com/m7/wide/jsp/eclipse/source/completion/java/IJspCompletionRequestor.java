package com.m7.wide.jsp.eclipse.source.completion.java;

import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * One requestor is created per completion request. setJspType is called before code completion
 * runs, and getCompletions is called afterwards.
 */
public interface IJspCompletionRequestor {

	/**
	 * Sets the jsp type where the expression is located
	 * @param jspType Any valid jsp type as defined by JspCompilationUnit
	 */
	public void setJspType(int jspType);

	/**
	 * Returns an array with the best completion results, or null if none
	 * @return An array witht CompletionProposal
	 */
	public ICompletionProposal[] getCompletions();

}
