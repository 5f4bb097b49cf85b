/*
 * Maps a JSP document onto generated Java, parses that Java with the JDT and turns its problems
 * back into messages on JSP elements. compile() builds a JspCompilationUnit, parses its Java unit
 * and passes each problem to getFileMessage. getFileMessage drops unused imports, problems in the
 * generated headers and problems in tag variable declarations, then converts the Java offset to a
 * JSP offset through the unit's mapping. getVarDefinitions parses the generated source again and
 * collects the locals declared directly in the _jspService body.
 */
package com.m7.wide.eclipse.jsp;

import com.m7.wide.FileMessage;
import com.m7.wide.eclipse.Util;
import com.m7.wide.jsp.PageDirectiveElem;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.ElementMessage;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.project.artifact.ArtifactMgr;
import com.m7.wide.webapp.CodeVarAnalyzer;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.compiler.IProblem;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

public class JspCompiler {
   private static int MAX_PROBLEMS = -1;
   
   Document mWideDoc;
   
   IJavaProject mProject;
   
   /**
    * The Java project is looked up once from the document's web app and reused by every later
    * parse.
    */
   public JspCompiler(Document wideDoc) {
      mWideDoc = wideDoc;
      mProject = Util.getJavaProjectFromWebApp(wideDoc.getWebApp());
   }
   
   public static JspCompilationUnit newJspCompilationUnit(Document doc, IJavaProject project, String packageName) {
      return new Eclipse3JspCompilationUnit(doc, project, packageName);
   }
   
   /**
    * Returns the messages in problem order; the list is empty when there is no Java unit or no
    * problem was reported.
    */
   public List compile() {
      List result = new ArrayList();
      long t = System.currentTimeMillis();
      JspCompilationUnit jspUnit = newJspCompilationUnit(mWideDoc, mProject, null);
      long t1 = 0;
      try {
         ICompilationUnit unit = jspUnit.getJavaCompilationUnit();
         if (unit != null) {
            // Passing true resolves bindings, so semantic problems such as unresolved types are
            // reported along with syntax errors.
            CompilationUnit compilationUnit = AST.parseCompilationUnit(unit, true);
            t1= System.currentTimeMillis();
            // jspCompTime counts generation plus parsing, while jspCompTolalTime below also covers
            // problem mapping; both are shared static totals.
            ArtifactMgr.jspCompTime += (t1 - t);
            IProblem[] problems = compilationUnit.getProblems();
            if (problems != null && problems.length > 0) {
               for (int i = 0; i < problems.length; i++) {
                  FileMessage m = getFileMessage(problems[i], jspUnit);
                  if (m != null) {
                     result.add(m);
                  }
               }
            } 
         }
         t1 = System.currentTimeMillis();
         ArtifactMgr.jspCompTolalTime += (t1 - t);
         return result;
      } catch (Throwable e) {
        throw e;
      } finally {
        // Runs on a normal return and when an exception escapes, so the unit is released either
        // way.
        jspUnit.releaseJavaCompilationUnit();
      }
   }
   
