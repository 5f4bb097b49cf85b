/*
 * Carries an EL parse error together with the last token read, replacing a missing token with an
 * empty sentinel so that callers can always take currentToken.endPos + 1 as the offset where the
 * error lies.
 */
package com.m7.wide.jsp.el.parser.llparser;

/**
 * A syntax or lexical error in EL text.
 */
public class ParseException extends Exception
{
    /**
     * The last token consumed before the error; never null. When nothing was consumed it is a
     * sentinel token with startPos = endPos = -1, so that <code>endPos + 1</code> is offset 0.
     */
    public Token currentToken;

    /**
     * Creates the exception.
     *
     * @param message what was found and what was expected.
     * @param current the last token consumed, or null when nothing was consumed.
     */
    public ParseException(String message, Token current)
    {
        super(message);
        if (current == null)
        {
            current = new Token();
            current.startPos = -1;
            current.endPos = -1;
            current.image = "";
        }
        currentToken = current;
    }
}
