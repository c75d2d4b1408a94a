/*
 * Stores the admin password and the local Jira URL in the first DBConfig row, looking that row up
 * through ActiveObjects on each call. Reading the password creates the row if none exists. Setting
 * the URL only updates an existing row, so a URL is persisted only once a password row is there.
 */
package com.norlafen.jira.jdbc.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.norlafen.jira.jdbc.PluginUtils;

import java.util.UUID;

import net.java.ao.DBParam;

import org.apache.commons.lang3.StringUtils;

public class DBConfingServiceImpl implements DBConfigService {

	private final ActiveObjects ao;

	public DBConfingServiceImpl(ActiveObjects ao) {
		this.ao = ao;
	}

	@Override
	public String getAdminPassword() {
		DBConfig[] dbConfigs = ao.find(DBConfig.class);
		DBConfig dbConfig = null;
		if (dbConfigs.length == 0) {
			// No row yet: store a 32-character hex password, which is a UUID without its four
			// hyphens.
			dbConfig = setAdminPassword(UUID.randomUUID().toString().replaceAll("-", ""));
		} else {
			dbConfig = dbConfigs[0];
		}
		return dbConfig.getAdminPassword();
	}

	@Override
	public DBConfig setAdminPassword(String value) {
		DBConfig[] dbConfigs = ao.find(DBConfig.class);
		DBConfig dbConfig = null;
		if (dbConfigs.length == 0) {
			dbConfig = ao.create(DBConfig.class, new DBParam("ADMIN_PASSWORD", value));
		} else {
			dbConfig = dbConfigs[0];
			dbConfig.setAdminPassword(value);
		}
		dbConfig.save();
		ao.flushAll();
		return dbConfig;
	}

	@Override
	public String getLocalUrl() {
		String baseUrl = null;
		DBConfig[] dbConfig = ao.find(DBConfig.class);
		if (dbConfig != null && dbConfig.length > 0) {
			baseUrl = dbConfig[0].getLocalUrl();
			if (!StringUtils.isEmpty(baseUrl)) {
				return baseUrl;
			}
		}
		// A missing row or an empty stored URL falls back to Jira's base URL, which is saved only
		// if a row exists.
		baseUrl = PluginUtils.getJIRABaseUrl();
		setLocalUrl(baseUrl);
		return baseUrl;
	}

	@Override
	public void setLocalUrl(String url) {
		// The flag is raised even when no row exists and nothing gets stored.
		PluginUtils.localUrlCanged = true;
		DBConfig[] dbConfigs = ao.find(DBConfig.class);
		DBConfig dbConfig = null;
		if (dbConfigs != null && dbConfigs.length > 0) {
			dbConfig = dbConfigs[0];
			dbConfig.setLocalUrl(url);
			dbConfig.save();
			ao.flushAll();
		} else {
			return;
		}
	}

}
