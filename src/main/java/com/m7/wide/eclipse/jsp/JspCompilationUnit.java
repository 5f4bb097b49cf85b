/*
 * Generates Java source for a JSP page and records, in a JspOffsetMapper, which JSP range each
 * generated span came from, so the JDT compiler can check and complete the page's Java and its
 * offsets can be mapped back. The constructor derives the class name from the document's file name
 * and runs buildJava. buildJava resets the buffer, mapper and tag stack, then writes, in this
 * order: the package, the imports from page directives, a fixed header of implicit objects, the
 * scriptlets and expressions inside a try block, blocks for tag variables tracked on a stack, and
 * finally the declarations as class members. Offset queries are delegated to the mapper.
 * getOpenable and getJavaCompilationUnit hand the source to the Java model through a
 * subclass-supplied Openable and a shared JspCompileHelper, and releaseJavaCompilationUnit gives
 * back the last working copy.
 */
package com.m7.wide.eclipse.jsp;

import com.m7.util.StringUtil;
import com.m7.util.TypeUtil;
import com.m7.util.UrlUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.jsp.JspDocument;
import com.m7.wide.jsp.JspTagDefinition;
import com.m7.wide.jsp.PageDirectiveElem;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.ElementIterator;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.elemkit.ExternalLanguageElem;
import com.m7.wide.mldoc.elemkit.VarDeclarationElem;
import com.m7.wide.mldoc.internal.MutableInteger;
import com.m7.wide.mldoc.parser.Scanner;
import com.m7.wide.mldoc.parser.ScannerTagInfo;
import com.m7.wide.mldoc.parser.ScannerUtils;
import com.m7.wide.mldoc.parser.StringPos;
import com.m7.wide.webapp.DataType;
import com.m7.wide.webapp.Variable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.IProblemRequestor;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.compiler.CharOperation;
import org.eclipse.jdt.core.compiler.IProblem;
import org.eclipse.jdt.core.search.IJavaSearchScope;
import org.eclipse.jdt.internal.compiler.env.ICompilationUnit;
import org.eclipse.jdt.internal.core.JavaProject;
import org.eclipse.jdt.internal.core.Openable;
import org.eclipse.jdt.internal.core.search.JavaSearchScope;
import org.eclipse.jface.text.Position;

/**
 * Java source built from a JSP document (or any document with JSP-like content)
 * and served to the Eclipse Java compiler as a compilation unit in order to gain
 * Java validation and code completion info.
 * 
 * Offsets in the generated source are mapped back to the JSP document.
 */

abstract public class JspCompilationUnit implements ICompilationUnit {

	
	/**
	 * Source document; every JSP offset stored in mMapper is a model offset into it.
	 */
	private Document mWideDoc;
	/**
	 * Replaced on every buildJava; each entry pairs a JSP range with a generated Java range and
	 * one of the *_TYPE constants.
	 */
	private JspOffsetMapper mMapper;
	/**
	 * Generated Java text. Each mapping takes its Java offset from the current length, so addMap
	 * must be called before the matching append.
	 */
	private StringBuffer mBuffer;
	/**
	 * Class name, also used as the base of the .java file name.
	 */
	private String mTypeName;
	
	/**
	 * Built lazily once by getOpenable and kept across rebuild().
	 */
	private Openable mOpenable;
	// The working copy getJavaCompilationUnit makes, which releaseJavaCompilationUnit discards.
	private org.eclipse.jdt.core.ICompilationUnit mWorkingCopy;
	
	/**
	 * Package used when the constructor is given null.
	 */
	private static final String NITROX_PACKAGE = "com_m7_nitrox";
	
	private String mPackageName;
	private IJavaProject mJavaProject; 
	
	/**
	 * Example: "my-page.jsp" becomes "workshop_page_cu_my_page_jsp", since '-' and '.' are not
	 * Java identifier parts. The source is built at once, so the getters are usable right after
	 * construction.
	 */
	public JspCompilationUnit(Document doc, IJavaProject jProject, String inPackageName) {
		mWideDoc = doc;
		mTypeName = "";

		mPackageName = (inPackageName == null ? NITROX_PACKAGE : inPackageName);
		mJavaProject = jProject;
		
		String fileName;
		
		
		fileName = UrlUtil.getUrlFile(mWideDoc.getDocumentUrl()).getName();
		
		//mTypeName is made out of the file name, but it may have some illegal characters,
		// so replace them with '_'
		for (int i = 0; i < fileName.length(); i++) {
			char c = fileName.charAt(i);
			if (!Character.isJavaIdentifierPart(c)) {
				c = '_';
			}
			mTypeName += c;
		}
		
		//Prefix the generated page class name.
		mTypeName = "workshop_page_cu_" + mTypeName;
		
		buildJava(mPackageName);
	}

	
	/**
	 * Regenerates the source from the current document; mOpenable and mWorkingCopy are left as
	 * they are.
	 */
	public void rebuild() {
		
		buildJava(mPackageName);
		
	}
	
