/*
 * Computes EL code-completion proposals for the caret position inside an expression partition.
 * initialize stores the partition text and the caret index relative to the partition. scan then
 * walks the text from just after the two-character opener up to the caret. It leaves mState at
 * COMPLETE_IDENTIFIER only when the caret ends an identifier or dotted path that may take a
 * proposal. getProposals then works out the span to replace and proposes one of two things: for a
 * plain prefix, page variables, implicit variables and tag-library functions; for a dotted path,
 * the fields of the path's resolved type. All these steps share the scan state kept in the fields,
 * so initialize must run before getProposals.
 */
package com.m7.wide.jsp.scripting;

import com.m7.util.MethodSignatureParser;
import com.m7.util.ObjectUtil;
import com.m7.util.StringUtil;
import com.m7.wide.jsp.TldTagLibrary;
import com.m7.wide.jsp.tld.FunctionElem;
import com.m7.wide.jsp.tld.TldDocument;
import com.m7.wide.jstudio.bind.VariablesTree;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.ElementFilter;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.TagLibBinding;
import com.m7.wide.mldoc.VariableIterator;
import com.m7.wide.mldoc.assist.AssistContextInfo;
import com.m7.wide.mldoc.assist.ContentAssistant;
import com.m7.wide.mldoc.assist.ContentAssistantProposal;
import com.m7.wide.mldoc.assist.DocContentAssistant;
import com.m7.wide.mldoc.parser.ScannerUtils;
import com.m7.wide.mldoc.parser.SourceReader;
import com.m7.wide.webapp.DataType;
import com.m7.wide.webapp.Variable;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Interpretates EL expression: extracts proposal data based on offset of completion.
 * Supports for following syntax: [lhsExpr [(.|[) rhExp (]|)]]
 * lhsExpr is var
 * 
 */
public class ELContentAssistant extends ContentAssistant {
    /** Constructor */
    public ELContentAssistant(ELScriptingHandler scriptingHandler) {
        mScriptingHandler = scriptingHandler;
    }

    /** Initialization */
    public void initialize(SourceReader reader, int partitionOffset, String partitionType,
                           Document doc, int completionOffset, AssistContextInfo aci) {
        // The base class must be initialized first, since init reads the reader, completion offset
        // and partition offset it stores.
        super.initialize(reader, partitionOffset, partitionType, doc, completionOffset, aci);
        init();
    }
    
    /** Initialization */
    private void init() {
        // Starting at -1 means no proposals are made unless scan reaches the caret in an
        // identifier context.
        mState = -1;
        mExpression = getReader().getText();
        // Caret position as an index into mExpression; the scan loop stops when it reaches it.
        mELCompletionOffset = getCompletionOffset() - getPartitionOffset();
        scan();
    }

    /** 
     * Attempts to scan following construction:[id [(.|[) id (]|)]].
     * If such construction is scanned then mState = COMPLETE_IDENTIFIER
     */
    private void scan() {
        // With the caret at index 0 or 1 it is still inside the opener, so there is nothing to
        // complete; the scripting handler may also rule out EL in the current tag.
        if (mELCompletionOffset <= 1 || 
            mScriptingHandler.canELExpr(getDocument(), getContextInfo().getTag()) == false) {

            return;
        }
        // Index 2 is the first character after the opener; the state starts as COMPLETE_IDENTIFIER
        // so an expression with the caret right after the opener proposes every name.
        mIndex = 2;
        mStartIndex = mIndex;
        mState = COMPLETE_IDENTIFIER;
        // Each pass consumes one token, and mStartIndex ends at the start of the token under the
        // caret. Example: in "${a us" the identifier "a" ends before the caret, so the state
        // becomes -1, the space keeps it there because "a" is not a keyword, and "us" gets no
        // proposals. After an operator, or a keyword followed by a space, completion is switched
        // back on.
        while (mIndex < mELCompletionOffset) {
            char c = mExpression.charAt(mIndex);
            if (Character.isWhitespace(c)) {
                mIndex++;
                mStartIndex = mIndex;
                // if last id is keyword than continue
                if (ELSyntaxHiliteAssistant.isKeyword(mLastId)) {
                    mState = COMPLETE_IDENTIFIER;
                }
            } else if (Character.isJavaIdentifierStart(c) == true) {
                mStartIndex = mIndex;
                skipIdentifier();
            } else if (ScannerUtils.charInArray(c, sVarPredeccessor)) {
                mIndex++;
                mStartIndex = mIndex;
                mState = COMPLETE_IDENTIFIER;
            } else if (c == '\'' || c == '"') {
                mState = -1;
                skipLiteral();
            } else if (Character.isDigit(c) == true) {
                mState = -1;
                skipNumber();
            } else {
                // Any other character, such as ']', ')' or '}', ends the operand and turns
                // completion off.
                mIndex++;
                mState = -1;
            }
        }
    }

