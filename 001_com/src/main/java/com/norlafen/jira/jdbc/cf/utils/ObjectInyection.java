package com.norlafen.jira.jdbc.cf.utils;

import com.norlafen.jira.jdbc.cf.aos.services.impl.ConfigItemService;
import com.norlafen.jira.jdbc.cf.config.items.ConfigItem;

/**
 * Static holder for shared objects. Each getter returns null until its setter has run.
 */
public class ObjectInyection {

	private static ConfigItem configItem;
	private static ConfigItemService configItemService;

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

}
