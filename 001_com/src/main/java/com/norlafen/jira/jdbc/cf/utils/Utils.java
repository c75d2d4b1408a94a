/*
 * Small static helpers: a blank-string test, and two methods that change how Jira's managed
 * configuration treats a custom field, either removing its managed entry or marking it locked.
 */
package com.norlafen.jira.jdbc.cf.utils;

import com.atlassian.jira.config.managedconfiguration.ConfigurationItemAccessLevel;
import com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItem;
import com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItemBuilder;
import com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItemService;
import com.atlassian.jira.issue.fields.CustomField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils {

	private final static Logger log = LoggerFactory.getLogger(Utils.class);

	public static boolean isStringEmpty(String str) {
		// True for null, empty or whitespace-only input, so "  " counts as empty.
		if (null == str || str.trim().isEmpty())
			return true;
		return false;
	}

	public static void unLocked(CustomField cf, ManagedConfigurationItemService managedConfigurationItemService) {
		// Remove Lock on this custom field
		ManagedConfigurationItem managedField = managedConfigurationItemService.getManagedCustomField(cf);

		// A field with no managed entry is left as it is.
		if (managedField != null) {
			// Managed Field
			managedConfigurationItemService.removeManagedConfigurationItem(managedField);
		}

	}

	public static void locked(CustomField cf, ManagedConfigurationItemService managedConfigurationItemService) {
		ManagedConfigurationItem managedField = managedConfigurationItemService.getManagedCustomField(cf);

		// Only a field that already has a managed entry is locked. The builder starts from that
		// entry so its other settings carry over, then sets it managed with LOCKED access before
		// saving.
		if (managedField != null) {
			ManagedConfigurationItemBuilder builder = ManagedConfigurationItemBuilder.builder(managedField);
			builder.setManaged(true);
			builder.setConfigurationItemAccessLevel(ConfigurationItemAccessLevel.LOCKED);
			managedField = builder.build();
			managedConfigurationItemService.updateManagedConfigurationItem(managedField);
		}

	}

}
