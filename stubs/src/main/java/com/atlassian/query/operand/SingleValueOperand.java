// Stand-in for Atlassian's com.atlassian.query.operand.SingleValueOperand: one string or number value of a JQL clause.
package com.atlassian.query.operand;

import java.util.Objects;

public final class SingleValueOperand implements Operand {

    private final String stringValue;
    private final Long longValue;

    public SingleValueOperand(String stringValue) {
        this.stringValue = Objects.requireNonNull(stringValue);
        this.longValue = null;
    }

    public SingleValueOperand(Long longValue) {
        this.stringValue = null;
        this.longValue = Objects.requireNonNull(longValue);
    }

    /** The string value, or null when the operand holds a number. */
    public String getStringValue() {
        return stringValue;
    }

    /** The number value, or null when the operand holds a string. */
    public Long getLongValue() {
        return longValue;
    }

    @Override
    public String getDisplayString() {
        return longValue != null ? longValue.toString() : Operand.quote(stringValue);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SingleValueOperand other
                && Objects.equals(stringValue, other.stringValue) && Objects.equals(longValue, other.longValue);
    }

    @Override
    public int hashCode() {
        return Objects.hash(stringValue, longValue);
    }

    @Override
    public String toString() {
        return getDisplayString();
    }
}
