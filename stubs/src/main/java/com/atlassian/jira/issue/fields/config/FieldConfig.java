// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.issue.fields.config;

import com.atlassian.jira.issue.fields.CustomField;

public interface FieldConfig {

    CustomField getCustomField();
}
