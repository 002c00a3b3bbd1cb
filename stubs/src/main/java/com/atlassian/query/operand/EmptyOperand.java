// Stand-in for Atlassian's com.atlassian.query.operand.EmptyOperand: the JQL EMPTY value ("field is EMPTY").
package com.atlassian.query.operand;

public final class EmptyOperand implements Operand {

    public static final EmptyOperand EMPTY = new EmptyOperand();

    private EmptyOperand() {
    }

    @Override
    public String getDisplayString() {
        return "EMPTY";
    }

    @Override
    public String toString() {
        return getDisplayString();
    }
}
