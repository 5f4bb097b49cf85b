/*
 * Sorts completion proposals by falling relevance, then by display text ignoring case; one
 * stateless shared instance serves every caller.
 */
package com.m7.wide.jsp.eclipse.source.completion.java;

import java.util.Comparator;

import org.eclipse.jdt.ui.text.java.IJavaCompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * Orders Java completions: the more relevant first, then by the text shown, ignoring case.
 */
public class JspJavaProposalComparator implements Comparator {

    private static final JspJavaProposalComparator sInstance = new JspJavaProposalComparator();

    /**
     * @return the shared comparator
     */
    public static JspJavaProposalComparator getInstance() {
        return sInstance;
    }

    public int compare(Object a, Object b) {
        // Subtracting a from b puts higher relevance first: relevance 5 for a and 3 for b gives
        // -2, so a sorts first. Proposals without a relevance count as 0.
        int relevance = relevance(b) - relevance(a);
        // Equal relevance falls back to the display strings, so "Foo" and "foo" compare equal;
        // both arguments must be ICompletionProposal.
        return relevance != 0 ? relevance
            : ((ICompletionProposal) a).getDisplayString().compareToIgnoreCase(((ICompletionProposal) b).getDisplayString());
    }

    private static int relevance(Object proposal) {
        return proposal instanceof IJavaCompletionProposal ? ((IJavaCompletionProposal) proposal).getRelevance() : 0;
    }
}
