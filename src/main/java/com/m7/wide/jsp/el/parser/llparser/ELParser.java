/*
 * Turns EL template text into the node tree of the parser package in two passes. ExpressionString
 * reads the whole Reader into mText, tokenize scans it once into mTokens, and the grammar methods
 * then walk that list through peek, next, at and expect, with mIndex as the shared cursor. Each
 * grammar method handles one precedence layer and calls the next tighter one: expression, binary
 * levels 0 to 5, unary, value, then prefix or function. The line counters only move forward, so
 * ExpressionString must be called once per instance.
 */
package com.m7.wide.jsp.el.parser.llparser;

import com.m7.wide.jsp.el.parser.AndOperator;
import com.m7.wide.jsp.el.parser.ArraySuffix;
import com.m7.wide.jsp.el.parser.BinaryOperator;
import com.m7.wide.jsp.el.parser.BinaryOperatorExpression;
import com.m7.wide.jsp.el.parser.BooleanLiteral;
import com.m7.wide.jsp.el.parser.ComplexValue;
import com.m7.wide.jsp.el.parser.ConditionalExpression;
import com.m7.wide.jsp.el.parser.DivideOperator;
import com.m7.wide.jsp.el.parser.EmptyOperator;
import com.m7.wide.jsp.el.parser.EqualsOperator;
import com.m7.wide.jsp.el.parser.Expression;
import com.m7.wide.jsp.el.parser.ExpressionString;
import com.m7.wide.jsp.el.parser.ExpressionUtil;
import com.m7.wide.jsp.el.parser.FloatingPointLiteral;
import com.m7.wide.jsp.el.parser.FunctionInvocation;
import com.m7.wide.jsp.el.parser.GreaterThanOperator;
import com.m7.wide.jsp.el.parser.GreaterThanOrEqualsOperator;
import com.m7.wide.jsp.el.parser.IntegerLiteral;
import com.m7.wide.jsp.el.parser.LessThanOperator;
import com.m7.wide.jsp.el.parser.LessThanOrEqualsOperator;
import com.m7.wide.jsp.el.parser.MinusOperator;
import com.m7.wide.jsp.el.parser.ModulusOperator;
import com.m7.wide.jsp.el.parser.MultiplyOperator;
import com.m7.wide.jsp.el.parser.NamedValue;
import com.m7.wide.jsp.el.parser.NotEqualsOperator;
import com.m7.wide.jsp.el.parser.NotOperator;
import com.m7.wide.jsp.el.parser.NullLiteral;
import com.m7.wide.jsp.el.parser.OrOperator;
import com.m7.wide.jsp.el.parser.PlusOperator;
import com.m7.wide.jsp.el.parser.PropertySuffix;
import com.m7.wide.jsp.el.parser.StringLiteral;
import com.m7.wide.jsp.el.parser.UnaryMinusOperator;
import com.m7.wide.jsp.el.parser.UnaryOperator;
import com.m7.wide.jsp.el.parser.UnaryOperatorExpression;
import com.m7.wide.jsp.el.parser.ValueSuffix;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Recursive-descent parser for JSP 2.0 EL text: template text with <code>${...}</code> parts.
 * The whole input is split into tokens first; a lexical error ends the token list with an ERROR
 * token, which the parser reports when it reaches it. One instance parses one input.
 */
public class ELParser
{
    /** End of input. */
    public static final int EOF = 0;
    /** Template text outside <code>${...}</code>. */
    public static final int TEXT = 1;
    /** Identifier that is not a keyword. */
    public static final int IDENTIFIER = 2;
    /** Integer literal. */
    public static final int INTEGER = 3;
    /** Floating-point literal. */
    public static final int FLOAT = 4;
    /** String literal, quotes included. */
    public static final int STRING = 5;
    /** Punctuation or operator, including <code>${</code> and <code>}</code>. */
    public static final int SYMBOL = 6;
    /** Reserved word. */
    public static final int KEYWORD = 7;
    /** Text that is not a token; always the last token. */
    public static final int ERROR = 8;

    /**
     * Matched case-sensitively by isKeyword; these words lex as KEYWORD, so none of them can be a
     * variable, property or function name.
     */
    private static final List<String> sKeywords = Arrays.asList(new String[] {
        "and", "or", "not", "eq", "ne", "lt", "gt", "le", "ge", "div", "mod", "empty",
        "true", "false", "null", "instanceof" });
    /**
     * Tried before the single symbols, so <= is one token instead of < followed by an illegal =.
     */
    private static final List<String> sDoubleSymbols = Arrays.asList(new String[] {
        "==", "!=", "<=", ">=", "&&", "||" });
    /**
     * A lone =, & or | is not listed and so stops lexing with an illegal-character error; ${ and }
     * are handled separately.
     */
    private static final String sSingleSymbols = ".[](),:?+-*/%<>!";
    // Binary operators by precedence level, lowest first.
    private static final String[][] sBinaryLevels = {
        { "||", "or" },
        { "&&", "and" },
        { "==", "eq", "!=", "ne" },
        { "<", "lt", ">", "gt", "<=", "le", ">=", "ge" },
        { "+", "-" },
        { "*", "/", "div", "%", "mod" } };

