// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfigItemType;

import java.util.List;

public abstract class CalculatedCFType<T, S> {

    public abstract T getValueFromIssue(CustomField field, Issue issue);

    public abstract S getSingularObjectFromString(String string) throws FieldValidationException;

    public abstract String getStringFromSingularObject(S singularObject);

    public abstract List<FieldConfigItemType> getConfigurationItemTypes();
}
