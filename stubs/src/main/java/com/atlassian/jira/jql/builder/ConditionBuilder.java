// Stand-in for Jira's API type com.atlassian.jira.jql.builder.ConditionBuilder: the operator and values of a condition
// on one field, added to the clause builder it came from; only the members the plug-in calls.
package com.atlassian.jira.jql.builder;

import com.atlassian.query.operand.MultiValueOperand;
import com.atlassian.query.operand.SingleValueOperand;
import com.atlassian.query.operator.Operator;

import java.util.Collection;
import java.util.List;

public final class ConditionBuilder {

    private final JqlClauseBuilder clauseBuilder;
    private final String clauseName;

    ConditionBuilder(JqlClauseBuilder clauseBuilder, String clauseName) {
        this.clauseBuilder = clauseBuilder;
        this.clauseName = clauseName;
    }

    /** field in ("v1", "v2", ...). */
    public JqlClauseBuilder inStrings(Collection<String> values) {
        List<SingleValueOperand> operands = values.stream().map(SingleValueOperand::new).toList();
        return clauseBuilder.addClause(clauseName, Operator.IN, new MultiValueOperand(operands));
    }
}