    private Reader mReader;
    private String mText;
    /**
     * Filled completely by tokenize before parsing; it always ends with an EOF or an ERROR token,
     * which peek relies on.
     */
    private List<Token> mTokens = new ArrayList<Token>();
    /**
     * Can move past the last index once the final token is consumed; peek clamps it.
     */
    private int mIndex;
    /**
     * Last token returned by next; null until the first one, and passed by error to ParseException
     * and used by ExpressionString for endPos.
     */
    private Token mCurrent;
    /**
     * Set only by lexError, together with the ERROR token it describes.
     */
    private String mLexError;
    /**
     * Line tracking for lineAt: mLine is the 1-based line containing offset mLinePos, and
     * mLineStart is where that line begins.
     */
    private int mLine = 1;
    private int mLineStart;
    private int mLinePos;

    /**
     * Creates a parser over the given text.
     *
     * @param r the text to parse; it is read by {@link #ExpressionString()}.
     */
    public ELParser(Reader r)
    {
        // Nothing is read yet; the Reader is drained in ExpressionString.
        mReader = r;
    }

    /**
     * Tells whether a word is reserved in EL.
     *
     * @param id a word.
     * @return true for the EL keywords.
     */
    public static boolean isKeyword(String id)
    {
        return sKeywords.contains(id);
    }

    /**
     * Parses the whole input.
     *
     * @return the Expression itself when the input is exactly one <code>${...}</code>, otherwise an
     *         ExpressionString of the text parts (Strings) and expressions; never null.
     * @throws ParseException on a syntax or lexical error, or when the input cannot be read.
     */
    public Object ExpressionString() throws ParseException
    {
        // Reads in 1024-char chunks until read returns -1, so input of any length is taken whole.
        StringBuffer b = new StringBuffer();
        char[] buf = new char[1024];
        try
        {
            for (int n; (n = mReader.read(buf)) != -1; )
                b.append(buf, 0, n);
        }
        catch (IOException e)
        {
            // No token exists yet, so the exception carries none.
            throw new ParseException("Cannot read the expression: " + e.getMessage(), null);
        }
        mText = b.toString();
        // A lexical error does not fail here; it becomes an ERROR token that is reported only when
        // the parser reaches it, so an earlier syntax error is reported first.
        tokenize();

        // Kept for the ExpressionString position; for empty input it is the EOF token.
        Token first = peek(0);
        List<Object> elements = new ArrayList<Object>();
        // Since a TEXT token runs up to the next ${, two TEXT tokens never follow each other, and
        // anything else must be a complete ${ expression }.
        while (peek(0).kind != EOF)
        {
            if (peek(0).kind == TEXT)
            {
                elements.add(next().image);
                continue;
            }
            expect("${");
            elements.add(expression());
            expect("}");
        }
        // E.g. ${a} returns the NamedValue itself, while x${a} returns an ExpressionString of "x"
        // and a.
        if (elements.size() == 1 && elements.get(0) instanceof Expression)
            return elements.get(0);

        ExpressionString es = ExpressionUtil.setLocation(first, new ExpressionString(elements.toArray()));
        // An empty input consumes no token, so mCurrent stays null and endPos becomes -1.
        es.endPos = mCurrent == null ? -1 : mCurrent.endPos;
        return es;
    }

    // Expr := Or ( "?" Expr ":" Expr )?
    private Expression expression() throws ParseException
    {
        // The condition is the lowest binary level, so a || b ? c : d tests a || b.
        Expression condition = binary(0);
        if (!at(0, "?"))
            return condition;
        next();
        // Both branches recurse into expression, so a ? b : c ? d : e groups as a ? b : (c ? d :
        // e).
        Expression trueBranch = expression();
        expect(":");
        Expression falseBranch = expression();
        return new ConditionalExpression(condition, trueBranch, falseBranch);
    }