	/**
	 * Requires the project to be a JavaProject because of the cast. If createOpenable yields null,
	 * null is returned and creation is tried again on the next call.
	 */
	public Openable getOpenable() {
		if (mOpenable == null) {
			createOpenable((JavaProject)mJavaProject);
		}
		return mOpenable;
	}
		
		
	/**
	 * Also sets mExtendType from an "extends" attribute, which buildJava reads right after this
	 * call when writing the class header, so it must run before the header. For example,
	 * import="java.util.*, java.io.File" emits two import lines mapped as one IMPORT_TYPE span
	 * over that directive.
	 */
	private void buildImports() {
		//Go through the document model in order to add the imports as given by page
		// directives.
		ElementIterator iter = mWideDoc.getElementIterator(new Range(0, mWideDoc.getLength()), 257, null);
			
		while (iter.hasNext()) {
			DocumentElement elem = (DocumentElement)iter.nextElement();
			
		
			if (elem instanceof PageDirectiveElem) {
		
				// Re-scans the directive text to get attribute names and values as StringPos keys
				// and values.
				ScannerTagInfo tagInfo = Scanner.scanTag(elem.getText(), mWideDoc);
				Map map = tagInfo.getPosAttributes();
					
				if (map != null && map.size() > 0) { 
					Iterator iterStrPos;
					
					//Build up a list 
					List importsStr = new ArrayList();
						
					iterStrPos = map.entrySet().iterator();
				
					while (iterStrPos.hasNext()) {
						StringPos strPos;
						Map.Entry entry = (Map.Entry)iterStrPos.next();
						
						if (  ((StringPos)entry.getKey()).getString().equals("import")) {
							if (entry.getValue() != null) {
								String importValue = ((StringPos)entry.getValue()).getString();
								
								if (importValue != null && importValue.length() > 0) {
									// The value is split on commas, and each part is trimmed and
									// unquoted; empty parts are dropped.
									List list = StringUtil.strToList(importValue, ',');
									if (list != null) {
										Iterator oneAttrIter = list.iterator();
										String s;
										
										while (oneAttrIter.hasNext()) {
											s = (String)oneAttrIter.next();												
											s = s.trim();
											s = ScannerUtils.unQuote(s);
											
											if (s.length() > 0) {
												importsStr.add(s);
											}
										}											
									}										
								}
							}							
						} else if ( ((StringPos)entry.getKey()).getString().equals("extends")) {
							// If several directives set extends, the last one scanned wins.
							strPos = (StringPos)entry.getValue();
							if (strPos != null && strPos.getString() != null) {
								String s = ScannerUtils.unQuote(strPos.getString());
								mExtendType = s;
							}
						}
					}
						
					//Add import
					if (importsStr.size() > 0) {
						
						String javaStr = "";
						Range r;
						int startJsp;
						int lenJsp;
						
						//Page directives look like: <%@ page ... import="...."> 
						//so subtract 2 to account for the <% and increment start by 2.
						startJsp = elem.getModelOffset() + 2;
						lenJsp = elem.getModelLength() - 2;			

						
						Iterator iterStr = importsStr.iterator();
						
						while (iterStr.hasNext()) {
							String type = (String)iterStr.next();
							javaStr += "import "+ type + ";\n";
						}					
					
						// One mapping covers all imports of this directive; the Java span is
						// measured before the text is appended.
						r = new Range(startJsp, lenJsp);
						mMapper.addMap(new Position(r.mOffset, r.mLength), 
								new Position(mBuffer.length(), javaStr.length()), IMPORT_TYPE);
						mBuffer.append(javaStr);
					}
				}
			}
		}					
	}
	

	/**
	 * Newline used to end each generated line.
	 */
	private static final String CR = "\n";
	/**
	 * Blocks give tag variables a Java scope that matches the tag body.
	 */
	private static final String OPEN_BLOCK =  "{" + CR;
	private static final String CLOSE_BLOCK = "}" + CR;
	
	//An opened block on the stack, with the tag variables declared for it.
	private static class StackEntry {
		/**
		 * Variables declared after the block closes, emitted by genEndTag.
		 */
		List mListVarEndTag;				//List<Variable>
		/**
		 * AT_BEGIN variables declared before the block; varInStack checks them as duplicates.
		 */
		List mListVarStartTag;			//List<Variable>
		/**
		 * NESTED variables declared inside the block; also checked by varInStack.
		 */
		List mListVarNestedTag;			//List<Variable>
		
		/**
		 * When true, genEndTag first emits CLOSE_BLOCK; self-ended entries use false because their
		 * block was already closed.
		 */
		boolean mCloseNested;			//whether to close nested
		DocumentElement mElement;
		
		StackEntry(DocumentElement elem, 
					List listVarEndTag,
					List listVarStartTag,
					List listVarNestedTag,
					boolean closeNested) {
			
			
			mCloseNested  = closeNested;
			mListVarEndTag = listVarEndTag;
			mListVarStartTag = listVarStartTag;			//List<Variable>
			mListVarNestedTag = listVarNestedTag;		//List<Variable>
			
			//The element is null for self-ended tags; such entries only keep their variables
			//and are dropped when the stack is shrunk to a matching open tag.
			mElement = elem;
		}
	}
	
	/**
	 * Project property read by fixEscapes; the default is false.
	 */
	public static final String QUOTATION = "validation.compile.jspQuotation";
	
