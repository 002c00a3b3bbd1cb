// Stand-in for Atlassian's com.atlassian.query.operand.Operand: the right-hand side of a JQL terminal clause.
package com.atlassian.query.operand;

public interface Operand {

    /** The operand as JQL text, e.g. "abc" (quoted), 10000, ("a", "b"), EMPTY or fn("x"). */
    String getDisplayString();

    /** Quotes a JQL string value, escaping backslashes and double quotes. */
    static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
