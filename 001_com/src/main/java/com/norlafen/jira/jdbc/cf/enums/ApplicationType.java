/*
 * Lists the application kinds a predefined field targets, each with a numeric code.
 */
package com.norlafen.jira.jdbc.cf.enums;

public enum ApplicationType {
	 CORE (1), SOFTWARE(2), SERVICEDESK(3);

	 private Integer type;

	 ApplicationType(Integer type){
	 this.type = type;
	 }

	 public Integer getType() {
		return this.type;
	}
}