	/**
	 * Builds mBuffer from scratch in a fixed order: package, imports, header, try body, closing of
	 * still-open blocks, catch, declarations, and the closing brace. Expressions and scriptlets
	 * are written where they occur, but declarations are held back so they become class members.
	 */
	private void buildJava(String inPackageName) {
		
		boolean isTagFile;
		
		mMapper = new JspOffsetMapper();
		mBuffer = new StringBuffer();
		// The stack is rebuilt from scratch on every build, and the extends type is read again.
		mStack = new ArrayList();
		mExtendType = null;
		
		// Tag files get setJspContext/getJspContext and a jspContext variable in place of
		// pageContext and page.
		isTagFile = mWideDoc instanceof JspDocument && ((JspDocument)mWideDoc).isTagFile();
		
		// The constructor and rebuild always pass mPackageName, which is never null.
		if (inPackageName != null) {
			mBuffer.append("package " + inPackageName + ";" + CR);
		}
		
		buildImports();
		

		// From here up to endGen is fixed text; the mapper records this range so that
		// isInGeneratedHeaders can recognize it.
		int startGen = mBuffer.length();
		
		mBuffer.append("import javax.servlet.*;" + CR);
		mBuffer.append("import javax.servlet.http.*;" + CR);
		mBuffer.append("import javax.servlet.jsp.*;" + CR);
                
		// mExtendType was set by buildImports just above.
		if (mExtendType != null) {
			mBuffer.append("public abstract class " + mTypeName + "  extends " + mExtendType + " {" + CR);
		} else {
			mBuffer.append("public abstract class " + mTypeName+ "  extends javax.servlet.http.HttpServlet implements javax.servlet.jsp.HttpJspPage {" + CR);
		}
		
		// The implicit objects and scripting variables take their values from _jspValue(): JDT's
		// null analysis knows nothing of a method's result, while a null literal would put a null
		// pointer warning on each use of them.
		mBuffer.append("static <T> T _jspValue() {return null;}" + CR);

		if (isTagFile) {
			mBuffer.append("public void setJspContext(JspContext o) {}" + CR);
			mBuffer.append("public JspContext getJspContext() {return null;}" + CR);
		}
		
		mBuffer.append("public void _jspService(HttpServletRequest request, HttpServletResponse response)" + CR);
		mBuffer.append("\t\t\tthrows java.io.IOException, ServletException {" + CR);

			mBuffer.append("HttpSession session = _jspValue();" + CR);
			mBuffer.append("ServletContext application = _jspValue();" + CR);
			mBuffer.append("ServletConfig config = _jspValue();" + CR);			
			// The implicit exception variable is declared only for error pages.
			if (mWideDoc instanceof JspDocument && ((JspDocument)mWideDoc).isErrorPage()) {
				mBuffer.append("java.lang.Throwable exception = _jspValue();" + CR);
			}
			mBuffer.append("JspWriter out = _jspValue();" + CR);
			
			if (isTagFile) {
				mBuffer.append("JspContext jspContext = _jspValue();" + CR);
			} else {
				mBuffer.append("PageContext pageContext = _jspValue();" + CR);
				mBuffer.append("HttpJspPage page = this;" + CR);
			}
				
		int endGen = mBuffer.length();
		
		mMapper.setGeneratedHeaderPos(startGen, endGen);
			
		//Put the entire page body in try catch.
		mBuffer.append("try{" + CR);

		// Holds DclEntry items, which are written after _jspService in document order.
		ArrayList listDeclarations = new ArrayList();
		
		try {
	
			ElementIterator iter = mWideDoc.getElementIterator(new Range(0, mWideDoc.getLength()),
														451,
														null);
			
			
			while (iter.hasNext()) {
				
				DocumentElement elem = (DocumentElement)iter.nextElement();

				// Scripting inside foreign-language content is found by a regex over the content
				// text. Each JSP offset is the match position plus the end offset of elem.
				if (elem instanceof ExternalLanguageElem) {
					DocumentElement cm = ((ExternalLanguageElem)elem).getContentElement();
					if (cm == null) {
						continue;
					}
					String text = cm.getText();
					
					if (text.length() == 0) {
						continue;
					}
					
	
					//It has intermixed background text and content.
					//Add as java and mark positions so compiler generated offsets
					//are mapped back to Jsp
									
					
					int startJsp = elem.getModelOffset() + elem.getModelLength();
	
					//Find all patterns within this element
	        		
	        		String regex = "<%[^%]*%+([^>%][^%]*%+)*>";
	        		// Matches "<%" up to the first following "%>". For the text "a<%= x %>b" the
	        		// match spans 1 to 9, so jspOffset is 3, len is 4 and str is "= x ".
	        		Pattern pattern = Pattern.compile(regex);
	        		
	        		
	        		Matcher matcher = pattern.matcher(text);
	        		while (matcher.find()) {
	        			String group = matcher.group();        			
	        			int jspOffset = matcher.start() + 2;
	        			int len = matcher.end() - 2 - jspOffset;
	        			
	        			String str = text.substring(jspOffset, jspOffset + len);
	        			
						boolean isExpr = str.startsWith("=");
						
						// Continuing that example, str becomes " x " at jspOffset 4 with len 3.
						// Only the expression text is mapped, not the out.print( wrapper.
						if (isExpr) {
							str = str.substring(1);
							jspOffset++;
							len--;
		
							mBuffer.append("out.print(");
							
							Range r = new Range(jspOffset + startJsp, len);
							str = fixEscapes(str, false);
							
							mMapper.addMap(new Position(r.mOffset, r.mLength), 
											new Position(mBuffer.length(), str.length()), EXPRESSION_TYPE);
													
							mBuffer.append(str);
							mBuffer.append(");\n");	
						} else if (str.startsWith("--") || str.startsWith("@")) {
							//Ignore comments (--) or directives (@)
							continue;
						} else {
							// A scriptlet is copied verbatim, plus a newline so that the next
							// generated line starts fresh.
							Range r = new Range(jspOffset + startJsp, len);
							mMapper.addMap(new Position(r.mOffset, r.mLength), 
	                 				new Position(mBuffer.length(), str.length()), SCRIPTLET_TYPE);
							mBuffer.append(str + "\n");
						}
	        			
	    			}
	    		} else if (elem.getType() != DocumentElement.SCRIPT && elem.getType() != DocumentElement.EXPRESSION) {
	    			
	    			
	    			//Start tag
	    			if (!elem.isImplied() && elem.getType() == DocumentElement.START_TAG) {
		
	    				//Check attributes of start tags like:  <iterator ...>
	    				ScannerTagInfo info = Scanner.scanTag(elem.getText(), elem.getDocument());
	    				if (info != null  && info.getPosAttributes() != null && info.getPosAttributes().size() > 0) {
	    					Iterator iterAttr;
	    					Map posMap = info.getPosAttributes();
	    					StringPos attr;
	    					StringPos value;
	    					
	    					//
	    					//Process tag attributes.
	    					//
	    					iterAttr = posMap.keySet().iterator();
							while (iterAttr.hasNext()) {
								
								attr = (StringPos)iterAttr.next();
								
								// Both attribute names and attribute values may contain scripting.
								if (attr != null && attr.getString().indexOf("<%") >= 0) {
									//Scripting in the attribute name
									handleScriptAttr(elem, attr);
								}
								
								value = (StringPos)posMap.get(attr);
								
								if (value != null) {
									if (value.getString().indexOf("<%") >= 0) {																	
										handleScriptAttr(elem, value);		
									}	
								}	
															
							}
							}
						
						//
						//Process  variable declaration
						//			
						if (elem instanceof VarDeclarationElem && ((VarDeclarationElem)elem).getCountVariables() != 0) {							
		                	// Tags that declare variables open their block in handleTagVars. Any
		                	// other JSP tag with a body gets an entry with empty lists, so that
		                	// its end tag closes the block.
		                	handleTagVars(elem, elem.getModelOffset(), elem.getModelLength());
						} else if (elem.getTagDefinition() instanceof JspTagDefinition  && !((TagElem)elem).isSelfEnded()) {
							//Open a block for a JSP tag with a body; it is closed at the matching end tag.
							mStack.add(new StackEntry(elem, Collections.EMPTY_LIST, Collections.EMPTY_LIST, Collections.EMPTY_LIST, true));
							mBuffer.append(OPEN_BLOCK);
						}
	    			} else if (!elem.isImplied() && elem.getType() == DocumentElement.END_TAG && mStack.size() > 0) {
	    				//
	    				// End tag
	    				//
	    				StackEntry entry = getTopStackElementEntry();
	    				// An end tag is handled only if it matches the innermost entry that has an
	    				// element; otherwise it is ignored. Shrinking first removes self-ended
	    				// markers and the entry itself, so genEndTag's duplicate check sees only
	    				// the enclosing blocks.
	    				if (entry != null && ElementUtil.isSameTag(elem, entry.mElement)) {
		    				//
		    				//Close count variables (out of the scope), but after all other code.
		    				//
		    				
		    				int startJsp = elem.getModelOffset();
		    				int lenJsp = elem.getModelLength();		    				
							
							Range r = new Range(startJsp, lenJsp);
								
							shrinkStackUpTo(entry);
							String str = genEndTag(entry.mListVarEndTag, entry.mCloseNested);
							
							if (str.length() > 0) {
								// A lone "}" gets no mapping; only end-variable declarations are
								// mapped.
								if (entry.mListVarEndTag.size() > 0) {
									mMapper.addMap(new Position(startJsp, lenJsp), 
	                						 new Position(mBuffer.length(), str.length()), TAGVAR_TYPE);
								}
								mBuffer.append(str);
							}
	    				}
	    			}
	    		}
	    		else {
	    			
					// Example: for "<%= a %>" at offset o with length 8, removing "<%" gives
					// startJsp o+2 and lenJsp 6, and removing "%>" leaves "= a " with lenJsp 4.
					String str = elem.getText();
					
					if (!str.startsWith("<%")) {
						continue;
					}
					
					str = str.substring(2);

					
					int startJsp = elem.getModelOffset() + 2;
					int lenJsp = elem.getModelLength() - 2;
 	        			
					//Strip a trailing %>
 	        		if (str.endsWith("%>"))
 					{
	 	        			str = str.substring(0, str.length() - 2);
 	        			lenJsp -= 2;
 	        		}
 	        		
 	        		//Ignore comments
 	        		if (str.startsWith("--")) {
 	        			continue;
 	        		}
 	        		
 	        		//Declarations are added after the service method
 	        		if (str.startsWith("!")) {
 	        			// Example: "<%! int n; %>" stores " int n; " with its JSP range, and it is
 	        			// emitted after the service method.
 	        			str = str.substring(1);
 	        			startJsp++;
 	        			lenJsp--;
 	        			
 	        			Range r = new Range(startJsp, lenJsp);
 	        			
 	        			DclEntry dcl = new DclEntry();
 	        			dcl.r = r;
 	        			dcl.str = str;
 	        			listDeclarations.add(dcl);
 	        			continue;
 	        		}
 	        		
 					//Expression
 					boolean isExpr = str.startsWith("=");                              
 					
 					// Continuing the example above, str becomes " a " at o+3 with length 3,
 					// wrapped in out.print(...).
 					if (isExpr) {
 						str = str.substring(1);
 						startJsp++;
 						lenJsp--;
 						
 						mBuffer.append("out.print(");
 						
 						Range r = new Range(startJsp, lenJsp);
 						
 						str = fixEscapes(str, false);
 						
 						mMapper.addMap(new Position(r.mOffset, r.mLength), new Position(mBuffer.length(), str.length()), EXPRESSION_TYPE);
 						
 						mBuffer.append(str);
 						mBuffer.append(");\n");
 						
 						continue;
 					}
 					
 	        		
 	        		
 					//Scriptlet
	 	        		if (!str.startsWith("--")) {
	 	        			// Anything left is a scriptlet and is copied verbatim.
	 	        			Range r = new Range(startJsp, lenJsp);
	 	        			mMapper.addMap(new Position(r.mOffset, r.mLength), 
	 	                 				new Position(mBuffer.length(), str.length()), SCRIPTLET_TYPE);
	  	        			mBuffer.append(str + "\n");
	 	        		}
    			}
			} //end while
		} catch (Exception e) {
			// An exception ends the element walk, but the code below still closes the open blocks,
			// the try and the class around whatever has been built.
			LogMgr.getUnhandledExceptionLogger().error("jspcompiler.buildjava",e);
		}
		
		//Close unclosed nested tags.
		while (mStack.size() > 0) {
			StackEntry entry = getTopStackElementEntry();
			
			if (entry == null) { 
				break;
			}
			
			//
			//Close the tag (if there is one.  If nothing was found, then element will be null).
			//
			if (entry != null && entry.mElement != null) {
				
				String str = genEndTag(entry.mListVarEndTag, entry.mCloseNested);
				if (str.length() > 0) {
					mBuffer.append(str);
				}
			}
			shrinkStackUpTo(entry);
		}
		
		// Closes the try with an empty catch, then closes _jspService.
		mBuffer.append(CLOSE_BLOCK + "catch(Throwable _t){}" + CR + "  ;" + CLOSE_BLOCK);
				
		// Declarations become class members following _jspService, in the order they appeared.
		Iterator iter = listDeclarations.iterator();
		while (iter.hasNext()) {
			DclEntry dcl = (DclEntry)iter.next();
    		mMapper.addMap(new Position(dcl.r.mOffset, dcl.r.mLength), 
             				new Position(mBuffer.length(), dcl.str.length()), DECLARATION_TYPE);
			mBuffer.append(dcl.str + CR);
		}
		
		// Closes the generated class.
		mBuffer.append("}");
	}