    // Level := Next ( op Next )*, with the operators of sBinaryLevels[level].
    private Expression binary(int level) throws ParseException
    {
        // Past the multiplicative level the operand is a unary expression.
        if (level == sBinaryLevels.length)
            return unary();
        // Operands are parsed one level tighter, so in a + b * c level 4 reads a, sees +, and
        // takes b * c whole as its second operand.
        Expression first = binary(level + 1);
        List<BinaryOperator> operators = new ArrayList<BinaryOperator>();
        List<Expression> operands = new ArrayList<Expression>();
        // A chain at one level stays flat: a - b - c gives one node with first a, operators [-, -]
        // and operands [b, c].
        while (atAny(sBinaryLevels[level]))
        {
            operators.add(binaryOperator(next()));
            operands.add(binary(level + 1));
        }
        // A lone operand is returned as is, without a wrapper node.
        return operators.isEmpty() ? first : new BinaryOperatorExpression(first, operators, operands);
    }

    private BinaryOperator binaryOperator(Token t)
    {
        // Symbol and word forms build the same class, e.g. && and and.
        switch (t.image)
        {
        case "||": case "or": return new OrOperator(t);
        case "&&": case "and": return new AndOperator(t);
        case "==": case "eq": return new EqualsOperator(t);
        case "!=": case "ne": return new NotEqualsOperator(t);
        case "<": case "lt": return new LessThanOperator(t);
        case ">": case "gt": return new GreaterThanOperator(t);
        case "<=": case "le": return new LessThanOrEqualsOperator(t);
        case ">=": case "ge": return new GreaterThanOrEqualsOperator(t);
        case "+": return new PlusOperator(t);
        case "-": return new MinusOperator(t);
        case "*": return new MultiplyOperator(t);
        case "/": case "div": return new DivideOperator(t);
        // Only % and mod remain, because this is called only after atAny matched an image from
        // sBinaryLevels.
        default: return new ModulusOperator(t);
        }
    }

    // Unary := ( "-" | "!" | "not" | "empty" )* Value
    private Expression unary() throws ParseException
    {
        List<UnaryOperator> operators = new ArrayList<UnaryOperator>();
        // Operators are kept in source order, so - not a lists the minus first, as the outermost.
        while (atAny(new String[] { "-", "!", "not", "empty" }))
        {
            Token t = next();
            if (t.image.equals("-"))
                operators.add(new UnaryMinusOperator(t));
            else if (t.image.equals("empty"))
                operators.add(new EmptyOperator(t));
            else
                operators.add(new NotOperator(t));
        }
        // Exactly one value follows the operators; a trailing operator with nothing after it fails
        // in prefix.
        Expression operand = value();
        return operators.isEmpty() ? operand : new UnaryOperatorExpression(operators, operand);
    }

    // Value := Prefix ( "." Identifier | "[" Expr "]" )*
    private Expression value() throws ParseException
    {
        Expression prefix = prefix();
        List<ValueSuffix> suffixes = new ArrayList<ValueSuffix>();
        // Suffixes are kept left to right, e.g. a.b[0] yields a PropertySuffix b and then an
        // ArraySuffix holding 0.
        while (atAny(new String[] { ".", "[" }))
        {
            Token t = next();
            if (t.image.equals("."))
            {
                // A keyword is not an IDENTIFIER, so a.empty fails here.
                if (peek(0).kind != IDENTIFIER)
                    throw error("a property name");
                Token name = next();
                suffixes.add(ExpressionUtil.setLocation(name, new PropertySuffix(name.image)));
            }
            else
            {
                // The index may be any full expression, conditionals included; its span starts at
                // [ and ends at ].
                ArraySuffix suffix = new ArraySuffix(expression());
                ExpressionUtil.setLocation(t, suffix);
                suffix.endPos = expect("]").endPos;
                suffixes.add(suffix);
            }
        }
        return suffixes.isEmpty() ? prefix : new ComplexValue(prefix, suffixes);
    }

    // Prefix := Literal | "(" Expr ")" | Function | Identifier
    private Expression prefix() throws ParseException
    {
        Token t = peek(0);
        Expression e;
        // Parentheses add no node; the inner expression is returned with its own span.
        if (at(0, "("))
        {
            next();
            e = expression();
            expect(")");
            return e;
        }
        // Up to four tokens of lookahead: f( or ns:f( starts a function call, while an identifier
        // without them is a named value.
        if (t.kind == IDENTIFIER
            && (at(1, "(") || (at(1, ":") && peek(2).kind == IDENTIFIER && at(3, "("))))
            return function();

        if (t.kind == IDENTIFIER)
            e = new NamedValue(t.image);
        else if (t.kind == INTEGER)
            e = new IntegerLiteral(t.image);
        else if (t.kind == FLOAT)
            e = new FloatingPointLiteral(t.image);
        else if (t.kind == STRING)
            e = new StringLiteral(t.image);
        else if (at(0, "true") || at(0, "false"))
            e = new BooleanLiteral(t.image.equals("true"));
        else if (at(0, "null"))
            e = new NullLiteral();
        else
            throw error("an expression");
        // The token is consumed only after the node is built, and its position is then applied to
        // the node.
        return ExpressionUtil.setLocation(next(), e);
    }

