package com.m7.wide.jsp.scripting;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.assist.ContentAssistant;
import com.m7.wide.mldoc.assist.DocumentScriptingHandler;
import com.m7.wide.mldoc.assist.NavigationAssistant;
import com.m7.wide.mldoc.assist.ScanInfo;
import com.m7.wide.mldoc.assist.SyntaxHiliteAssistant;
import com.m7.wide.mldoc.elemkit.ExternalVarDeclElem;
import com.m7.wide.mldoc.parser.Scanner;
import com.m7.wide.mldoc.parser.ScannerTagInfo;

import java.util.Map;

public class JspCommentScriptingHandler implements DocumentScriptingHandler {

    public String getScriptId() {
        return JSP_COMMENT; 
    }

    public ScanInfo getScanInfo(String script) {
        return null;
    }

    private String getCommentTagStr(String commentStr) {
        boolean found = false;
        if(commentStr.indexOf("externalVar ") > 0) {
            found = true;
        } else {
            for(int i = 0; i < TAG_NAMES.length; i++) {
                if(commentStr.indexOf("workshop:" + TAG_NAMES[i]) > 0 ||
                   commentStr.indexOf("nitrox:" + TAG_NAMES[i]) > 0) {
                    found = true;
                    break;
                }
            }
        }
        if(!found) return null;
        // remove the comment tags
        String tagStr = commentStr.substring(JSP_COMMENT_PREFIX.length(),
            commentStr.length() - JSP_COMMENT_SUFFIX.length()).trim();
        if(tagStr.charAt(0) != '<') {
            tagStr = "<" + tagStr + ">";
        }
        return tagStr;
    }

    private void setContentProperty(Document document, Map attributes) {
        String name = (String)attributes.get(PROP_NAME);
        if(name != null && name.length() != 0) {
            String value = (String)attributes.get(PROP_VAL);
            if(value != null && value.length() != 0) {
                document.getContentProperties().setProperty(name, value);
            }
        }
    }

    public DocumentElement parse(String script, int offset, int len, 
                                 Document document,
                                 DocumentElement parentElem, String attrName) {

        ExternalVarDeclElem elem = null;
        if(script.startsWith(JSP_COMMENT_PREFIX, offset) &&
           script.startsWith(JSP_COMMENT_SUFFIX, offset +
           len - JSP_COMMENT_SUFFIX.length())) {
            String parsedTag = script.substring(offset, offset + len);
            String tagStr = getCommentTagStr(parsedTag);
            if(tagStr != null) {
                ScannerTagInfo scannerInfo = Scanner.scanTag(tagStr, document);
                String tagName = scannerInfo.getName();
                Map attributes = scannerInfo.getAttributes();
                if("var".equals(tagName) ||
                   "externalVar".equals(tagName)) {
                    elem = ExternalVarDeclElem.newExternalVarDeclElem(
                            document, attributes);
                } else if(SET_PROPERTY.equals(tagName)) {
                    setContentProperty(document, attributes);
                }
            }

            return (elem != null) ? elem 
                                  : document.createElement(DocumentElement.COMMENT);
        } else {
            return null;
        }
    }

    public String getScriptPrefix() { return JSP_COMMENT_PREFIX; }

    public String getScriptSuffix() { return JSP_COMMENT_SUFFIX; }

    public String getLiteralDelimiters() { return null; }
    public char getLiteralEscapeChar() { return '\u0000'; }

    public SyntaxHiliteAssistant getSyntaxAssistant() {
        if(mSyntaxAssistant == null) 
            mSyntaxAssistant = new JspCommentSyntaxHiliteAssistant();
        return mSyntaxAssistant;
    }

    public ContentAssistant getContentAssistant() { return null; }

    public NavigationAssistant getNavigationAssistant() { return null; }

    public static final String JSP_COMMENT = "jsp-comment";

    private static final String JSP_COMMENT_PREFIX = "<%--";
    private static final String JSP_COMMENT_SUFFIX = "--%>";

    private JspCommentSyntaxHiliteAssistant mSyntaxAssistant;

    // list of tag names to parse in the comments
    private static final String[] TAG_NAMES = { "var", "set-property" };

    private static final String SET_PROPERTY = "set-property";

    // set-property attribute names
    private static final String PROP_NAME = "property";
    private static final String PROP_VAL = "value";
}