	/**
	 * Emits each "<%...%>" found in one attribute name or value. Example: the value "x<%=a%>" has
	 * start 1 and end 5; after the '=' and "<%" are skipped, start is 4, so "a" maps to the
	 * element offset + value.getStart() + 4 with length 1.
	 */
	private void handleScriptAttr(DocumentElement elem, StringPos value) {
		String str = value.getString();
		
		int pos = 0;
		while (pos < str.length()) {
		
			int start = str.indexOf("<%", pos);
			if (start < 0) {
				break;
			}
			// An unterminated "<%" stops the scan of the rest of the attribute.
			int end = str.indexOf("%>", start+2);
			if (end < 0) {
				break;
			}					
			
			boolean isExpr = false;
			boolean ignore = false;
			
			String script = str.substring(start + 2, end);					
			if (script.startsWith("=")) {
				isExpr = true;
				script = script.substring(1);
				// The wrapper is appended before the mapping is added, so the mapped Java span
				// starts at the expression text.
				mBuffer.append("out.print(");
				start++;
			} else if (script.startsWith("--")) {
				ignore = true;
			}
			
			start += 2;
			
			if (!ignore) {
				if (isExpr) {
					script = fixEscapes(script, true);
				}
				
				mMapper.addMap(new Position(elem.getModelOffset() + value.getStart() + start, end - start), 
		                 				new Position(mBuffer.length(), script.length()), isExpr ? EXPRESSION_TYPE : ATTR_EXPR);
				mBuffer.append(script);
				if (isExpr) {
					mBuffer.append(");\n");
				}
			}
			
			// Scanning resumes after the "%>" that was just handled.
			pos = end + 2;
		}
	}
	
	
	/**
	 * When the property is enabled, escaped quotes and backslashes in attributes, and "%\>" and
	 * "<\%" everywhere, are unescaped; for example, "a %\> b" becomes "a %> b". Callers map the
	 * JSP length before conversion and the Java length after it.
	 */
	private String fixEscapes(String script, boolean isAttribute) {
		String resultStr;
		
		//jsp quotes are only converted if the preference is set to do so (the default is they never are)
		
		if (!mWideDoc.getWebApp().getProject().getBooleanProperty(QUOTATION, false)) {			
			return script;
		}
		
		if (script == null) {
			return null;
		}
		
		// Without a backslash there is nothing to replace.
		if (script.indexOf('\\') < 0) {
			return script;
		}
		
		
		resultStr = script;
		
		if (isAttribute) {
			resultStr = StringUtil.strReplaceAll(resultStr, "\\\"", "\"");
			resultStr = StringUtil.strReplaceAll(resultStr, "\\\'", "\'");
			resultStr = StringUtil.strReplaceAll(resultStr, "\\\\", "\\");
		}
		
		resultStr = StringUtil.strReplaceAll(resultStr, "%\\>", "%>");
		resultStr = StringUtil.strReplaceAll(resultStr, "<\\%", "<%"); 
		
		
		return resultStr;
	}
	
	
	/**
	 * Skips self-ended markers, whose element is null; returns null if every entry is such a
	 * marker or the stack is empty.
	 */
	StackEntry getTopStackElementEntry() {
		for (int i = mStack.size() - 1; i >= 0; i--) {
			StackEntry entry = (StackEntry)mStack.get(i);
			if (entry.mElement != null) {
				return entry;
			}
		}
		return null;
	}
	