    // Function := ( Identifier ":" )? Identifier "(" ( Expr ( "," Expr )* )? ")"
    private Expression function() throws ParseException
    {
        // With a prefix, this first identifier is the namespace part of the name.
        Token first = next();
        StringID name = ExpressionUtil.setLocation(first, new StringID(first.image));
        if (at(0, ":"))
        {
            next();
            // The lookahead in prefix already proved this is an IDENTIFIER.
            Token local = next();
            // The combined name keeps both parts, each with its own position.
            name = new StringID(name, ExpressionUtil.setLocation(local, new StringID(local.image)));
        }
        expect("(");
        List<Expression> args = new ArrayList<Expression>();
        // An empty argument list is allowed.
        if (!at(0, ")"))
        {
            args.add(expression());
            while (at(0, ","))
            {
                next();
                args.add(expression());
            }
            // Reports both valid continuations, e.g. for f(a b).
            if (!at(0, ")"))
                throw error("\",\" or \")\"");
        }
        Token close = expect(")");
        FunctionInvocation fi = new FunctionInvocation(name, args);
        // The call spans from the first name token through the closing parenthesis.
        ExpressionUtil.setLocation(first, fi);
        fi.endPos = close.endPos;
        return fi;
    }

    /////////////////////////////////////////////////////////////////////
    //
    // Token access

    private Token peek(int k)
    {
        // Clamps to the last token, EOF or ERROR, so looking or reading past the end keeps
        // returning it instead of throwing.
        return mTokens.get(Math.min(mIndex + k, mTokens.size() - 1));
    }

    private Token next()
    {
        // Remembered for error positions and ExpressionString.endPos.
        mCurrent = peek(0);
        mIndex++;
        return mCurrent;
    }

    private boolean at(int k, String image)
    {
        Token t = peek(k);
        // Only SYMBOL and KEYWORD tokens match, so a string literal such as '+' or an identifier
        // never counts as an operator.
        return (t.kind == SYMBOL || t.kind == KEYWORD) && t.image.equals(image);
    }

    private boolean atAny(String[] images)
    {
        for (int i = 0; i < images.length; i++)
        {
            if (at(0, images[i]))
                return true;
        }
        return false;
    }

    private Token expect(String image) throws ParseException
    {
        if (!at(0, image))
            throw error("\"" + image + "\"");
        return next();
    }

    private ParseException error(String expected)
    {
        Token t = peek(0);
        // A lexical error replaces the syntax message, since the ERROR token marks where the text
        // stopped being tokenizable.
        if (t.kind == ERROR)
            return new ParseException(mLexError, mCurrent);
        String found = t.kind == EOF ? "end of input"
            : "\"" + t.image + "\" at line " + t.beginLine + ", column " + t.beginColumn;
        return new ParseException("Encountered " + found + "; expected " + expected, mCurrent);
    }

    /////////////////////////////////////////////////////////////////////
    //
    // Lexer

