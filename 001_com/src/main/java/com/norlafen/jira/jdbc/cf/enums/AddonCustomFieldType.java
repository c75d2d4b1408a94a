/*
 * Lists the add-on's three SQL custom field kinds, each with a numeric key and the module key Jira
 * reports as the field type, and tells whether a given type string belongs to one of them.
 */
package com.norlafen.jira.jdbc.cf.enums;

import com.norlafen.jira.jdbc.cf.utils.Utils;

import java.util.Arrays;
import java.util.List;

public enum AddonCustomFieldType {
	PROGRESS_BAR(1000L, "com.norlafen.jira.jdbc.cf.sql-custom-fields:norlafen-cf-sql-progress"),
	TABLE(2000L, "com.norlafen.jira.jdbc.cf.sql-custom-fields:norlafen-cf-sql-table"),
	VALUE(3000L, "com.norlafen.jira.jdbc.cf.sql-custom-fields:norlafen-cf-sql-value");

	private Long key;
	private String type;

	AddonCustomFieldType(Long key, String type) {
		this.key = key;
		this.type = type;
	}

	public Long getKey() {
		return key;
	}

	public String getType() {
		return type;
	}

	public static boolean isTypeCustomFieldAddon(String type) {
		// Null or blank input is rejected before the loop; otherwise the comparison ignores case.
		if (!Utils.isStringEmpty(type)) {
			List<AddonCustomFieldType> ltypes = Arrays.asList(AddonCustomFieldType.values());
			for (AddonCustomFieldType addonCustomFieldType : ltypes) {
				if (addonCustomFieldType.getType().equalsIgnoreCase(type))
					return true;
			}
		}
		return false;
	}

}
