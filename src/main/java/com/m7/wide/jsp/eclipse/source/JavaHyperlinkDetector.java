/*
 * Detects Java hyperlinks in a JSP editor. For a document offset it builds or rebuilds a JSP
 * compilation unit, maps the offset into the generated Java, runs a JDT selection engine there,
 * and wraps the first resolved element in a hyperlink over the identifier under the offset.
 * Opening that hyperlink either selects the declaration inside the same JSP, by mapping its Java
 * name range back, or opens the element in a Java editor. The JSP compilation unit and the Java
 * compilation unit from the latest detection are kept in fields that the inner hyperlink class
 * reads when it is opened.
 */
package com.m7.wide.jsp.eclipse.source;

import com.m7.wide.LogMgr;
import com.m7.wide.eclipse.Util;
import com.m7.wide.eclipse.jsp.Eclipse3JspCompileHelper;
import com.m7.wide.eclipse.jsp.JspCompilationUnit;
import com.m7.wide.eclipse.jsp.JspCompileHelper;
import com.m7.wide.eclipse.jsp.JspCompiler;
import com.m7.wide.eclipse.source.EclipseTextEditor;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.elemkit.ServerScriptElem;
import com.m7.wide.mldoc.internal.MutableInteger;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.ILocalVariable;
import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.IOpenable;
import org.eclipse.jdt.core.ISourceRange;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.hyperlink.IHyperlink;

public class JavaHyperlinkDetector {

	protected EclipseTextEditor mEditor;
    protected IJavaElement mJavaElement;
    /**
     * Created on the first detection and rebuilt on each later one, so it always reflects the
     * latest detection.
     */
    private JspCompilationUnit mJspCompilationUnit;
    /**
     * Java compilation unit from the latest detection; isLocal compares elements against it to
     * tell whether they belong to this JSP.
     */
    protected ICompilationUnit mCu;
    private IJavaProject mJavaProject;

    /**
     * Shared by all detectors and created lazily in getHelper.
     */
    private static JspCompileHelper sHelper;

	// -----o constructors o-----
	public JavaHyperlinkDetector(EclipseTextEditor editor) {
		mEditor = editor;
		// The Java project is resolved once, here, from the web app's project folder.
		mJavaProject = Util.getJavaProjectFromProjectFolder(mEditor.getSourcePane().getDocument().getWebApp().getProject().getProjectFolder());
        mJavaElement = null;
        mJspCompilationUnit = null;		
        mCu = null;
	}

    public IHyperlink[] detectHyperlinks(ITextViewer viewer, int offset)
    {
    	return getJavaHyperlinks(viewer, offset);
    }

    /**
     * Resolves the java element at the given document offset and returns a
     * hyperlink to it, or null if there is none.
     * 
     * @param viewer The text viewer showing the document.
     * @param offset The offset in the document.
     * @return An array with a single java hyperlink, or null.
     */
    IHyperlink[] getJavaHyperlinks(ITextViewer viewer, int offset)
    {
        // An offset of -1 means there is no position to resolve.
        if(offset == -1) return null;

        try {
            //get the compilation unit corresponding to the document
            if(mJspCompilationUnit == null) {                
                mJspCompilationUnit = JspCompiler.newJspCompilationUnit(mEditor.getSourcePane().getDocument(), mJavaProject, null);
            }
            else {
                // Rebuilding keeps the generated Java in step with the current JSP text.
                mJspCompilationUnit.rebuild();            
            }
            // Without an openable there is no Java to select in.
            if(mJspCompilationUnit.getOpenable() == null) {
                return null;
            }
            //get the java offset
            int javaOffset = mJspCompilationUnit.getJavaOffset(offset, new MutableInteger(-1));
            // -1 means the offset is not inside any mapped Java code, for example in plain markup.
            if (javaOffset == -1) {                
                return null;
            }
            mCu = mJspCompilationUnit.getJavaCompilationUnit();  

            JspSelectionEngine jspEngine = getHelper().createSelectionEngine(mCu, mJavaProject);
            if (jspEngine == null) { return null; }
            // With the end one below the start, the selection is empty and the engine resolves the
            // identifier at the Java offset.
            jspEngine.getEngine().select(mJspCompilationUnit, javaOffset, javaOffset - 1);
            IJavaElement[] elements = jspEngine.getRequestor().getElements();
            // The working copy is released as soon as the results are collected; open() acquires
            // it again when it needs a member's range.
            mJspCompilationUnit.releaseJavaCompilationUnit();
            if (elements == null || elements.length == 0) { return null; }
            // When the selection is ambiguous, only the first element is linked.
            mJavaElement = elements[0];
            // The region is measured on the viewer's JSP document, not on the generated Java, so
            // the link covers what the user sees.
            IRegion r = selectJavaWord(viewer.getDocument(), offset);
            if (r == null || mJavaElement == null)
            {
                return null;
            }
            return new IHyperlink[] { new JavaHyperlink(r, mJavaElement) };
           
        } catch (Throwable any) {
            return null;
        }
    }

    private JspCompileHelper getHelper() {
        if (sHelper == null) {
            sHelper = new Eclipse3JspCompileHelper();
        }
        return sHelper;       
    }

