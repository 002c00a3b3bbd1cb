// Stand-in for Atlassian's com.atlassian.query.QueryImpl: the plain Query value.
package com.atlassian.query;

import com.atlassian.query.clause.Clause;

import java.util.Objects;

public final class QueryImpl implements Query {

    private final Clause whereClause;
    private final String queryString;

    public QueryImpl(Clause whereClause) {
        this(whereClause, null);
    }

    public QueryImpl(Clause whereClause, String queryString) {
        this.whereClause = whereClause;
        this.queryString = queryString;
    }

    @Override
    public Clause getWhereClause() {
        return whereClause;
    }

    @Override
    public String getQueryString() {
        return queryString;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof QueryImpl other && Objects.equals(whereClause, other.whereClause);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(whereClause);
    }

    /** Like Jira's: the where clause with braces around each terminal clause; empty when there is none. */
    @Override
    public String toString() {
        return whereClause != null ? whereClause.toString() : "";
    }
}