	//Removes the entry and everything above it.
	private void shrinkStackUpTo(StackEntry entry) {
			
		// If entry is not in the stack, indexOf returns -1 and the whole stack is cleared.
		int i = mStack.indexOf(entry);
		while (mStack.size() > i) {
			mStack.remove(mStack.size()-1);	
		}
	}
	
	//Handle start/end and nested tag variable declarations
	private void handleTagVars(DocumentElement elem, int startJsp, int lenJsp) {

		assert elem instanceof VarDeclarationElem;
		
		// Non-JSP tags get no code and no stack entry, so their end tag finds nothing to close.
		if (!(elem.getTagDefinition() instanceof JspTagDefinition)) {
			return;
		}
		
       	VarDeclarationElem varElem = (VarDeclarationElem)elem;
    

       	
       	int i;
       	Variable var;
       	
       	List listNested = new ArrayList();
       	List listStartTag = new ArrayList();
       	List listEndTag = new ArrayList();
       	
       	//
       	//Bucket the variables according to scope.
       	//
		for (i = 0; i < varElem.getCountVariables(); i++) {
			var = varElem.getVariable(i);
			
			// Variables that are not scriptable get no Java declaration.
			if (!var.isScriptable()) {
				continue;
			}
				
			if (var.getScope() ==  Variable.AT_BEGIN) {
				listStartTag.add(var);
			} else if (var.getScope() ==  Variable.NESTED) {			
				listNested.add(var);
			} else {
				listEndTag.add(var);
			}
		}
		
		
		String str = "";
		
		Iterator iter;

		//
		// Create var declarations:
		// start variables before the block, nested variables inside it.
		iter = listStartTag.iterator();
		while (iter.hasNext()) {
			var = (Variable)iter.next();
			if (var.getName().length() == 0 || varInStack(var.getName())) {
				continue;
			}
			
			// Each variable is initialized so that reading it in a later scriptlet does not fail
			// Java's definite-assignment check.
			str += getVarTypeName(var) + " " + var.getName() + "=_jspValue()" + ";"+ CR;
		}
		

		str += OPEN_BLOCK;
		 
		if (listNested.size() > 0) {

			iter = listNested.iterator();
			while (iter.hasNext()) {
				var = (Variable)iter.next();
				if (var.getName().length() == 0 || varInStack(var.getName())) {
					continue;
				}
				str += getVarTypeName(var) + " " + var.getName() + "=_jspValue()" + ";"+ CR;				
			}
		}

		//The start scope variables have already been assigned, so do not assign them here.
		if (((TagElem)elem).isSelfEnded()) {
			// A self-ended tag has no body, so its block is closed at once and the end variables
			// follow.
			str += genEndTag(listEndTag, true);
			// For a self-ended tag the block opens and closes at once. If nothing was declared
			// between them, the empty pair is cut. "String x=_jspValue();\n{\n}\n" becomes "String
			// x=_jspValue();\n".
			if (str.endsWith(OPEN_BLOCK + CLOSE_BLOCK)) {
				str = str.substring(0, str.length() - OPEN_BLOCK.length() - CLOSE_BLOCK.length());
			}
			// The marker has a null element, so it never matches an end tag; it only keeps its
			// start and end variables on the stack.
			mStack.add(new StackEntry(null, listEndTag, listStartTag, Collections.EMPTY_LIST, false));
		} else {
			// The block stays open until the matching end tag, or until the closing loop in
			// buildJava.
			mStack.add(new StackEntry(elem, listEndTag, listStartTag, listNested, true));
		}
		
		if (str.length() > 0) {
			//A lone OPEN_BLOCK gets no mapping.
			if (!str.equals(OPEN_BLOCK)) {
				mMapper.addMap(new Position(startJsp, lenJsp), 
						 new Position(mBuffer.length(), str.length()), TAGVAR_TYPE);
			}
			mBuffer.append(str);
	       	
		}
	}
	
