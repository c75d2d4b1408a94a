// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.issue.fields.layout.column;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.user.ApplicationUser;

import org.apache.commons.lang3.StringEscapeUtils;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

public class ColumnLayoutItemImpl implements ColumnLayoutItem {

    private final NavigableField navigableField;
    private final int position;

    public ColumnLayoutItemImpl(NavigableField navigableField, int position) {
        this.navigableField = navigableField;
        this.position = position;
    }

    @Override
    public NavigableField getNavigableField() {
        return navigableField;
    }

    /**
     * A custom field column shows the issue's value of that field as escaped text, several values (a cascading
     * select's parent and child among them) separated by commas, a user by display name, a label by its text;
     * no value gives null.
     */
    @Override
    public String getHtml(Map<?, ?> displayParams, Issue issue) {
        if (!(navigableField instanceof CustomField)) {
            throw new UnsupportedOperationException("stand-in: not yet");
        }
        Object value = issue.getCustomFieldValue((CustomField) navigableField);
        if (value instanceof Map) {
            value = ((Map<?, ?>) value).values();
        }
        if (value instanceof Collection) {
            value = ((Collection<?>) value).stream().map(ColumnLayoutItemImpl::text).collect(Collectors.joining(", "));
        }
        return value == null ? null : StringEscapeUtils.escapeHtml4(text(value));
    }

    private static String text(Object value) {
        return value instanceof ApplicationUser ? ((ApplicationUser) value).getDisplayName()
                : value instanceof Label ? ((Label) value).getLabel() : String.valueOf(value);
    }
}
