// Stand-in for the KSQL translator of the platform: a small SQL lexer. It splits SQL into the
// tokens of Token, and is enough to read the verb and the table names of a statement.
package kd.bos.ksql.parser;

public class Lexer {

    private final String sql;
    private final boolean skipComments;
    private int pos;

    /**
     * @param skipComments true to drop comments; false to return them as COMMENT / LINE_COMMENT tokens
     */
    public Lexer(String sql, boolean skipComments) {
        this.sql = sql;
        this.skipComments = skipComments;
    }

    /** The next token; at the end, and on every later call, an EOF token. */
    public Token next() {
        while (true) {
            while (pos < sql.length() && Character.isWhitespace(sql.charAt(pos))) {
                pos++;
            }
            if (pos >= sql.length()) {
                return new Token(Token.EOF, "", "");
            }
            int start = pos;
            int type = scan();
            String text = sql.substring(start, pos);
            if (type == Token.COMMENT || type == Token.LINE_COMMENT) {
                if (skipComments) {
                    continue;
                }
                return new Token(type, text, text);
            }
            return new Token(type, type == Token.IDENTIFIER ? text.replaceAll("[\\[\\]\"`]", "") : text, text);
        }
    }

    /** Moves pos past the token that starts there and gives its type. */
    private int scan() {
        char c = sql.charAt(pos);
        if (startsWith("/*")) {
            int end = sql.indexOf("*/", pos + 2);
            pos = end < 0 ? sql.length() : end + 2;
            return Token.COMMENT;
        }
        if (startsWith("--")) {
            int end = sql.indexOf('\n', pos);
            pos = end < 0 ? sql.length() : end;
            return Token.LINE_COMMENT;
        }
        if (c == '\'' || ((c == 'N' || c == 'n') && peek(1) == '\'')) {
            if (c != '\'') {
                pos++; // the N of N'...'
            }
            do {
                int end = sql.indexOf('\'', pos + 1);
                pos = end < 0 ? sql.length() : end + 1;
            } while (peek(0) == '\''); // '' is a quote inside the string
            return Token.STRING;
        }
        if (Character.isDigit(c) || (c == '.' && Character.isDigit(peek(1)))) {
            while (Character.isDigit(peek(0)) || peek(0) == '.') {
                pos++;
            }
            if ((peek(0) == 'e' || peek(0) == 'E')
                    && (Character.isDigit(peek(1)) || ((peek(1) == '+' || peek(1) == '-') && Character.isDigit(peek(2))))) {
                pos += 2;
                while (Character.isDigit(peek(0))) {
                    pos++;
                }
            }
            return Token.NUMBER;
        }
        if (isNameStart(c)) {
            scanNamePart();
            while (peek(0) == '.' && isNameStart(peek(1))) {
                pos++;
                scanNamePart();
            }
            return Token.IDENTIFIER;
        }
        for (String op : new String[] {"<=", ">=", "<>", "!=", "||"}) {
            if (startsWith(op)) {
                pos += 2;
                return Token.PUNCTUATION;
            }
        }
        pos++;
        return Token.PUNCTUATION;
    }

    private void scanNamePart() {
        char c = sql.charAt(pos);
        char close = c == '[' ? ']' : c == '"' || c == '`' ? c : 0;
        if (close != 0) {
            int end = sql.indexOf(close, pos + 1);
            pos = end < 0 ? sql.length() : end + 1;
            return;
        }
        while (pos < sql.length() && isNamePart(sql.charAt(pos))) {
            pos++;
        }
    }

    private static boolean isNameStart(char c) {
        return Character.isLetter(c) || c == '_' || c == '#' || c == '@' || c == '[' || c == '"' || c == '`';
    }

    private static boolean isNamePart(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '#' || c == '@' || c == '$';
    }

    private boolean startsWith(String s) {
        return sql.startsWith(s, pos);
    }

    private char peek(int ahead) {
        return pos + ahead < sql.length() ? sql.charAt(pos + ahead) : 0;
    }
}