	/**
	 * Returns CLOSE_BLOCK when closeNested is true, followed by the declarations of the end
	 * variables that are not duplicates; returns "" when closeNested is false and nothing is
	 * declared.
	 */
	String genEndTag(List listEndTag, boolean closeNested) {
		String str = "";
		
		if (closeNested) {
			str += CLOSE_BLOCK;
		}
		
		Iterator iter;
		Variable var;
		if (listEndTag.size() > 0) {
			iter = listEndTag.iterator();
			while (iter.hasNext()) {
				var = (Variable)iter.next();
				if (var.getName().length() == 0 || varInStack(var.getName())) {
					continue;
				}
				
				
				str += getVarTypeName(var) + " " + var.getName() + "=_jspValue()" + ";"+ CR;
			}
		}
		if (str.equals(OPEN_BLOCK + CLOSE_BLOCK)) {
			str = "";
		}
		return str;
	}
	
	//Return true if the variable name already exists as a variable.
	private boolean varInStack(String varName) {
		// Only start and nested lists are searched, across every stack entry, innermost or not.
		Iterator iter = mStack.iterator(); 
		while (iter.hasNext()) {
			StackEntry entry = (StackEntry)iter.next();
			if (varInList(varName, entry.mListVarStartTag)) {
				return true;
			}
			if (varInList(varName, entry.mListVarNestedTag)) {
				return true;
			}
		}
		return false;
	}
	
