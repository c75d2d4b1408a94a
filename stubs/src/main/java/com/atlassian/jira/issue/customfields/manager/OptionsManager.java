// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.issue.customfields.manager;

import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.config.FieldConfig;

public interface OptionsManager {

    Options getOptions(FieldConfig fieldConfig);
}
