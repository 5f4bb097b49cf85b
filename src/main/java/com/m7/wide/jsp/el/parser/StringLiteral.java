/*
 * Literal for a quoted string token, plus two static helpers that produce EL token text from raw
 * Java strings. toIdentifierToken applies the same identifier and keyword rules as the ELParser
 * lexer, so its result lexes as one IDENTIFIER or one STRING token.
 */
package com.m7.wide.jsp.el.parser;

import com.m7.wide.jsp.el.parser.llparser.ELParser;

/**
 * <p>StringLiteral class. It keeps the quoted source text of the token.</p>
 *
 */
public class StringLiteral extends Literal {

    /**
     * <p>Constructor for StringLiteral.</p>
     *
     * @param image the quoted source text, e.g. <code>"abc"</code> or <code>'it\'s'</code>.
     */
    public StringLiteral(String image) {
        super(image);
    }

    /**
     * <p>Returns <code>name</code> unchanged when it is a legal EL identifier that is not a reserved
     * word, and otherwise as a string token (see {@link #toStringToken(String)}).</p>
     *
     * @param name a {@link java.lang.String} object.
     * @return a {@link java.lang.String} object.
     */
    public static String toIdentifierToken(String name) {
        // Empty names and keywords such as empty or and are never left bare; e.g. my-name fails at
        // the hyphen in the loop below and comes back quoted.
        boolean legal = name.length() > 0 && Character.isJavaIdentifierStart(name.charAt(0))
            && !ELParser.isKeyword(name);
        for (int i = 1; legal && i < name.length(); i++) {
            legal = Character.isJavaIdentifierPart(name.charAt(i));
        }
        return legal ? name : toStringToken(name);
    }

    /**
     * <p>Returns <code>value</code> as a double-quoted string token, with <code>\</code> and
     * <code>"</code> escaped by a backslash.</p>
     *
     * @param value a {@link java.lang.String} object.
     * @return a {@link java.lang.String} object.
     */
    public static String toStringToken(String value) {
        StringBuffer b = new StringBuffer("\"");
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Only these two are escaped, and the lexer accepts a backslash before either, so any
            // value reads back as one STRING token; e.g. a"b becomes "a\"b".
            if (c == '\\' || c == '"') {
                b.append('\\');
            }
            b.append(c);
        }
        return b.append('"').toString();
    }
}