    /**
     * Consumes a numeric literal starting at a digit: digits and dots up to the caret, then an
     * optional exponent with an optional sign, so "1.5e-3" is skipped as one token.
     */
    private void skipNumber() {
        mIndex++;
        while (mIndex < mELCompletionOffset) {
            char c = mExpression.charAt(mIndex);
            if (Character.isDigit(c) == true || c == '.') {
                mIndex++;
            } else {
                break;
            }
        }
                
        // check whether it is number in exp. format
        if (mIndex < mELCompletionOffset) {
            char c = mExpression.charAt(mIndex);
            if (c == 'e' || c == 'E') {
                mIndex++;     
                if (mIndex < mExpression.length()) {
                    c = mExpression.charAt(mIndex);
                    if (c == '+' || c == '-') {
                        mIndex++;
                    }
                    if (mIndex < mExpression.length() && Character.isDigit(mExpression.charAt(mIndex))) {
                        mIndex++;
                        while (mIndex < mExpression.length()) {
                            c = mExpression.charAt(mIndex);
                            if (Character.isDigit(c) == true) {
                                mIndex++;
                            } else {
                                break;
                            }
                        }
                    }                   
                }
            } 
        }
    }
    
    /**
     * An escaped quote (\") does not end the literal; an escaped backslash (\\) does not escape the
     * quote after it. If the caret is inside the literal, the loop stops at the caret and the state
     * stays -1.
     */
    private void skipLiteral() {
        // mIndex is on the opening quote, which is also the only character that can close the
        // literal.
        char prev = mExpression.charAt(mIndex);
        char quote = prev;
        mIndex++;
        while (mIndex < mELCompletionOffset) {
            char c = mExpression.charAt(mIndex);
            if (c == quote && prev != '\\') {
                mIndex++;
                break;
            } else {
                mIndex++;
            }
            prev = (prev == '\\') ? ' ' : c;
        }
    }
    
    /** Skips over identifier, setup the state info if found */
    private void skipIdentifier() {
        // Consumes identifier characters plus '.' and ':' up to the caret, so "bean.prop" and
        // "fn:len" are single tokens. If another character comes first, the identifier ended
        // before the caret and completion is switched off.
        mIndex++;
        while (mIndex < mELCompletionOffset) {
            char c = mExpression.charAt(mIndex);
            if (Character.isJavaIdentifierPart(c) == false && c != '.' && c != ':') {
                mState = -1;
                break;
            }
            mIndex++;
        }
        // mLastId lets the whitespace branch of scan decide whether a keyword just ended.
        mLastId = mExpression.substring(mStartIndex, mIndex);
    }

    /** Returns all possible proposals for auto-completion */
    public ContentAssistantProposal[] getProposals() {
        // The sorted set orders proposals with the shared comparator and drops any it judges equal
        // to one already added.
        SortedSet proposals = new TreeSet(new DocContentAssistant.ProposalComparator());
        if (mState == COMPLETE_IDENTIFIER) {
            // Text typed from the token start up to the caret; without a dot it is a name prefix,
            // with one it is a path ending in a field prefix.
            String var = mExpression.substring(mStartIndex, mELCompletionOffset);
            // For a plain prefix the replacement starts at the token start, in the partition's
            // source coordinates.
            if ((var.length() == 0) || (var.indexOf('.') < 0)) { 
                // variables completion
                mReplaceOffset = getPartitionOffset() + mStartIndex;
                mReplaceLength = var.length();
                // calculate replace length
                while (mIndex < mExpression.length()) {
                    char c = mExpression.charAt(mIndex);
                    if (Character.isJavaIdentifierPart(c) == false) {
                        break;
                    }
                    mReplaceLength++;
                    mIndex++;
                }
                proposeVarsAndFunctions(var, proposals);
            } else {
                // define var name for field reflection
                int lastIndex = var.lastIndexOf('.');
                // Example: "user.na" splits into the path "user" and the field prefix "na";
                // "user." gives an empty prefix, so every field is proposed.
                String varName = var.substring(0, lastIndex);
                String fieldName = (lastIndex == var.length()-1) ? "" : var.substring(lastIndex + 1);                
                // calculate replace proposal
                mReplaceOffset = getPartitionOffset() + mStartIndex + lastIndex + 1;
                // Only the field name after the last dot is replaced, extended over identifier
                // characters after the caret in the same way.
                mReplaceLength = fieldName.length();
                while (mIndex < mExpression.length()) {
                    char c = mExpression.charAt(mIndex);
                    if (Character.isJavaIdentifierPart(c) == false) {
                        break;
                    }
                    mReplaceLength++;
                    mIndex++;
                }
                proposeFields(varName, fieldName, proposals);
            }
        }
        return (ContentAssistantProposal[])proposals.toArray(new ContentAssistantProposal[proposals.size()]);
    }

