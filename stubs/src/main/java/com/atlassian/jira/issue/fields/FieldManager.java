// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.issue.fields;

import java.util.Set;

public interface FieldManager {

    Set<NavigableField> getAllAvailableNavigableFields();
}
