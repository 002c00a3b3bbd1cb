// Stand-in for Jira's API type com.atlassian.jira.jql.operand.QueryLiteral: one value a JQL function produces (a string or
// a number), with the operand it came from.
package com.atlassian.jira.jql.operand;

import com.atlassian.query.operand.Operand;

import java.util.Objects;

public final class QueryLiteral {

    private final Operand sourceOperand;
    private final String stringValue;
    private final Long longValue;

    public QueryLiteral(Operand sourceOperand, String stringValue) {
        this.sourceOperand = Objects.requireNonNull(sourceOperand);
        this.stringValue = stringValue;
        this.longValue = null;
    }

    public QueryLiteral(Operand sourceOperand, Long longValue) {
        this.sourceOperand = Objects.requireNonNull(sourceOperand);
        this.stringValue = null;
        this.longValue = longValue;
    }

    public Operand getSourceOperand() {
        return sourceOperand;
    }

    public String getStringValue() {
        return stringValue;
    }

    public Long getLongValue() {
        return longValue;
    }

    /** True when the literal holds no value. */
    public boolean isEmpty() {
        return stringValue == null && longValue == null;
    }

    /** The value as text: the string, the number, or null when empty. */
    public String asString() {
        return longValue != null ? longValue.toString() : stringValue;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof QueryLiteral other && sourceOperand.equals(other.sourceOperand)
                && Objects.equals(stringValue, other.stringValue) && Objects.equals(longValue, other.longValue);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sourceOperand, stringValue, longValue);
    }

    @Override
    public String toString() {
        return isEmpty() ? "EMPTY" : asString();
    }
}
