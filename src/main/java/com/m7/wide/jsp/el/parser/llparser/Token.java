/*
 * Holds one lexed EL token: its kind, its inclusive span as both lines and columns and 0-based
 * offsets, and its text. Tokens chain through next, so a parser can walk forward from any token it
 * keeps.
 */
package com.m7.wide.jsp.el.parser.llparser;

/**
 * One token of EL text. Offsets are 0-based and relative to the parsed string; endPos is inclusive.
 * Lines and columns are 1-based.
 */
public class Token
{
    /** The token kind, one of the kind constants of {@link ELParser}. */
    public int kind;

    /** Line and column of the first and the last character. */
    public int beginLine;
    public int beginColumn;
    public int endLine;
    public int endColumn;

    /** Offset of the first character and of the last character (inclusive). */
    public int startPos;
    public int endPos;

    /** The source text of the token. */
    public String image;

    /** The following token, or null. */
    public Token next;

    /**
     * Returns the source text of the token.
     */
    public String toString()
    {
        return image;
    }
}
