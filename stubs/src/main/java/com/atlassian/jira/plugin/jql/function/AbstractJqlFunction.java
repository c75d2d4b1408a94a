// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.plugin.jql.function;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import java.util.List;

/**
 * Unlike Jira's AbstractJqlFunction, this stub has no init or validateNumberOfArgs helper, only
 * the abstract methods.
 */
public abstract class AbstractJqlFunction {

    public abstract MessageSet validate(ApplicationUser searcher, FunctionOperand operand, TerminalClause terminalClause);

    public abstract List<QueryLiteral> getValues(QueryCreationContext queryCreationContext, FunctionOperand operand,
            TerminalClause terminalClause);

    public abstract String getFunctionName();

    public abstract boolean isList();

    public abstract int getMinimumNumberOfExpectedArguments();

    public abstract JiraDataType getDataType();
}
