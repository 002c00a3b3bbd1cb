// Stand-in for Jira's API type com.atlassian.jira.jql.builder.JqlQueryBuilder: only the members the plug-in calls.
package com.atlassian.jira.jql.builder;

import com.atlassian.query.clause.Clause;

public final class JqlQueryBuilder {

    private JqlQueryBuilder() {
    }

    /** An empty clause builder (its query matches all issues). */
    public static JqlClauseBuilder newClauseBuilder() {
        return new JqlClauseBuilder(null);
    }

    /** A clause builder that starts with the clause (none when null); clauses added later are ANDed to it. */
    public static JqlClauseBuilder newClauseBuilder(Clause clause) {
        return new JqlClauseBuilder(clause);
    }
}
