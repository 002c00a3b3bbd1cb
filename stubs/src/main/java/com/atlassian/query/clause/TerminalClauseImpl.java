// Stand-in for Atlassian's com.atlassian.query.clause.TerminalClauseImpl: the plain TerminalClause value.
package com.atlassian.query.clause;

import com.atlassian.query.operand.Operand;
import com.atlassian.query.operator.Operator;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class TerminalClauseImpl implements TerminalClause {

    /**
     * This stub holds no entity property, whereas Jira's class also carries one and uses it in
     * equals and toString; here only name, operator and operand count.
     */
    private final String name;
    private final Operator operator;
    private final Operand operand;

    public TerminalClauseImpl(String name, Operator operator, Operand operand) {
        this.name = Objects.requireNonNull(name);
        this.operator = Objects.requireNonNull(operator);
        this.operand = Objects.requireNonNull(operand);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<Clause> getClauses() {
        return Collections.emptyList();
    }

    @Override
    public Operand getOperand() {
        return operand;
    }

    @Override
    public Operator getOperator() {
        return operator;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TerminalClauseImpl other
                && name.equals(other.name) && operator == other.operator && operand.equals(other.operand);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, operator, operand);
    }

    /** Like Jira's: the clause in braces, e.g. {project = 10000}. */
    @Override
    public String toString() {
        return "{" + name + " " + operator.getDisplayString() + " " + operand.getDisplayString() + "}";
    }
}