    /**
     * Proposes completion for variable field
     * @param var - var name or functor name
     * @param fieldName - field name 
     *                    field name can be empty string. In this case all 
     *                    fields of type will be proposed
     * @param proposals - collection of cca proposals to fill
     */
    protected void proposeFields(String var, String fieldName, Collection proposals) {
        // Resolves the path in two steps. First it takes the longest dotted prefix that is an
        // implicit variable, or else the first segment as a page variable. Then it resolves each
        // remaining segment as a field of the previous type. A missing variable, field or type
        // ends the search with no proposals.
        String varName = var;
        Map implicitVars = mScriptingHandler.getWebApp().getImplicitVars(mScriptingHandler.getScriptId());
        Variable v = null;
        int lastIndex = var.length();
        v = (Variable)implicitVars.get(varName);
        // Trace for "a.b.c" with no implicit match: it tries "a.b.c", then "a.b", then "a", and
        // leaves lastIndex at -1.
        while (v == null && lastIndex >= 0) {
            lastIndex = varName.lastIndexOf('.', lastIndex-1);
            if (lastIndex > 0) {
                varName = var.substring(0, lastIndex);
            }
            v = (Variable)implicitVars.get(varName);
        } 
        // With no implicit match, lastIndex moves to the first dot so the field walk starts after
        // the first segment; for "a.b.c" that is 1, with varName "a".
        if (lastIndex < 0) {
            lastIndex = var.indexOf('.');
            if (lastIndex > 0) {
                varName = var.substring(0, lastIndex);
            } else {
                varName = var;
            }
        }
        if (v == null) {
            // Page variables are looked up at the document offset of this EL partition, mapped
            // from source coordinates.
            Range srcRng = new Range(getPartitionOffset(), 0);
            Range result = new Range();
            Range docRange = DocumentUtil.sourceToDocRange(getDocument(), srcRng, result);
            int elemOffset = docRange.mOffset;            
            v = DocumentUtil.findVariable(getDocument(), elemOffset, varName);
        }
        if (v == null) {
            return;
        }
        DataType t = v.getType();
        if (t == null) {
            return;
        }
        // lastIndex equal to var.length() means the whole path matched an implicit variable, so no
        // field walk is needed.
        if (lastIndex < var.length()) {
            String restPath = var;
            // Each pass drops the resolved part and its dot: for "a.b.c" with lastIndex 1 it
            // resolves field "b", then field "c", and stops when no dot remains.
            while (lastIndex > 0) {
                restPath = restPath.substring(lastIndex + 1);
                lastIndex = restPath.indexOf('.');
                String id;
                if (lastIndex >= 0) {
                    id = restPath.substring(0, lastIndex);
                } else {
                    id = restPath;
                }
                DataType.Field f = t.getField(id);
                if (f == null) {
                    return;
                }
                t = f.getType();
                if (t == null) {
                    return;
                }
            }
        }
        proposeFields(t, fieldName, proposals);
    }