	private boolean varInList(String varName, List listVars) {
		if (listVars.size() > 0) {
			Iterator iter = listVars.iterator();
			while (iter.hasNext()) {			
				Variable var = (Variable)iter.next();
				
				// Empty names never count as matches.
				if (var.getName().length() == 0) {
					continue;
				}
				if (var.getName().equals(varName)) {
					return true;
				}
			}
		}
		return false;
	}

	
	/**
	 * A held-back declaration: its JSP range and its text. Equality and hashing use the text only.
	 */
	private static class DclEntry {
		Range r;
		String str;
		
		public boolean equals(Object obj) {
			if (obj == null || ((DclEntry)obj).str == null) {
				return str == null;
			}
			
			return ((DclEntry)obj).str.equals(str);
		}
		
		public int hashCode() {
			if (str == null) {
				return -1;
			}
			return str.hashCode();
		}
		
	}
	
	/**
	 * Open blocks and self-ended markers, with the innermost last.
	 */
	private List mStack;	//type StackEntry
		
	/**
	 * Class named in a page directive's extends attribute; null means the default
	 * HttpServlet/HttpJspPage header.
	 */
	private String mExtendType;
	
	/**
	 * Example: a variable of type "int" is declared as java.lang.Object, while a non-primitive
	 * display name is used as is.
	 */
	private String getVarTypeName(Variable var) {
		DataType dt = var.getType();
		
		//Unspecified and primitive types fall back to Object.
		if (!dt.isUnspecified()) {
			
			String typeName = dt.getDisplayName(false);
			
			if (!TypeUtil.isPrimitive(typeName)) {				
				return typeName;
			}
		}
		return Object.class.getName();		
	}
	
	/**
	 * Returns a new array from the current buffer on each call.
	 */
	public char[] getContents() {
		return mBuffer.toString().toCharArray();
	}
	
	public String getBuffer() {
		return mBuffer.toString();
	}
	
	public char[] getMainTypeName() {
		return mTypeName.toCharArray();
	}
	
	public char[][] getPackageName() {
		// Example: "a.b" gives {"a","b"}, and the default package gives a single segment.
		return CharOperation.splitOn('.', mPackageName.toCharArray());
	}
	
	public char[] getFileName() {
		return (mTypeName + ".java").toCharArray();
	}
	
	public String getFileNameStr() {
		return (mTypeName + ".java");
	}

	/**
	 * Converts a source offset to a document model offset, which is how the mapper's JSP positions
	 * are stored, and passes jspType through to the mapper.
	 */
	public int getJavaOffset(int documentOffset, MutableInteger jspType) {
		int wideDocOffset = DocumentUtil.sourceToDocRange(mWideDoc, new Range(documentOffset, 0), new Range()).mOffset;
		return mMapper.getJavaOffset(wideDocOffset, jspType);
	}
	
	public int getJspOffset(int javaOffset, boolean closestScriptlet) {
		return mMapper.getJspOffset(javaOffset, closestScriptlet);
	}
	
	public boolean isInGeneratedHeaders(int javaStart) {
		return mMapper.isInGeneratedHeaders(javaStart);
	}
		
