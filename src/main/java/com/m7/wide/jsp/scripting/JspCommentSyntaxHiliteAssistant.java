/*
 * Supplies the fixed default style name for JSP comment highlighting; everything else comes from
 * its superclass.
 */
package com.m7.wide.jsp.scripting;

import com.m7.wide.mldoc.assist.SyntaxHiliteAssistant;

public class JspCommentSyntaxHiliteAssistant extends SyntaxHiliteAssistant {

    public String getDefaultStyleName() { 
        return "serverScriptComment"; 
    }

}
