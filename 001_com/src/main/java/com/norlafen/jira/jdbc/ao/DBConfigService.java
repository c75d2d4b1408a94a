/*
 * Contract for reading and writing the stored admin password and local Jira URL.
 */
package com.norlafen.jira.jdbc.ao;

public interface DBConfigService {

	String getAdminPassword();

	DBConfig setAdminPassword(String value);

	String getLocalUrl();

	void setLocalUrl(String url);

}
