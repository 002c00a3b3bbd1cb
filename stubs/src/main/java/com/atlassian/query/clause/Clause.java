// Stand-in for Atlassian's com.atlassian.query.clause.Clause: a node of a JQL where clause (a TerminalClause or an AndClause).
package com.atlassian.query.clause;

import java.util.List;

public interface Clause {

    /** The field name of a terminal clause, "AND" for an and-clause. */
    String getName();

    /** The sub-clauses: empty for a terminal clause. */
    List<Clause> getClauses();
}