	//For code completion to know what was declared at a given point in the java source
	JspOffsetMapper.PositionEntry getMappedEntry(int javaStart) {
		return mMapper.getMappedEntry(javaStart);
	}
	
	
	/**
	 * Prefers the first source root; otherwise uses the first non-external root seen before the
	 * loop ends. With no usable root it returns null. The name is root path/package folders/type
	 * name.java. Any failure is logged and returns null.
	 */
	private Openable createOpenable(IJavaProject project) {    
    	
		
		if (mOpenable != null) {
			return mOpenable;
		}
		
		try {
	    
			IPath srcPath = null;
	    
			JavaSearchScope searchScope = new JavaSearchScope(false);
			searchScope.add(project);

			//First look for a source container to put it in.
			IPath altPath = null;
			
			IPackageFragmentRoot[] roots = project.getAllPackageFragmentRoots();
			for (int i = 0; i < roots.length; i++) {
				IPackageFragmentRoot root = roots[i];

				if (root.getKind() == IPackageFragmentRoot.K_SOURCE) {
					srcPath = root.getPath();
					break;
				}
				
				if (altPath == null && !root.isExternal()) {
					altPath = root.getPath();
				}
			}
			if (srcPath == null) {
				srcPath = altPath;
			}
			if (srcPath == null) {
				return null;
			}
			
			// The path is the chosen root, then the package's folders, then the generated .java
			// file name.
			mOpenable = createOpenable(srcPath.toString() + "/" + mPackageName.replace('.', '/') + "/" + new String(getFileName()), searchScope);
			return mOpenable;
		
		} catch (Throwable t) {
			LogMgr.getUnhandledExceptionLogger().error(t);
			return null;
		}
	}

	/**
	 * Subclasses create the Openable for the given path and search scope.
	 */
	protected abstract Openable createOpenable(String inName, IJavaSearchScope inScope);
	
	
	/**
	 * Uses the first root that is neither an archive nor external and has the helper create a unit
	 * with the current buffer text in the package mPackageName. The result is kept for
	 * releaseJavaCompilationUnit; this method and that one are synchronized.
	 */
	public synchronized org.eclipse.jdt.core.ICompilationUnit getJavaCompilationUnit() {
		try {
			IPackageFragmentRoot packageFragmentRoot = null;
			
			IPackageFragmentRoot[] packageFragmentRoots = mJavaProject.getPackageFragmentRoots();
			
			//Use the first root that is neither an archive nor external.
			for (int i = 0; i < packageFragmentRoots.length; i++) {
				if (packageFragmentRoots[i].isArchive()) {
					continue;
				}
				if (packageFragmentRoots[i].isExternal()) {
					continue;
				}
				packageFragmentRoot = packageFragmentRoots[i];
				break;
			}
			if (packageFragmentRoot == null) {		
				return null;
			}
			IPackageFragment packageFragment = packageFragmentRoot.getPackageFragment(mPackageName);
			org.eclipse.jdt.core.ICompilationUnit cu = getHelper().getCompilationUnit(packageFragment, getFileNameStr(), getBuffer());
			mWorkingCopy = cu;
			return cu;
		} catch (JavaModelException e) {
			LogMgr.getUnhandledExceptionLogger().error(e);
			return null;
		}
	}
	
	public synchronized void releaseJavaCompilationUnit() {
		// Passes whatever unit the last getJavaCompilationUnit call stored.
		getHelper().releaseCompilationUnit((Openable) mWorkingCopy);
	}
	
	/**
	 * Creates the shared static helper on first use, unless sHelper was already assigned from
	 * outside.
	 */
	private JspCompileHelper getHelper() {
		if (sHelper == null) {
			sHelper = new Eclipse3JspCompileHelper();
		}
		return sHelper;
	}
	
	public static JspCompileHelper sHelper;

	

	
	/**
	 * Collects problems only while it is active. setIsActive(true) and beginReporting each start a
	 * fresh list, and the list stays readable after endReporting.
	 */
	static class JSPProblemRequestor implements IProblemRequestor {
		 
		private boolean fIsActive= false;
		private boolean fIsRunning= false;
		private List fCollectedProblems;
		public void beginReporting() {
			fIsRunning= true;
			fCollectedProblems= new ArrayList();
		}
		
		public void acceptProblem(IProblem problem) {
			if (isActive()) {
				fCollectedProblems.add(problem);
			}
		}
		
		public void endReporting() {
			fIsRunning= false;
		}
		
		/**
		 * @see IProblemRequestor#isActive()
		 */
		public boolean isActive() {
			// Stays inactive until a list exists, even if the flag is set.
			return fIsActive && fCollectedProblems != null;
		}
		
		public void setIsActive(boolean isActive) {
			if (fIsActive != isActive) {
				fIsActive= isActive;
				if (fIsActive) {
					startCollectingProblems();
				} else {
					stopCollectingProblems();
				}
			}
		}
		
		private void startCollectingProblems() {
			fCollectedProblems= new ArrayList();
		}
		
		private void stopCollectingProblems() {
		}
		
		public List getCollectedProblems() {
			return fCollectedProblems;
		}
		
		public boolean isRunning() {
			return fIsRunning;
		}
	}
	
	/**
	 * Kinds stored with each mapping, telling how a Java span was generated.
	 */
	static final public int SCRIPTLET_TYPE = 0;
	static final public int EXPRESSION_TYPE = 1;
	static final public int DECLARATION_TYPE = 2;
	static final public int TAGVAR_TYPE = 3;
	static final public int IMPORT_TYPE = 4;
	static final public int ATTR_EXPR = 5;

	
	
}
