/*
 * Java completion proposal for JSP pages that passes its arguments unchanged to the JDT proposal,
 * so the replacement offset and length must already be page offsets.
 */
package com.m7.wide.jsp.eclipse.source.completion.java;

import org.eclipse.jdt.internal.ui.text.java.JavaCompletionProposal;
import org.eclipse.swt.graphics.Image;

/**
 * A Java completion in a JSP page; its offsets are offsets of the page.
 */
public class JspJavaCompletionProposal extends JavaCompletionProposal {

    /**
     * @param replacement the text inserted
     * @param replOffset the page offset of the text replaced
     * @param replLength the length of the text replaced
     * @param image the icon
     * @param display the text shown in the list
     * @param relevance the rank: higher first
     */
    public JspJavaCompletionProposal(String replacement, int replOffset, int replLength, Image image,
                                     String display, int relevance) {
        // The superclass keeps the relevance, which JspJavaProposalComparator reads to order the
        // list.
        super(replacement, replOffset, replLength, image, display, relevance);
    }
}
