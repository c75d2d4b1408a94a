/*
 * Static holder through which components share four services. Code that creates them calls the
 * setters, and code elsewhere, such as SqlConfigItem, reads them back through the getters. Each
 * getter returns null until its setter has run, and each setter replaces any earlier value for
 * every reader. The setters must therefore be called before any reader uses them.
 */
package com.norlafen.jira.jdbc.cf.utils;

import com.norlafen.jira.jdbc.cf.aos.services.ICfPredefinedService;
import com.norlafen.jira.jdbc.cf.aos.services.ICustomFieldService;
import com.norlafen.jira.jdbc.cf.aos.services.impl.ConfigItemService;
import com.norlafen.jira.jdbc.cf.config.items.ConfigItem;

public class ObjectInyection {

	private static ConfigItem configItem;
	private static ConfigItemService configItemService;
	private static ICfPredefinedService cfPredefinedService;
	private static ICustomFieldService customFieldService;

	public static ConfigItem getConfigItem() {
		return configItem;
	}

	public static void setConfigItem(ConfigItem configItem) {
		ObjectInyection.configItem = configItem;
	}

	public static ConfigItemService getConfigItemService() {
		return configItemService;
	}

	public static void setConfigItemService(ConfigItemService configItemService) {
		ObjectInyection.configItemService = configItemService;
	}

	public static ICfPredefinedService getCfPredefinedService() {
		return cfPredefinedService;
	}

	public static void setCfPredefinedService(ICfPredefinedService cfPredefinedService) {
		ObjectInyection.cfPredefinedService = cfPredefinedService;
	}

	public static ICustomFieldService getCustomFieldService() {
		return customFieldService;
	}

	public static void setCustomFieldService(ICustomFieldService customFieldService) {
		ObjectInyection.customFieldService = customFieldService;
	}

}
