// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.issue.customfields;

public interface CustomFieldType<T, S> {

    String getKey();

    String getName();

    String getDescription();

    CustomFieldTypeModuleDescriptor getDescriptor();
}
