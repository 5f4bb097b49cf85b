package com.m7.wide.mldoc.assist;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;

/**
 * A scripting language embedded in a document type, from its prefix to its suffix: the parser
 * asks it to parse each script, editors ask it for assistants.
 */
public interface DocumentScriptingHandler {

    /**
     * @return the language's id
     */
    String getScriptId();

    /**
     * Parses the script text[offset, offset + len), which starts with the prefix and ends with
     * the suffix, found in body text (attrName null, contextElem the enclosing element) or in
     * the value of attribute attrName of the tag contextElem.
     *
     * @return the element of the script, or null when it is not the handler's
     */
    DocumentElement parse(String text, int offset, int len, Document d, DocumentElement contextElem,
                          String attrName);

    /**
     * @return the text that starts a script
     */
    String getScriptPrefix();

    /**
     * @return the text that ends a script
     */
    String getScriptSuffix();

    /**
     * @return the characters that delimit the language's literals, or null; a suffix inside a
     * literal does not end the script
     */
    String getLiteralDelimiters();

    /**
     * @return the escape character inside literals, or 0
     */
    char getLiteralEscapeChar();

    /**
     * @return how to scan a script, or null to scan it plainly
     */
    ScanInfo getScanInfo(String scriptText);

    /**
     * @return the highlighter of the language, or null
     */
    SyntaxHiliteAssistant getSyntaxAssistant();

    /**
     * @return the content assistant of the language, or null
     */
    ContentAssistant getContentAssistant();

    /**
     * @return the navigation assistant of the language, or null
     */
    NavigationAssistant getNavigationAssistant();
}
