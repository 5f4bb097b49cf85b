/*
 * Compiles a JSP document only when it needs it. startValidation resets the flag, and validateElem
 * sets it on the first script element or server-script expression and then ignores later elements.
 * validateDocument runs JspCompiler and adds its messages when the flag is set and the
 * validation.compile property, true by default, is not false.
 */
package com.m7.wide.eclipse.jsp;

import com.m7.wide.FileMessage;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentValidator;
import com.m7.wide.mldoc.elemkit.ExpressionElem;

import java.util.List;

public class JavaValidator implements DocumentValidator
{
    private boolean mNeedsValidation;
    
    public JavaValidator()
    {
    }

    public void startValidation(Document document)
    {
        mNeedsValidation = false;
    }

    public void validateElem(DocumentElement elem, List<FileMessage> messages)
    {
        if(mNeedsValidation){
            return;
        }

        if(elem.getType() == DocumentElement.SCRIPT ||
            (elem instanceof ExpressionElem && ((ExpressionElem)elem).isServerScript()))
        {
            mNeedsValidation = true;
        }
    }

    public void validateDocument(Document document, final List messages)
    {
        if(mNeedsValidation && 
            document.getContentProperties().getBooleanProperty("validation.compile", true))
        {
            JspCompiler compiler = new JspCompiler(document);
            messages.addAll(compiler.compile());
        }
    }
}
