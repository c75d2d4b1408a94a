// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.auditing;

import java.util.Date;

public interface AuditRecord {

    Date getCreated();

    String getAuthorKey();

    AuditingCategory getCategory();

    AssociatedItem getObjectItem();

    String getSummary();

    String getDescription();

    String getRemoteAddr();

    Iterable<ChangedValue> getValues();

    Iterable<AssociatedItem> getAssociatedItems();
}
