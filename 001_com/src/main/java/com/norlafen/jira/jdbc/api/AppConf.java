package com.norlafen.jira.jdbc.api;

import java.util.List;

/**
 * Only getters are declared, so plugin settings cannot be changed through this interface.
 */
public interface AppConf {

	/**
	 * Are cache connections enabled
	 */
	boolean isCacheEnabled();

	/**
	 * Cache files location
	 */
	String getCachePath();

	/**
	 * Get complete sql exec servlet path
	 */
	String getSQLExecServletPath();

	/**
	 * JDBC URL to be used to get the database connection.
	 */
	String getJdbcUrl();

	/**
	 * Password for authorizing admin tasks.
	 */
	String getAdminPassword();

	/**
	 * Error returned by license service.
	 */
	String getLicenseError();

	/**
	 * Get's the host app license key.
	 */
	String getHostAppKey();

	/**
	 * Get's the schemas list to exclude.
	 */
	List<String> schemaExclusion();

}
