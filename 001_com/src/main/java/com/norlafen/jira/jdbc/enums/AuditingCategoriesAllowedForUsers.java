/*
 * Decides whether the current user may see an audit record. Jira administrators may see every
 * record. Other users may see a record only if its category matches one of this enum's constants
 * and that constant's own check passes. PROJECTS is currently the only constant, and its check
 * requires project administration rights on a project linked to the record.
 */
package com.norlafen.jira.jdbc.enums;

import com.atlassian.jira.auditing.AssociatedItem;
import com.atlassian.jira.auditing.AuditRecord;
import com.atlassian.jira.auditing.AuditingCategory;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.norlafen.jira.jdbc.permissions.PermissionsHelper;

/**
 * Each constant pairs with one Jira auditing category; matching is done by category id, not by
 * constant name.
 */
public enum AuditingCategoriesAllowedForUsers {
    PROJECTS(AuditingCategory.PROJECTS);

    private AuditingCategory auditingCategory;

    AuditingCategoriesAllowedForUsers(final AuditingCategory auditingCategory) {
        this.auditingCategory = auditingCategory;
    }

    public AuditingCategory getAuditingCategory() {
        return auditingCategory;
    }

    /**
     * Returns true for administrators before any category lookup. A record whose category id
     * matches no constant returns false.
     */
    public static boolean isAllowedCategoryForCurrentUser(final AuditRecord record) {
        if (PermissionsHelper.isCurrentUserJiraAdministrator()) {
            return true;
        }
        final AuditingCategoriesAllowedForUsers[] allowed = AuditingCategoriesAllowedForUsers.values();
        AuditingCategoriesAllowedForUsers findAuditingCategoriesAllowedForUsers = null;
        // The null test in the loop condition stops the scan at the first constant whose category
        // id matches the record's.
        for (int i = 0; null == findAuditingCategoriesAllowedForUsers && i < allowed.length; i++) {
            if (record.getCategory().getId().equals(allowed[i].getAuditingCategory().getId())) {
                findAuditingCategoriesAllowedForUsers = allowed[i];
            }
        }
        if (null != findAuditingCategoriesAllowedForUsers) {
            // Each matched constant chooses its own permission check; a constant added without a
            // case here falls through to false.
            switch (findAuditingCategoriesAllowedForUsers) {
            case PROJECTS:
                return hasPermissionInProject(record);
            }
        }
        return false;
    }

    /**
     * Only the first associated PROJECT item that resolves to an existing project decides the
     * result. Items with a non-numeric id or no matching project are skipped, and a record with no
     * usable project item returns false.
     */
    private static boolean hasPermissionInProject(final AuditRecord record) {
        for (final AssociatedItem associatedItem : record.getAssociatedItems()) {
            if (associatedItem.getObjectType() == AssociatedItem.Type.PROJECT) {
                try {
                    // Long.valueOf throws NumberFormatException for a non-numeric object id, which
                    // the catch turns into "skip this item".
                    final Project project = ComponentAccessor.getProjectManager().getProjectObj(Long.valueOf(associatedItem.getObjectId()));
                    if (null == project) {
                        continue;
                    }
                    return PermissionsHelper.hasCurrentUserPermissionInProject(ProjectPermissions.ADMINISTER_PROJECTS, project);
                } catch (final NumberFormatException e) {
                    // nothing to do
                }
            }
        }
        return false;
    }
}
