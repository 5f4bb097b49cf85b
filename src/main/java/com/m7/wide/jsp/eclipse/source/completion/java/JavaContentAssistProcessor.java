package com.m7.wide.jsp.eclipse.source.completion.java;

import com.m7.wide.LogMgr;
import com.m7.wide.eclipse.Util;
import com.m7.wide.eclipse.doceditor.EclipseSourcePane;
import com.m7.wide.eclipse.jsp.JspCompilationUnit;
import com.m7.wide.eclipse.jsp.JspCompiler;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.internal.MutableInteger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.internal.core.JavaProject;
import org.eclipse.jdt.internal.ui.text.JavaCodeReader;
import org.eclipse.jdt.internal.ui.text.java.JavaParameterListValidator;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationExtension;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.graphics.Image;

/**
 * Provide completion proposals for Java expressions
 */
public class JavaContentAssistProcessor implements
    IContentAssistProcessor {
    private IContextInformationValidator mValidator;
    private Document mWideDoc;
    private EclipseSourcePane mSourcePane;
    private ISourceViewer mSourceViewer;
    private IJspCompletionRequestor mRequestor;
    private static Helper sHelper;
    private static char[] sActivationChars = {'.'};
    private JspJavaProposalComparator mComparator;


    /**
     * Creates a new content assist processor for the given JSP document.
     * 
     * @param mleDoc
     *            The document on which this processor performs code completion
     * @param srcViewer
     *            The source viewer showing the document.
     * @param srcPane
     *            The source pane showing the document.
     */
    public JavaContentAssistProcessor(Document mleDoc,
        ISourceViewer srcViewer, EclipseSourcePane srcPane) {
        mComparator = JspJavaProposalComparator.getInstance();
        mWideDoc = mleDoc;
        mSourcePane = srcPane;
        mSourceViewer = srcViewer;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.text.contentassist.IContentAssistProcessor#computeCompletionProposals(org.eclipse.jface.text.ITextViewer,
     *      int)
     */
    public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer,
        int documentOffset) {
        //To trigger java code completion, we need an ICompilationUnit
        //that contains all the "recoverable` java snippets in the JSP file        
        JspCompilationUnit unit = null;
        try {            
            JavaProject project = getJavaProject();        
            // The pane is synced first so that the compilation unit built next sees the latest
            // typed text.
            mSourcePane.syncDocument();        
            unit = getCompilationUnit();
            if(unit == null) return null;
            ICompilationUnit cu = unit.getJavaCompilationUnit();        
            MutableInteger jspType = new MutableInteger(-1);
            // jspType starts at -1 and receives the kind of JSP block that holds the offset.
            int javaOffset = unit.getJavaOffset(documentOffset, jspType);
            mRequestor = getHelper().createJspCompletionRequestor(documentOffset, javaOffset, project, new String(unit.getMainTypeName())); 
            mRequestor.setJspType(jspType.value);
            getHelper().codeComplete(cu, javaOffset, mRequestor);        
	        return order(mRequestor.getCompletions());
        }
        catch(Throwable e){
            e.printStackTrace();
            LogMgr.getUnhandledExceptionLogger().error(e);
            return null;
        }
        finally {
            if (unit != null) {
                // A new unit is built for every request and is always released here, even when
                // completion fails.
                unit.releaseJavaCompilationUnit();
            }
        }
        
    }

    /**
     * Sorts the array in place with the shared comparator; null passes through unchanged.
     */
    private ICompletionProposal[] order(ICompletionProposal[] proposals) {
        if (proposals != null) {
            Arrays.sort(proposals, mComparator);
        }
        return proposals;
    }

    JspCompilationUnit getCompilationUnit() {
        return JspCompiler.newJspCompilationUnit(mWideDoc, getJavaProject(), null);
    }

    private JavaProject getJavaProject() {
        return (JavaProject) Util.getJavaProjectFromWebApp(mWideDoc.getWebApp());
    }

    /**
     * Check if the tokens looks like a function signature such as
     * <code>myFun(...</code>
     * 
     * @param reader
     *            The backward java code reader.
     * @return <code>true</code> if the tokens are a possible candidate for a
     *         method call, <code>false</code> otherwise
     * 
     * @throws IOException
     *             Whenever an character array cannot be read by the backward
     *             java code reader
     */
    private boolean looksLikeMethod(JavaCodeReader reader) throws IOException {
        // Reads backwards past whitespace and reports whether an identifier character precedes the
        // '('. For example, "foo (" gives true and "= (" gives false. Start of text gives false.
        int curr= reader.read();
        while (curr != -1 && Character.isWhitespace((char) curr))
            curr= reader.read();
        if (curr == -1)
            return false;
        return Character.isJavaIdentifierPart((char) curr);
    }

    /**
     * Guess a suitable offset for showing the context assist information that
     * corresponds to the given document offset: the position right after the
     * opening bracket of the enclosing method call within the current JSP
     * block, or the offset itself if none is found.
     * 
     * @param viewer The text viewer on which the completio is invoked on.
     * @param offset The offset inside a java function.
     * @return An offset from which to calculate context.
     */
    private int guessContextInformationPosition(ITextViewer viewer, int offset) {
        // Scans backwards, counting closing parentheses up and opening ones down. Once the count
        // drops below zero, every further '(' that follows an identifier ends the scan.
        int contextPosition = offset;

        IDocument document= viewer.getDocument();

        try {
            JavaCodeReader reader= new JavaCodeReader();
            reader.configureBackwardReader(document, offset, true, true);

            int nestingLevel= 0;

            // get the begin of the java block where the method has been invoked: not that this can be the begin of the method declaration.
            // this does not  matter - it is better than nothing: we only need an offset within the argument list of the current method

            boolean lastIsPercent = false;

            int curr = reader.read(); 
            // Reading backwards, "<%" is seen as '%' followed by '<', so the scan stops at the
            // start of the enclosing JSP block.
            while ((curr != -1) && (!lastIsPercent || curr != '<')) { //although we are looking for a '(', we must make sure that every 
                                                        //method we look for is inside the jsp tags.
                lastIsPercent = ((char) curr == '%'); 
                if (')' == (char) curr)
                {
                    ++nestingLevel;
                }

                else if ('(' == (char) curr)
                {
                    --nestingLevel;
                    if (nestingLevel < 0)
                    {
                        // After reading backwards, the reader's offset is that of the '(' itself,
                        // so start + 1 is the position just inside the argument list.
                        int start= reader.getOffset();

                        if (looksLikeMethod(reader))
                            return start+1;
                    }
                }
                curr= reader.read();
            }

            // When no method call is found, the original offset is used.
            return contextPosition;

        } catch (IOException e) {
            return contextPosition;
        }
    }

    /*
     * @see org.eclipse.jface.text.contentassist.IContentAssistProcessor#computeContextInformation(org.eclipse.jface.text.ITextViewer,
     *      int)
     */
    public IContextInformation[] computeContextInformation(
        ITextViewer viewer, int documentOffset) {
        int contextInformationPosition = guessContextInformationPosition(
            viewer, documentOffset);
        List result = addContextInformations(viewer,
            contextInformationPosition);
        return (IContextInformation[]) result
            .toArray(new IContextInformation[result.size()]);
    }

    /**
     * Adds context informations for all the given completion proposals to the
     * result.
     * 
     * @param viewer The viewer on which the content assist has been activated.
     * @param offset The offset for which the context is computed.
     * @return List
     *         of IContextInformation
     */
    private List addContextInformations(ITextViewer viewer, int offset) {
        // Completion is recomputed at the guessed position. Each proposal that carries context
        // information is wrapped with that position.
        ICompletionProposal[] proposals = computeCompletionProposals(
            viewer, offset);
        List result = new ArrayList();
        if (proposals == null) {
            return result;
        }
        for (int i= 0; i < proposals.length; i++) {
            IContextInformation contextInformation= proposals[i]
                .getContextInformation();
            if (contextInformation != null) {
                ContextInformationWrapper wrapper= new ContextInformationWrapper(
                    contextInformation);
                // The validator uses this position to track which argument list the caret is in.
                wrapper.setContextInformationPosition(offset);
                result.add(wrapper);
            }
        }
        return result;
    }


    /*
     * @see org.eclipse.jface.text.contentassist.IContentAssistProcessor#getCompletionProposalAutoActivationCharacters()
     */
    public char[] getCompletionProposalAutoActivationCharacters() {
        // Typing '.' triggers completion automatically.
        return sActivationChars;
    }

    /*
     * @see org.eclipse.jface.text.contentassist.IContentAssistProcessor#getContextInformationAutoActivationCharacters()
     */
    public char[] getContextInformationAutoActivationCharacters() {
        // Context information is never auto-activated.
        return null;
    }

    /*
     * @see org.eclipse.jface.text.contentassist.IContentAssistProcessor#getErrorMessage()
     */
    public String getErrorMessage() {
        return null;
    }

    /*
     * @see org.eclipse.jface.text.contentassist.IContentAssistProcessor#getContextInformationValidator()
     */
    public IContextInformationValidator getContextInformationValidator() {
        if (mValidator == null) {
            mValidator= new JavaParameterListValidator();
        }
        return mValidator;
    }

    /**
     * This class is used to wrap context information objects to that they are
     * able to store the position of the context.
     */
    private static class ContextInformationWrapper implements
        IContextInformation, IContextInformationExtension {
        
        /** The wrapped context information. */
        private final IContextInformation fContextInformation;
        /** The position for which this context information is computed. */
        private int fPosition;

        /**
         * Creates a new context information wrapper.
         * @param contextInformation The context information.
         */
        public ContextInformationWrapper(
            IContextInformation contextInformation) {
            fContextInformation = contextInformation;
        }

        /*
         * @see org.eclipse.jface.text.contentassist.IContextInformation#getContextDisplayString()
         */
        public String getContextDisplayString() {
            return fContextInformation.getContextDisplayString();
        }

        /*
         * @see org.eclipse.jface.text.contentassist.IContextInformation#getImage()
         */
        public Image getImage() {
            return fContextInformation.getImage();
        }

        /*
         * @see org.eclipse.jface.text.contentassist.IContextInformation#getInformationDisplayString()
         */
        public String getInformationDisplayString() {
            return fContextInformation.getInformationDisplayString();
        }

        /*
         * @see org.eclipse.jface.text.contentassist.IContextInformationExtension#getContextInformationPosition()
         */
        public int getContextInformationPosition() {
            return fPosition;
        }

        /**
         * Sets the context information position.
         * @param position the context information position. 
         */
        public void setContextInformationPosition(int position) {
            fPosition = position;
        }
    }

    /**
     * This is a lazily created helper shared by all processors, with no synchronization.
     */
    public static Helper getHelper() {
        if (sHelper == null) {
            sHelper = new Eclipse3Helper();
        }
        return sHelper;
    }


}