    /**
     * Proposes compatible fields to replace
     * @param t - type to reflect
     * @param fieldName - field id of that type to propose.
     *                    field id can be empty string => all fields 
     *                    are available to propose
     * @param proposals - collection of proposals
     */    
    protected void proposeFields(DataType t, String fieldName, Collection proposals) {
        // Each display field that matches the prefix and whose type passes acceptProposal becomes
        // a proposal. Every proposal shares the replacement span computed in getProposals, and its
        // label is the name followed by the type's display name.
        List list = t.getDisplayFields();
        Iterator iter = list.iterator();
        while (iter.hasNext()) {
            DataType.Field f = (DataType.Field) iter.next();
            // Accept proposal if it start with fieldName
            // and it passes acceptProposal
            if (!f.getName().startsWith(fieldName) || !acceptProposal(f.getType())) {
                continue;
            }
            String fName = f.getName();
            ContentAssistantProposal p = new ContentAssistantProposal(fName, 
                                                                      mReplaceOffset,
                                                                      mReplaceLength, 
                                                                      fName.length(),
                                                                      VariablesTree.getFieldIconUrl(f.getType()),
                                                                      fName + "  " + f.getType().getDisplayName(true),
                                                                      null, //javascript for showing info
                                                                      false);
            proposals.add(p);
        }
    }

    /** Provide additional filters */
    protected boolean acceptProposal(DataType t) {
        // Subclasses may override this to narrow field proposals by type; the default rejects
        // nothing.
        return true;
    }
    	    
    /**
     * Proposes variables, implicit objects and tag library functions
     * @param startVarName - start of the name to propose.
     *                       can be empty string => all names 
     *                       are available to propose
     * @param proposals - collection of proposals
     */    
    private void proposeVarsAndFunctions(String startVarName, Collection proposals) {
        // Names come from three sources in turn: page variables visible at the partition's
        // document offset, implicit variables for this script id, and functions of bound tag
        // libraries.
        Range srcRng = new Range(getPartitionOffset(), 0);
        Range result = new Range();
        Range docRange = DocumentUtil.sourceToDocRange(getDocument(), srcRng, result);
        int elemOffset = docRange.mOffset;
        
        // Variables are gathered from the document without descending into script elements.
        ScriptElementFilter scriptElementFilter = new ScriptElementFilter();
        VariableIterator varIter = new VariableIterator(getDocument(), scriptElementFilter);
        varIter.setOffset(elemOffset);
        while (varIter.hasNext()) {
            Variable var = varIter.nextVar();
            if (startVarName.length() == 0 || var.getName().startsWith(startVarName)) {
                addVarProposal(var.getName(), startVarName, proposals);
            }
        }
      
        Collection implicitNames = mScriptingHandler.getWebApp().getImplicitVars(mScriptingHandler.getScriptId()).keySet();
        Iterator iter = implicitNames.iterator();
        while (iter.hasNext()) {
            String implicit = (String)iter.next();
            if (startVarName.length() == 0 || implicit.startsWith(startVarName)) {
                addVarProposal(implicit, startVarName, proposals);
            } 
        } 
        
        String startPrefix = null;
        String startFunction = null;
        // The typed text is split at ':' into a prefix filter and a function filter. Example:
        // "fn:le" gives prefix "fn" and function "le". Both "fn" and "fn:" give prefix "fn" with
        // no function filter, so all of that library's functions match.
        if (startVarName.length() > 0) {
            int colonIndex = startVarName.indexOf(':');
            if (colonIndex < 0) {
                startPrefix = startVarName;
            } else {
                startPrefix = startVarName.substring(0, colonIndex);
                if (colonIndex + 1 < startVarName.length()) {
                    startFunction = startVarName.substring(colonIndex + 1);
                    if (startFunction.length() == 0) {
                        startFunction = null;
                    }
                }
            }
        }
        
        List bindingList = getDocument().getTagLibBindings();
        int count = bindingList.size();
        // Bindings are visited from last to first, and only bindings to TLD libraries that declare
        // functions are used.
        for (int i= count-1; i>=0; i--) {
            TagLibBinding tlb = (TagLibBinding)bindingList.get(i);
            if (tlb == null || 
                tlb.getTagLibrary() instanceof TldTagLibrary == false || 
                ((TldTagLibrary)tlb.getTagLibrary()).hasFunctions() == false) {

                // Consider function tags only
                continue;
            }
            // The prefix is matched as a start, so "f" accepts every binding whose prefix begins
            // with f.
            if (startPrefix != null && tlb.getPrefix().startsWith(startPrefix) == false) {
                continue;
            }
            TldDocument doc = ((TldTagLibrary)tlb.getTagLibrary()).getTldDocument();
            List functions = doc.getFunctions();
            for (Iterator iterF = functions.iterator(); iterF.hasNext(); ) {
                FunctionElem fElem = (FunctionElem)iterF.next();
                if (startFunction == null || fElem.getName().startsWith(startFunction)) {
                    addFunctionProposal(fElem, tlb.getPrefix(), startVarName, proposals);
                }
            }
        }
    }
    
