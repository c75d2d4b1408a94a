package com.norlafen.jira.jdbc.ao;

import com.atlassian.activeobjects.external.ActiveObjects;

/**
 * Static holder that makes the ao services reachable from code that is not managed by the plugin container.
 * 
 */
public class AOUtils {

	/**
	 * All three fields stay null until their setters run, so static callers get null if they read
	 * before the plugin has wired them.
	 */
	private static DBConfigService dbConfigService;

	private static SQLService sqlService;

	private static ActiveObjects ao;

	public static DBConfigService getDbConfigService() {
		return dbConfigService;
	}

	public static void setDbConfigService(DBConfigService dbConfigService) {
		AOUtils.dbConfigService = dbConfigService;
	}

	public static SQLService getSqlService() {
		return sqlService;
	}

	public static void setSqlService(SQLService sqlService) {
		AOUtils.sqlService = sqlService;
	}

	public static void setActiveObjects(ActiveObjects ao) {
		AOUtils.ao = ao;
	}

	public static ActiveObjects getActiveObjects() {
		return ao;
	}

}
