// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.jql.operand;

import com.atlassian.query.operand.FunctionOperand;

public class QueryLiteral {

    private final FunctionOperand sourceOperand;
    private final String stringValue;
    /**
     * The source operand is only a FunctionOperand here, whereas Jira's QueryLiteral accepts any
     * Operand.
     */
    private final Long longValue;

    public QueryLiteral(FunctionOperand sourceOperand, String stringValue) {
        this.sourceOperand = sourceOperand;
        this.stringValue = stringValue;
        this.longValue = null;
    }

    public QueryLiteral(FunctionOperand sourceOperand, Long longValue) {
        this.sourceOperand = sourceOperand;
        this.stringValue = null;
        this.longValue = longValue;
    }

    public FunctionOperand getSourceOperand() {
        return sourceOperand;
    }

    public String getStringValue() {
        return stringValue;
    }

    public Long getLongValue() {
        return longValue;
    }

    @Override
    public String toString() {
        return stringValue != null ? stringValue : String.valueOf(longValue);
    }
}
