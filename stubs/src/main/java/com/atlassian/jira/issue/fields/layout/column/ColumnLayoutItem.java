// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.issue.fields.layout.column;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.NavigableField;

import java.util.Map;

public interface ColumnLayoutItem {

    NavigableField getNavigableField();

    String getHtml(Map<?, ?> displayParams, Issue issue);
}
