// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.issue.customfields;

public interface CustomFieldTypeModuleDescriptor {

    boolean isViewTemplateExists();

    boolean isColumnViewTemplateExists();
}
