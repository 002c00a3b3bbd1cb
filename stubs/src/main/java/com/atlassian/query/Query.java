// Stand-in for Atlassian's com.atlassian.query.Query: a JQL query, i.e. its where clause (no ordering in the stand-in).
package com.atlassian.query;

import com.atlassian.query.clause.Clause;

public interface Query {

    /** The where clause, or null for a query that matches all issues. */
    Clause getWhereClause();

    /** The JQL text the query was parsed from, or null when it was built with the clause builder. */
    String getQueryString();
}
