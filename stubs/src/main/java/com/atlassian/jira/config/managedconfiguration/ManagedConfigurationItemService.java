// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.config.managedconfiguration;

import com.atlassian.jira.issue.fields.CustomField;

public interface ManagedConfigurationItemService {

    ManagedConfigurationItem getManagedCustomField(CustomField customField);

    void updateManagedConfigurationItem(ManagedConfigurationItem item);

    void removeManagedConfigurationItem(ManagedConfigurationItem item);
}