    private void addFunctionProposal(FunctionElem elem, String prefix, String startVarName, Collection result) {
        // Argument placeholders are added only when more text follows the name and that text is
        // not '('. If a '(' is already there, or the name ends the expression, only the name is
        // inserted. mIndex here is the index just past the name, as left by getProposals.
        boolean addArguments = mIndex < mExpression.length() && mExpression.charAt(mIndex) != '(';
        String fStr = prefix + ":" + elem.getName();
        if (addArguments) {
            fStr += getArguments(elem);
        }
        ContentAssistantProposal p = new ContentAssistantProposal(fStr, 
                                                                  mReplaceOffset,
                                                                  mReplaceLength, 
                                                                  fStr.length(),
                                                                  null,
                                                                  fStr,
                                                                  null, //javascript for showing info
                                                                  false);
        result.add(p);
    }

    private String getArguments(FunctionElem elem) {        
        // Builds a placeholder list from the signature's parameter types. Each type becomes the
        // lowercase class name from ObjectUtil.getClassName with "[]" written as "Array", so
        // "String[]" becomes "stringArray". With a null or empty parameter list the result is
        // "()".
        MethodSignatureParser parser = new MethodSignatureParser(elem.getFunctionSignature());
        String[] params = parser.getParameterTypes();
        if (params != null && params.length > 0) {
            StringBuffer resultBuffer = new StringBuffer();
            resultBuffer.append('(');
            for (int i=0; i<params.length; i++) {
                String t = ObjectUtil.getClassName(params[i]).toLowerCase();
                t = StringUtil.strReplace(t, "[]", "Array");
                resultBuffer.append(t);
                if (i < params.length-1) {
                    resultBuffer.append(',');
                }
            }
            resultBuffer.append(')');
            return resultBuffer.toString();
        }
        return "()";
    }

    private void addVarProposal(String name, String startVarName, Collection result) {
        // Display text and inserted text are both the plain name; startVarName is unused here
        // because the caller has already filtered by it.
        ContentAssistantProposal p = new ContentAssistantProposal(name, 
                                                                  mReplaceOffset,
                                                                  mReplaceLength, 
                                                                  name.length(),
                                                                  null,
                                                                  name,
                                                                  null, //javascript for showing info
                                                                  false);
         result.add(p);
    }
    
    /** Leaves out script elements with their subtrees, accepts any other element */
    private static class ScriptElementFilter implements ElementFilter {
        public int acceptElement(DocumentElement element) {
            if (element != null && element.getType() == DocumentElement.SCRIPT) { 
                return REJECT;
            } else {
                return ACCEPT;
            }
        }
    }
    
    /** additional characters after var*/
    static final char sVarPredeccessor[] = {
        '?', '+', '-', '*', '/', '%', '&', '|', '!', '=', '>', '<',',','(','['
    };

    /**
     * Replacement span in source coordinates, set by getProposals before any proposal is built and
     * copied into each one.
     */
    protected int mReplaceOffset;
    protected int mReplaceLength;
    /**
     * Start index in mExpression of the token under the caret.
     */
    int mStartIndex;
    /**
     * Scan cursor; getProposals moves it on past the rest of the name under the caret.
     */
    int mIndex;
    /**
     * Either -1 or COMPLETE_IDENTIFIER; only the latter yields proposals.
     */
    int mState;
    String mLastId;
    /**
     * Caret index relative to the partition start, as set by init.
     */
    int mELCompletionOffset;
    String mExpression;

    /** Complete var.field, scan current offset, extract var name compose proposals */
    private final int COMPLETE_IDENTIFIER             = 0;

    /**
     * Decides whether EL is allowed in the current tag and supplies the web app and script id used
     * for implicit variables.
     */
    private ELScriptingHandler mScriptingHandler;
        
}
