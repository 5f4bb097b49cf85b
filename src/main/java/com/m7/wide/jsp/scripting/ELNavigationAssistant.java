/*
 * Resolves what the EL expression under the navigation offset refers to and lets the caller jump
 * to it. initialize clears earlier results and parses the script text. It then asks the parsed
 * fragment for the navigation object at the offset relative to the script. It also builds an
 * ELExpressionElem given the expression's document offset and length. navigate and canNavigate
 * pass that element to the navigation object, so initialize must run first. If EL is not allowed
 * or parsing fails, no object is kept and navigate does nothing.
 */
package com.m7.wide.jsp.scripting;

import com.m7.wide.jsp.el.assist.ELNavigationObject;
import com.m7.wide.jsp.el.parser.ELTextFragment;
import com.m7.wide.jsp.el.parser.llparser.ELParser;
import com.m7.wide.jsp.el.parser.llparser.ParseException;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.assist.AssistContextInfo;
import com.m7.wide.mldoc.assist.NavigationAssistant;

import java.io.Reader;
import java.io.StringReader;

/**
 * Interpretates EL expression: extracts elem (var by default)
 * for navigation.
 */
public class ELNavigationAssistant extends NavigationAssistant {

    /** Navigation object resolved at the navigation offset, may be null */
    protected ELNavigationObject getNavigationObject() {
        return mELNavigationObject;
    }

    /**
     * Range of text to select in editor after navigation is complete
     * May be <b>null</b> if there is no specific text to be selected
     */
    public Range getNavigationRange() {
        return mNavigationRange;
    }
    
    public ELNavigationAssistant(ELScriptingHandler scriptingHandler) {
        mScriptingHandler = scriptingHandler;        
    }

    public void navigate() {
        if (mELNavigationObject != null) {
            // Does nothing when initialize found no navigation object.
            mELNavigationObject.navigate(mDocElem);
        }
    }

    public void initialize(Document document,
                           String scriptText, 
                           String partitionType, 
                           int scriptOffset,
                           int navigationOffset, 
                           AssistContextInfo aci) {
        
        super.initialize(document, scriptText, partitionType, scriptOffset,
                         navigationOffset, aci);
        
        // Cleared first so an early return leaves no result from a previous call.
        mNavigationRange = null;
        mDocElem = null;
        mELNavigationObject = null;
        if (mScriptingHandler.canELExpr(document, aci.getTag()) == false) {
            return;
        }
                        
        String text = getScriptText();        
        // The first character is forced to '$' so the parser always sees an opener starting with
        // '$', whatever character the script used; the text length is unchanged.
        if (text.charAt(0) != '$') {
            text = '$' + text.substring(1);
        }
        Reader r = new StringReader(text);
        ELParser parser = new ELParser(r);
        ELTextFragment parsed;
        try {
            parsed = (ELTextFragment)parser.ExpressionString();
        } catch (ParseException e) {
            return;
        }
        // Positions must be set up before the lookup, and the navigation offset is converted to an
        // index within the script text.
        parsed.setupPosition();
        mELNavigationObject = parsed.getNavigationObject(getNavigationOffset()-getScriptOffset()); 

        // define ad hoc doc elem
        Range result = new Range();
        // The script's source range is mapped to document coordinates so the element carries the
        // expression's place in the document.
        Range anchor = DocumentUtil.sourceToDocRange(getDocument(), 
                                                     new Range(getScriptOffset(), text.length()), 
                                                     result);
        mDocElem = new ELExpressionElem(document);
        mDocElem.setModelOffset(anchor.mOffset);
        mDocElem.setModelLength(anchor.mLength);
        
        if (mELNavigationObject != null) {
            // The selection range is set only when the object can navigate. It is in source
            // coordinates: the script offset plus the object's offset inside the text.
            if (canNavigate()) {
                mNavigationRange = new Range(getScriptOffset() + mELNavigationObject.getSelectedTextOffset(),
                                             mELNavigationObject.getSelectedTextLen());
            }
        }
    }
    
    protected boolean canNavigate() {
        // Called only after a navigation object was found; subclasses may override it to tighten
        // the check.
        return mELNavigationObject.canNavigate(mDocElem) ; 
    }
    private ELNavigationObject mELNavigationObject;
    private Range mNavigationRange;
    private DocumentElement mDocElem;
    private ELScriptingHandler mScriptingHandler;
}