    /**
     * Scans left, then right, from the anchor over Java identifier characters. Example: in "a
     * foo.b" with anchor 3, the left scan stops at 1 (the space) and the right scan stops at 5
     * (the dot), giving Region(2, 3), which is "foo". An anchor equal to the document length makes
     * getChar throw, so null is returned.
     */
    private IRegion selectJavaWord(IDocument document, int anchor) {
        try {

            int offset= anchor;
            char c;

            while (offset >= 0) {
                c= document.getChar(offset);
                if (!Character.isJavaIdentifierPart(c))
                    break;
                --offset;
            }

            // start is the position just before the word, or -1 when the word begins the document.
            int start= offset;

            offset= anchor;
            int length= document.getLength();

            while (offset < length) {
                c= document.getChar(offset);
                if (!Character.isJavaIdentifierPart(c))
                    break;
                ++offset;
            }

            int end= offset;

            // start equals end only when the character at the anchor is not an identifier part; a
            // zero-length region at the anchor is then returned.
            if (start == end)
                return new Region(start, 0);
            else
                return new Region(start + 1, end - start - 1);

        } catch (BadLocationException x) {
            LogMgr.getUnhandledExceptionLogger().error(x);            
        }

        return null;
    }

    /**
     * Non-static, so open() reads the detector's current compilation units rather than those
     * present when the link was made.
     */
    public class JavaHyperlink implements IHyperlink
	{
		IRegion mRegion;
		IJavaElement mElement;
		
		public JavaHyperlink(IRegion r, IJavaElement element)
		{
			mRegion = r;
			mElement = element;
		}
		
		public IRegion getHyperlinkRegion()
		{
			return mRegion;
		}

		public String getTypeLabel()
		{
			return null;
		}

		public String getHyperlinkText() {
			return null;
		}

		public void open()
		{
			try {
			    
			    //are we in the jsp file? then select the java element in the editor
			    //otherwise open the java element
				if (mElement != null) {
				    // Elements from this JSP's generated Java are selected in the JSP itself,
				    // because they have no Java file of their own to open.
				    if (isLocal(mElement)) {
				        selectLocalJavaElement(mElement);
				    }
				    else {
				        // Activates the editor and reveals the element.
				        JavaUI.openInEditor(mElement, true, true);
				    }
	        	}
			}
			catch (Exception e) {
	        	LogMgr.getUnhandledExceptionLogger().error(e);
			}
		}
		
		private boolean isLocal(IJavaElement javaElement) {
            // Elements without a workspace resource, such as library classes, are never local.
            if (javaElement.getResource() == null) return false; //library class?
		    if (javaElement.equals(mJspCompilationUnit.getOpenable())) return true;
		    IJavaElement elem = javaElement;
		    // Climbs to the nearest openable ancestor, which is compared with the generated
		    // compilation unit below.
		    while (elem != null && (!(elem instanceof IOpenable))) {
		        elem = elem.getParent();
		    }
		    if (elem != null && elem.equals(mCu)) return true;
		    else return false;
        }
		
		
        /**
         * Maps the element's name range back into the JSP and selects it there. If the mapped
         * offset falls in an element that is neither a server script nor a comment, the whole
         * element is selected instead.
         */
        private void selectLocalJavaElement(IJavaElement javaElement) {
            int offset = -1;
            int len = 0;
            ISourceRange range = null;
            try {
                // Local variables carry their name range directly; null means the element is not a
                // local variable.
                range = checkLocalVariable(javaElement);
                if (range == null) {
                    if (javaElement instanceof IMember) {
                        // The working copy released after the selection is made again to read
                        // the member's range.
                        mJspCompilationUnit.getJavaCompilationUnit();
                        try {
                            range = ((IMember) javaElement).getNameRange();
                        } finally {
                            mJspCompilationUnit.releaseJavaCompilationUnit();
                        }
                    } else {
                        LogMgr.getInfoLogger().info("Unhandled java element:" + javaElement.getClass().getName());
                    }
                }
            } catch (JavaModelException e) {
                LogMgr.getUnhandledExceptionLogger().error(e);
            }
            if (range == null) { return; }
            offset = range.getOffset();
            len = range.getLength();
            // Maps the Java name offset back to a JSP offset.
            int jspOffset = mJspCompilationUnit.getJspOffset(offset, false);
            // Only mapped offsets (not -1) lead to a selection; otherwise nothing is selected.
            if (jspOffset >= 0) {
                DocumentElement elem = DocumentUtil.offsetToElement(mEditor.getSourcePane().getDocument(), jspOffset);
                if(!(elem instanceof ServerScriptElem) && (elem.getType() != DocumentElement.COMMENT)){
                    jspOffset = elem.getModelOffset();
                    len = elem.getModelLength();
                }
                // The model range is converted to source-pane coordinates before the editor
                // selects it.
                Range r = DocumentUtil.docToSourceRange(mEditor.getSourcePane().getDocument(), new Range(jspOffset,
                        len), new Range());

                mEditor.selectAndReveal(r.mOffset, r.mLength, true);
            }           
        }        

        /**
         * Returns the name range for a local variable and null for any other element, so the
         * caller falls back to member handling.
         */
        protected ISourceRange checkLocalVariable(IJavaElement javaElement) {
            if (javaElement instanceof ILocalVariable) {                
                        ILocalVariable local = (ILocalVariable) javaElement;
                        return local.getNameRange();
            }
            return null;
        }

        
	}
}
