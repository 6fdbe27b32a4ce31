// Stand-in for the KSQL translator of the platform: a token of its SQL lexer.
package kd.bos.ksql.parser;

public class Token {

    /** A block comment, returned only by a lexer that keeps comments. */
    public static final int COMMENT = 0;
    /** A keyword or a name, possibly qualified (a.b) or quoted ([a], "a", `a`). */
    public static final int IDENTIFIER = 3;
    public static final int STRING = 4;
    public static final int NUMBER = 5;
    /** An operator, parenthesis, comma, semicolon or parameter mark. */
    public static final int PUNCTUATION = 6;
    public static final int EOF = 12;
    /** A comment from -- to the end of the line, returned only by a lexer that keeps comments. */
    public static final int LINE_COMMENT = 14;

    public final int type;
    /** The text without the quotes of quoted names; empty at EOF. */
    public final String value;
    private final String orgValue;

    public Token(int type, String value, String orgValue) {
        this.type = type;
        this.value = value;
        this.orgValue = orgValue;
    }

    /** The text as written in the SQL. */
    public String getOrgValue() {
        return orgValue;
    }

    @Override
    public String toString() {
        return type + ":" + orgValue;
    }
}
