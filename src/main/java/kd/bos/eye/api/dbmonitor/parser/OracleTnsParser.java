/*
 * Recursive-descent parser that turns a TNS descriptor such as
 * (DESCRIPTION=(ADDRESS=(HOST=h)(PORT=1521))) into an OracleTnsNode tree. A single cursor, pos,
 * only moves forward through the trimmed source, and each read helper leaves it on the next unread
 * character. For that reason the helpers must be called in grammar order, and an instance parses
 * once. Each node holds either parenthesised children or a scalar value, never both.
 */
package kd.bos.eye.api.dbmonitor.parser;

public class OracleTnsParser {
    private String source;
    private int pos = 0;
    private int length;

    public OracleTnsParser(String source) {
        // Null input becomes an empty string, so parse returns null instead of failing.
        this.source = source != null ? source.trim() : "";
        this.length = this.source.length();
    }

    public OracleTnsNode parse() {
        skipWhitespace();
        // Input that does not start with '(' after whitespace yields null, and text after the
        // first complete node is ignored.
        if (pos < length && source.charAt(pos) == '(') {
            return parseNode();
        }
        return null;
    }

    private OracleTnsNode parseNode() {
        match('(');
        String key = readKey();
        OracleTnsNode node = new OracleTnsNode(key);
        skipWhitespace();
        match('=');
        skipWhitespace();
        // At end of input peek returns 0, which takes the value branch: the value is empty and
        // match(')') then throws.
        char nextChar = peek();
        if (nextChar == '(') {
            // Consumes sibling groups such as (HOST=a)(PORT=1) until the next character is not
            // '(', which is normally the parent's ')'.
            while (peek() == '(') {
                OracleTnsNode child = parseNode();
                node.addChild(child);
                skipWhitespace();
            }
        } else {
            String value = parseValue();
            node.setValue(value);
        }
        match(')');
        return node;
    }

    private String parseValue() {
        skipWhitespace();
        if (pos >= length) return "";
        char c = peek();
        if (c == '"') {
            return readQuotedString();
        } else {
            return readUnquotedString();
        }
    }

    private String readQuotedString() {
        pos++;
        StringBuilder sb = new StringBuilder();
        while (pos < length) {
            char c = source.charAt(pos);
            if (c == '"') {
                break;
            }
            sb.append(c);
            pos++;
        }
        // An unterminated quote takes the rest of the input as the value, and the closing quote is
        // consumed only if it is present.
        if (pos < length && source.charAt(pos) == '"') {
            pos++;
        }
        return sb.toString();
    }

    private String readUnquotedString() {
        int start = pos;
        while (pos < length) {
            char c = source.charAt(pos);
            // An unquoted value stops at the first ')', so it cannot contain one, and surrounding
            // spaces are trimmed: "HOST= db1 )" gives "db1".
            if (c == ')') {
                break;
            }
            pos++;
        }
        return source.substring(start, pos).trim();
    }

    private String readKey() {
        skipWhitespace();
        int start = pos;
        while (pos < length) {
            char c = source.charAt(pos);
            // A key ends at '=', whitespace or ')', so "(=x)" gives an empty key.
            if (c == '=' || Character.isWhitespace(c) || c == ')') {
                break;
            }
            pos++;
        }
        return source.substring(start, pos);
    }

    private char peek() {
        if (pos >= length) return 0;
        return source.charAt(pos);
    }

    private void match(char expected) {
        skipWhitespace();
        if (pos < length && source.charAt(pos) == expected) {
            pos++;
        } else {
            throw new RuntimeException("Syntax Error: Expected '" + expected + "' at position " + pos + ", found '" + peek() + "'");
        }
    }

    private void skipWhitespace() {
        while (pos < length && Character.isWhitespace(source.charAt(pos))) {
            pos++;
        }
    }
}