    private void tokenize()
    {
        int len = mText.length();
        // Two modes: outside ${ } the text up to the next ${ is one TEXT token; inside, whitespace
        // is skipped and real tokens are built.
        boolean inExpr = false;
        int pos = 0;
        while (true)
        {
            // Template text keeps its whitespace; only whitespace inside an expression is skipped.
            while (inExpr && pos < len && Character.isWhitespace(mText.charAt(pos)))
                pos++;
            if (pos >= len)
            {
                // EOF gets the empty span len to len-1, so its image is the empty string, also for
                // empty input.
                addToken(EOF, len, len - 1);
                return;
            }
            int start = pos;
            char c = mText.charAt(pos);
            int kind = SYMBOL;
            if (!inExpr)
            {
                // The ${ token is a SYMBOL and switches to expression mode.
                if (mText.startsWith("${", pos))
                {
                    pos += 2;
                    inExpr = true;
                }
                else
                {
                    // A $ or } in template text is plain text, e.g. a}b${x} gives TEXT a}b, then
                    // ${, x and }.
                    pos = mText.indexOf("${", pos);
                    pos = pos < 0 ? len : pos;
                    kind = TEXT;
                }
            }
            else if (c == '}')
            {
                // The first } ends expression mode; { is no symbol, so braces cannot nest inside
                // an expression.
                pos++;
                inExpr = false;
            }
            else if (Character.isJavaIdentifierStart(c))
            {
                // Identifier characters follow Java's rules; the whole word is then checked
                // against the keywords.
                while (++pos < len && Character.isJavaIdentifierPart(mText.charAt(pos)))
                    ;
                kind = isKeyword(mText.substring(start, pos)) ? KEYWORD : IDENTIFIER;
            }
            else if (isDigit(pos) || (c == '.' && isDigit(pos + 1)))
            {
                // [0-9]* ( "." [0-9]* )? ( [eE] [+-]? [0-9]+ )?
                kind = INTEGER;
                // Traces: 12 is an INTEGER, .5 and 3. are FLOATs, and 1e5 is a FLOAT through the
                // exponent branch.
                pos = skipDigits(pos);
                if (pos < len && mText.charAt(pos) == '.')
                {
                    kind = FLOAT;
                    pos = skipDigits(pos + 1);
                }
                if (pos < len && (mText.charAt(pos) == 'e' || mText.charAt(pos) == 'E'))
                {
                    int exp = pos + 1;
                    if (exp < len && (mText.charAt(exp) == '+' || mText.charAt(exp) == '-'))
                        exp++;
                    // The exponent is taken only with a digit, so in 1e the 1 stays an INTEGER and
                    // e becomes the next identifier token.
                    if (isDigit(exp))
                    {
                        kind = FLOAT;
                        pos = skipDigits(exp);
                    }
                }
            }
            else if (c == '"' || c == '\'')
            {
                // A backslash escapes a backslash or either quote; a quote after it does not close.
                for (pos++; pos < len && mText.charAt(pos) != c; pos++)
                {
                    // A backslash as the last character is not checked; the loop then ends at the
                    // end of text and the literal counts as unterminated.
                    if (mText.charAt(pos) == '\\' && pos + 1 < len)
                    {
                        // Moves onto the escaped character, so the loop's own increment steps past
                        // it and an escaped quote does not close the string.
                        if ("\\'\"".indexOf(mText.charAt(++pos)) < 0)
                        {
                            lexError("Invalid escape sequence \"" + mText.substring(pos - 1, pos + 1)
                                     + "\" in string literal", start, pos);
                            // Lexing stops here; the ERROR token stays last and no EOF follows.
                            return;
                        }
                    }
                }
                if (pos >= len)
                {
                    lexError("Unterminated string literal", start, len - 1);
                    return;
                }
                pos++;
                kind = STRING;
            }
            else if (pos + 1 < len && sDoubleSymbols.contains(mText.substring(pos, pos + 2)))
            {
                pos += 2;
            }
            else if (sSingleSymbols.indexOf(c) >= 0)
            {
                pos++;
            }
            else
            {
                // Any other character inside an expression, e.g. # or a lone =, ends lexing with a
                // one-character ERROR token.
                lexError("Illegal character \"" + c + "\"", start, start);
                return;
            }
            // pos is one past the token, so the inclusive end is pos - 1.
            addToken(kind, start, pos - 1);
        }
    }

    private boolean isDigit(int pos)
    {
        // Only ASCII 0 to 9 counts, and an offset at or past the end is not a digit.
        return pos < mText.length() && mText.charAt(pos) >= '0' && mText.charAt(pos) <= '9';
    }

    private int skipDigits(int pos)
    {
        while (isDigit(pos))
            pos++;
        return pos;
    }

    private void lexError(String message, int start, int end)
    {
        Token t = addToken(ERROR, start, end);
        mLexError = message + " at line " + t.beginLine + ", column " + t.beginColumn;
    }

    private Token addToken(int kind, int start, int end)
    {
        Token t = new Token();
        t.kind = kind;
        t.startPos = start;
        t.endPos = end;
        // end is inclusive, hence end + 1.
        t.image = mText.substring(start, end + 1);
        t.beginLine = lineAt(start);
        // Columns are 1-based from the line start lineAt just advanced to; after lineAt(end),
        // endColumn is measured from the end line's start.
        t.beginColumn = start - mLineStart + 1;
        t.endLine = lineAt(end);
        t.endColumn = end - mLineStart + 1;
        // Tokens are also chained through next, in the same order as the list.
        if (!mTokens.isEmpty())
            mTokens.get(mTokens.size() - 1).next = t;
        mTokens.add(t);
        return t;
    }

    // Line of the given offset; offsets must come in increasing order.
    private int lineAt(int pos)
    {
        for (; mLinePos < pos; mLinePos++)
        {
            if (mText.charAt(mLinePos) == '\n')
            {
                mLine++;
                mLineStart = mLinePos + 1;
            }
        }
        return mLine;
    }
}
