// Stand-in for Atlassian's com.atlassian.query.clause.TerminalClause: "field operator operand", e.g. reporter in ("a", "b").
package com.atlassian.query.clause;

import com.atlassian.query.operand.Operand;
import com.atlassian.query.operator.Operator;

public interface TerminalClause extends Clause {

    Operand getOperand();

    Operator getOperator();
}
