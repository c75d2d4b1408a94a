package com.norlafen.jira.jdbc.ao;

import javax.inject.Named;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;

/**
 * 
 * Entity holding plugin configuration properties.
 * 
 */
@Preload
@Named("DBConfig")
public interface DBConfig extends Entity {

	/**
	 * This is the password that allows tasks that require admin level priviledges.
	 */
	@NotNull
	public String getAdminPassword();

	/**
	 * This is the password that allows tasks that require admin level priviledges.
	 */
	public void setAdminPassword(String adminPassword);

	/**
	 * This is the local url to Jira.
	 */
	public String getLocalUrl();

	/**
	 * This is the local url to Jira.
	 */
	public void setLocalUrl(String localUrl);

}
