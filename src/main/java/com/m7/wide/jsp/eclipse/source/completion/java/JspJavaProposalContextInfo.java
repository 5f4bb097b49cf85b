/*
 * Mutable holder for the parameter hint shown after a method completion in a JSP page. The
 * completion code fills it through the setters, and the content assist framework reads it through
 * the interface getters.
 */
package com.m7.wide.jsp.eclipse.source.completion.java;

import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationExtension;
import org.eclipse.swt.graphics.Image;

/**
 * The parameter hint of a method completion in a JSP page.
 */
public class JspJavaProposalContextInfo implements IContextInformation, IContextInformationExtension {

    /**
     * Text shown in the hint popup itself.
     */
    private String mInformationDisplayString;

    /**
     * Text that names the context, shown where several hints apply.
     */
    private String mContextDisplayString;

    private Image mImage;

    /**
     * Document offset where the hint's context starts; -1 until the completion code sets it.
     */
    private int mPosition = -1;

    public void setInformationDisplayString(String s) {
        mInformationDisplayString = s;
    }

    public String getInformationDisplayString() {
        return mInformationDisplayString;
    }

    public void setContextDisplayString(String s) {
        mContextDisplayString = s;
    }

    public String getContextDisplayString() {
        return mContextDisplayString;
    }

    public void setImage(Image image) {
        mImage = image;
    }

    public Image getImage() {
        return mImage;
    }

    public void setContextInformationPosition(int position) {
        mPosition = position;
    }

    public int getContextInformationPosition() {
        return mPosition;
    }
}
