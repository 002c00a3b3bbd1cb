// Stand-in for Jira's API type com.atlassian.jira.jql.builder.JqlClauseBuilder: builds a where clause from terminal
// clauses joined by AND (the only joining the plug-in uses); only the members the plug-in calls.
package com.atlassian.jira.jql.builder;

import com.atlassian.query.Query;
import com.atlassian.query.QueryImpl;
import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.TerminalClauseImpl;
import com.atlassian.query.operand.EmptyOperand;
import com.atlassian.query.operand.Operand;
import com.atlassian.query.operand.SingleValueOperand;
import com.atlassian.query.operator.Operator;

import java.util.ArrayList;
import java.util.List;

public final class JqlClauseBuilder {

    private final List<Clause> clauses = new ArrayList<>();

    JqlClauseBuilder(Clause initialClause) {
        if (initialClause != null) {
            clauses.add(initialClause);
        }
    }

    /** Joins the next condition with AND; on an empty builder there is nothing to join and the call has no effect. */
    public JqlClauseBuilder and() {
        // Does nothing here, and every clause is ANDed. Real Jira throws IllegalStateException
        // when two conditions follow with no and() or or() between them, unless defaultAnd() was
        // called.
        return this;
    }

    public ConditionBuilder reporter() {
        return new ConditionBuilder(this, "reporter");
    }

    public ConditionBuilder assignee() {
        return new ConditionBuilder(this, "assignee");
    }

    /** A condition on the custom field with the numeric id; its clause name is "cf[id]". */
    public ConditionBuilder customField(Long id) {
        return new ConditionBuilder(this, "cf[" + id + "]");
    }

    /** filter = "id": the issues of the saved filter. */
    public JqlClauseBuilder savedFilter(String filter) {
        return addClause("filter", Operator.EQUALS, new SingleValueOperand(filter));
    }

    public JqlClauseBuilder project(Long projectId) {
        return addClause("project", Operator.EQUALS, new SingleValueOperand(projectId));
    }

    public JqlClauseBuilder project(String project) {
        return addClause("project", Operator.EQUALS, new SingleValueOperand(project));
    }

    public JqlClauseBuilder issueType(String issueType) {
        return addClause("issuetype", Operator.EQUALS, new SingleValueOperand(issueType));
    }

    public JqlClauseBuilder fixVersion(String version) {
        return addClause("fixVersion", Operator.EQUALS, new SingleValueOperand(version));
    }

    public JqlClauseBuilder fixVersionIsEmpty() {
        return addClause("fixVersion", Operator.IS, EmptyOperand.EMPTY);
    }

    public JqlClauseBuilder labels(String label) {
        return addClause("labels", Operator.EQUALS, new SingleValueOperand(label));
    }

    public JqlClauseBuilder labelsIsEmpty() {
        return addClause("labels", Operator.IS, EmptyOperand.EMPTY);
    }

    public JqlClauseBuilder component(String component) {
        return addClause("component", Operator.EQUALS, new SingleValueOperand(component));
    }

    public JqlClauseBuilder componentIsEmpty() {
        return addClause("component", Operator.IS, EmptyOperand.EMPTY);
    }

    /** The clause built so far: null when empty, the single clause, or an AndClause of all of them. */
    public Clause buildClause() {
        if (clauses.isEmpty()) {
            return null;
        }
        return clauses.size() == 1 ? clauses.get(0) : new AndClause(clauses);
    }

    public Query buildQuery() {
        return new QueryImpl(buildClause());
    }

    JqlClauseBuilder addClause(String name, Operator operator, Operand operand) {
        clauses.add(new TerminalClauseImpl(name, operator, operand));
        return this;
    }
}
