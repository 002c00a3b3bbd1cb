// Stand-in for Atlassian's com.atlassian.query.operator.Operator: the JQL operators the stand-in's clause builder uses.
package com.atlassian.query.operator;

public enum Operator {
    EQUALS("="),
    IN("in"),
    IS("is");

    private final String displayString;

    Operator(String displayString) {
        this.displayString = displayString;
    }

    public String getDisplayString() {
        return displayString;
    }
}
