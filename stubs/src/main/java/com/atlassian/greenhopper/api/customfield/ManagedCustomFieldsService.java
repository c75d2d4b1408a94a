// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.greenhopper.api.customfield;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.issue.fields.CustomField;

public interface ManagedCustomFieldsService {

    ServiceOutcome<CustomField> getEpicColorCustomField();

    ServiceOutcome<CustomField> getEpicLinkCustomField();

    ServiceOutcome<CustomField> getEpicNameCustomField();

    ServiceOutcome<CustomField> getEpicStatusCustomField();

    ServiceOutcome<CustomField> getRankCustomField();

    ServiceOutcome<CustomField> getSprintCustomField();

    ServiceOutcome<CustomField> getStoryPointsCustomField();
}
