// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.issue.fields.layout.column;

import com.atlassian.jira.issue.fields.NavigableField;

public class ExcelColumnLayoutItem extends ColumnLayoutItemImpl {

    public ExcelColumnLayoutItem(NavigableField navigableField, int position) {
        super(navigableField, position);
    }
}
