/*
 * Lists the three predefined field kinds, each pairing a numeric key that Launcher2 stores with
 * every predefined row with a module key string prefixed by the plugin key.
 */
package com.norlafen.jira.jdbc.cf.enums;

/**
 * 
 * Predefined Custom Field Types
 * 
 */
public enum CustomFieldPredefinedType {

	PROGRESS_BAR(1000L, "com.norlafen.jira.jdbc.cf.sql-custom-fields:norlafen-cf-sql-progress"), 
	TABLE(2000L, "com.norlafen.jira.jdbc.cf.sql-custom-fields:norlafen-cf-sql-table"),
	VALUE(3000L, "com.norlafen.jira.jdbc.cf.sql-custom-fields:norlafen-cf-sql-value");

	private Long key;
	private String type;

	CustomFieldPredefinedType(Long key, String type) {
		this.key = key;
		this.type = type;
	}

	public Long getKey() {
		return key;
	}

	public String getType() {
		return type;
	}

}
