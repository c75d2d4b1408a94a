// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.workflow.condition;

import com.opensymphony.workflow.Condition;

public abstract class AbstractJiraCondition implements Condition {
}
