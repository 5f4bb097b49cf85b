/*
 * Document element for an EL expression; its script id selects which implicit variables apply.
 * validate runs the base checks, then reports an empty "${}" and stops there. Otherwise it parses
 * the text with ELIterator, turns a parse failure into a single message, and checks each variable
 * reference and function call the iteration yields. collectArtifacts walks the same iteration to
 * record a dependency for each variable reference. The value-reference hooks are overridden to do
 * nothing, so references are handled only in these two passes.
 */
package com.m7.wide.jsp.scripting;

import com.m7.util.MethodSignatureParser;
import com.m7.wide.jsp.JSPResourceUtil;
import com.m7.wide.jsp.TldTagLibrary;
import com.m7.wide.jsp.el.assist.ELIterator;
import com.m7.wide.jsp.el.parser.ELTextFragment;
import com.m7.wide.jsp.el.parser.llparser.ParseException;
import com.m7.wide.jsp.resources.ResourceKeys;
import com.m7.wide.jsp.tld.FunctionElem;
import com.m7.wide.jsp.tld.TldDocument;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.ElementMessage;
import com.m7.wide.mldoc.TagLibBinding;
import com.m7.wide.mldoc.ValidationUtil;
import com.m7.wide.mldoc.elemkit.ExpressionElem;
import com.m7.wide.mldoc.internal.ElemCollector;
import com.m7.wide.project.artifact.collectors.IArtifactCollectionMgr;
import com.m7.wide.webapp.WebApp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ELExpressionElem extends ExpressionElem {

    /**
     * Script id returned by getScriptId, and also the key under which the web app lists implicit
     * variables for EL.
     */
    private static final String EL_SCRIPTID = "el-expression";
    
    public ELExpressionElem(Document doc) {
        super(doc);
    }

    public String getScriptId() {
        return EL_SCRIPTID;
    }

    /** Value references are validated in validate(). */
    protected boolean validateValueRef(List errors) {
        return true;
    }

    /** Value references are collected in collectArtifacts(). */
    protected void collectValueRef(IArtifactCollectionMgr mgr) {
    }
    
    public void validate(List errors) {
        // Check basics from super
        super.validate(errors);

        String expr = getText();
         
        // Only the exact text "${}" is caught here; anything else, including whitespace inside the
        // braces, goes to the parser.
        if (expr.equals("${}") ) {
            String err = JSPResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "error.el.emptyExpr");
            errors.add(new ElementMessage(this, err, 
                                       ElementMessage.ERROR));   
            return;
        }
        
        ELIterator iter;        
        try {
            iter = new ELIterator(this, expr);
        } catch (ParseException e) {
            // A syntax error is marked with length 1 just past the last token the parser consumed,
            // at WANNABE_ERROR severity, and no further checks run.
            errors.add(new ElementMessage(this, e.getMessage(), 
                                       ElementMessage.WANNABE_ERROR, 
                                       e.currentToken.endPos + 1,
                                       1));
            return;
        }

        while (iter.hasNext()) {
            Object v = iter.next();
            if (v instanceof ELTextFragment.VarOffset) {
                ELTextFragment.VarOffset vo = (ELTextFragment.VarOffset)v;
                // References to implicit variables, and entries without a reference, are not
                // validated.
                if (vo.mRef != null && 
                    isImplicitVar(vo.mRef.getVariable().getName()) == false) {

                    // Messages go to a separate list first so fixErrors moves only this
                    // reference's messages onto its span.
                    List refErrors = new ArrayList();
                    ValidationUtil.validateValueRef(this, vo.mRef, refErrors);
                    if (refErrors.size() > 0) {
                        fixErrors(refErrors, vo.mStartOffset, vo.mEndOffset);
                        errors.addAll(refErrors);                        
                    }
                }
            } else if (v instanceof ELTextFragment.FunctionInvocationOffset) {
                ELTextFragment.FunctionInvocationOffset f = (ELTextFragment.FunctionInvocationOffset)v;
                // check for proper prefix
                TagLibBinding tldB = DocumentUtil.getTagLibBinding(getDocument(), f.mPrefix);
                // The prefix must be bound to a TLD library that declares functions; any other
                // case is reported as an invalid prefix.
                if (tldB != null && tldB.getTagLibrary() instanceof TldTagLibrary &&
                    ((TldTagLibrary)tldB.getTagLibrary()).hasFunctions()) {

                    TldDocument doc = ((TldTagLibrary)tldB.getTagLibrary()).getTldDocument();
                    FunctionElem fElem = doc.getFunction(f.mFunction);
                    if (fElem == null) {
                        String msg = JSPResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "error.el.invalidFunction", f.mFunction, f.mPrefix);
                        // Spans are inclusive, hence the +1: a call from offset 2 to 10 is marked
                        // over 9 characters.
                        errors.add(new ElementMessage(this, msg, ElementMessage.ERROR, f.mStartOffset, f.mEndOffset - f.mStartOffset + 1));
                    } else {
                        // validate count of arguments
                        String signature = fElem.getFunctionSignature();
                        // The argument count is checked only when a signature exists and yields a
                        // parameter list.
                        if (signature != null) {
                            String[] params = new MethodSignatureParser(signature).getParameterTypes();
                            if (params != null && params.length != f.mCountArgs) {
                                String msg;
                                // Zero expected parameters gets its own message; otherwise the
                                // message carries the expected count.
                                if (params.length == 0) {
                                     msg = JSPResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "error.el.noArgs", f.mFunction);
                                } else {
                                     msg = JSPResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "error.el.wrongCountArgs", new Object[] {f.mFunction, new Integer(params.length)});
                                }                                
                                errors.add(new ElementMessage(this, msg, ElementMessage.ERROR, f.mStartOffset, f.mEndOffset - f.mStartOffset + 1));    
                            }
                        }
                    }
                } else {
                    String msg = JSPResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "error.el.invalidPrefix", f.mPrefix);
                    errors.add(new ElementMessage(this, msg, ElementMessage.ERROR, f.mStartOffset, f.mEndOffset - f.mStartOffset + 1));
                }
            }
        }
    }

    public void collectArtifacts(IArtifactCollectionMgr mgr) {
        /* Scan for value references in the EL expression. */
        String expr = getText();
       
        // Unlike validate, every variable reference is passed on, implicit ones included. A parse
        // failure records nothing, and the base collection still runs afterwards.
        try {
            ELIterator iter = new ELIterator(this, expr);
            while (iter.hasNext()) {
                Object v = iter.next();
                if (v instanceof ELTextFragment.VarOffset) {
                    ELTextFragment.VarOffset vo = (ELTextFragment.VarOffset)v;
                    ElemCollector.createValueRefDependencies(mgr.getArtifactFileBeignCollected(),
                                                             mgr,
                                                             vo.mRef,
                                                             this);                    
                }
            }
        } catch (ParseException e) {
            // parse errors are reported by validate()
        }
        super.collectArtifacts(mgr);        
    }
    
    /**
     * Sets each message's offset and length to the inclusive span from startOffset to endOffset,
     * replacing whatever position ValidationUtil gave it.
     */
    private void fixErrors(List errors, int startOffset, int endOffset) {
        Iterator iter = errors.iterator();
        while (iter.hasNext()) {
            ElementMessage msg = (ElementMessage)iter.next();
            msg.setElementErrorOffset(startOffset);
            msg.setElementErrorLen(endOffset - startOffset + 1);
        }
    }
    
    /** @return true if varName is implicit JSP object */ 
    private boolean isImplicitVar(String varName) {
        // True when the web app lists varName among the implicit variables for the EL script id.
        WebApp webApp = getDocument().getWebApp();
        return webApp.getImplicitVars(getScriptId()).containsKey(varName);
    }
}