   private FileMessage getFileMessage(IProblem problem, JspCompilationUnit jspUnit) {
      boolean importRelated = false;
      // import related problem category
      if ((problem.getID() & IProblem.ImportRelated) != 0) {
         importRelated = true;
         // Unused imports are never reported.
         if (problem.getID() == IProblem.UnusedImport)  
            return null;
      }
      
      // Problems in the generated header code have no JSP source to point at, so they are dropped.
      if (isFromGeneratedHeaders(problem, jspUnit)) {
         return null;
      }
      
      boolean ignoreJspVarErrors = true;
      
      int javaStart = problem.getSourceStart();
      // The source end is inclusive: a problem spanning Java offsets 40 to 44 has length 5.
      int javaLen = problem.getSourceEnd() - javaStart + 1;
      String importedTypeStr = "";
      if (importRelated) {
         importedTypeStr = new String(jspUnit.getContents(), javaStart, javaLen);
      } 
      
      int jspOffset = jspUnit.getJspOffset(javaStart, false);
      if (jspOffset == -1) {
         // If no mapped Java range contains the offset, the fallback returns the last character of
         // the final mapped range that is not a tag variable one, so the message still lands in
         // the page.
         jspOffset = jspUnit.getJspOffset(javaStart, true);
      } 
      
      if (jspOffset >= 0) {
         if (importRelated) {
            DocumentElement elem = DocumentUtil.offsetToElement(mWideDoc, jspOffset);
            if (elem instanceof PageDirectiveElem) {
               // Import problems are widened to cover the whole page directive element at the
               // offset.
               jspOffset = elem.getModelOffset();
               javaLen = elem.getModelLength();
            }
         } else {
            // A span running past the document end shrinks to one character just before the mapped
            // offset: with document length 100, offset 98 and length 5 become 97 and 1.
            if (jspOffset + javaLen > mWideDoc.getLength()) {
               jspOffset--;
               javaLen = 1;
            }
         }
         
         if (ignoreJspVarErrors) {
            // The lookup uses the Java offset, because entries are matched by their Java ranges.
            JspOffsetMapper.PositionEntry entry = jspUnit.getMappedEntry(javaStart);
            // Problems inside tag variable declarations are not reported.
            if (entry != null && entry.type == JspCompilationUnit.TAGVAR_TYPE) {
               return null;
            }
         }
         
         Range r = new Range(jspOffset, javaLen);
         DocumentElement elem = DocumentUtil.offsetToElement(mWideDoc, r.mOffset);
         boolean isTag = (elem instanceof TagElem);
         int type = FileMessage.ERROR;
         if (problem.isWarning()) {
            type = FileMessage.WARNING;
         }
         // Tag elements are marked as a whole; for other elements the offset is taken relative to
         // the element start, so element offset 200 and JSP offset 215 with length 4 give 15 and
         // 4.
         return new ElementMessage(elem, problem.getMessage(), type,
            isTag? 0 : r.mOffset - elem.getModelOffset(), isTag? elem.getModelLength() : javaLen);
      }
      
      return null;
   }
   
   private boolean isFromGeneratedHeaders(IProblem problem, JspCompilationUnit jspUnit) {
      return jspUnit.isInGeneratedHeaders(problem.getSourceStart());
   }
   
   /**
    * Adds one definition per declared name to mVarDefs; the recorded offsets are positions in the
    * generated Java source, not in the JSP.
    */
   private class VarDeclVisitor extends ASTVisitor {
      
      public VarDeclVisitor() {
         
      }
   
      public boolean visit(VariableDeclarationStatement node) {
         if(isTopLevel(node)) {
            commonVisit(node.getType(), node.fragments());
         }
         
         // Returning true keeps walking into nested blocks, whose declarations isTopLevel then
         // rejects.
         return true;
      }
      
      private boolean isTopLevel(ASTNode node) {
         // A statement's parent is its enclosing block, and only a method's body block has the
         // method declaration as its parent.
         ASTNode parent = node.getParent().getParent();
         if (parent instanceof MethodDeclaration) {
            if ("_jspService".equals(((MethodDeclaration) parent).getName().getIdentifier())) {
               return true;
            }
         }
         return false;
      }
      
      private void commonVisit(Type type, List fragments) {
         String typeName = type.toString();
         // A declaration such as int a, b yields two definitions sharing one type name.
         for (int i = 0, count = fragments.size(); i < count; ++i) {
            VariableDeclarationFragment fragment = (VariableDeclarationFragment) fragments.get(i);
            String identifier = fragment.getName().getIdentifier();
            int offset = fragment.getStartPosition();
            int len = fragment.getLength();
            mVarDefs.add(new CodeVarAnalyzer.VarDefinition(identifier, typeName, offset, len));
         }
      }
   }
   
   private VarDeclVisitor mVarDeclVisitor;   
   private List mVarDefs;
   
   /**
    * The same list instance is returned each time and cleared on the next call, so a caller
    * holding it sees its contents replaced.
    */
   public List getVarDefinitions() {
      if (mVarDeclVisitor == null) {
         mVarDeclVisitor = new VarDeclVisitor();
         mVarDefs = new ArrayList();
      } else {
         mVarDefs.clear();
      }
      
      JspCompilationUnit jspUnit = newJspCompilationUnit(mWideDoc, mProject, null);
      CompilationUnit compilationUnit = AST.parseCompilationUnit(
         jspUnit.getContents(), new String(jspUnit.getFileName()), mProject);
      compilationUnit.accept(mVarDeclVisitor);
      return mVarDefs;
   }
}
