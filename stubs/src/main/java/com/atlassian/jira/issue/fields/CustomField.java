// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;

import java.util.List;

/**
 * Here only NavigableField is extended; the host's CustomField extends more.
 */
public interface CustomField extends NavigableField {

    String getId();

    Long getIdAsLong();

    String getName();

    String getFieldName();

    String getDescription();

    boolean isGlobal();

    boolean isEnabled();

    boolean isEditable();

    boolean isAllIssueTypes();

    boolean isAllProjects();

    CustomFieldType<?, ?> getCustomFieldType();

    List<FieldConfigScheme> getConfigurationSchemes();

    boolean hasValue(Issue issue);
}
