/*
 * Marker type for this add-on's field configuration items; it adds no members.
 */
package com.norlafen.jira.jdbc.cf.config.items;

import com.atlassian.jira.issue.fields.config.FieldConfigItemType;

public interface ConfigItem extends FieldConfigItemType {
}
