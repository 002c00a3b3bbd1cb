// Stand-in for Atlassian's com.atlassian.query.clause.AndClause: all of its sub-clauses must match.
package com.atlassian.query.clause;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public final class AndClause implements Clause {

    private final List<Clause> clauses;

    public AndClause(Collection<? extends Clause> clauses) {
        this.clauses = List.copyOf(clauses);
    }

    @Override
    public String getName() {
        return "AND";
    }

    @Override
    public List<Clause> getClauses() {
        return clauses;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AndClause other && clauses.equals(other.clauses);
    }

    @Override
    public int hashCode() {
        return clauses.hashCode();
    }

    /** Like Jira's: the sub-clauses joined by AND, e.g. {project = 10000} AND {issuetype = "Bug"}. */
    @Override
    public String toString() {
        return clauses.stream().map(Object::toString).collect(Collectors.joining(" AND "));
    }
}
