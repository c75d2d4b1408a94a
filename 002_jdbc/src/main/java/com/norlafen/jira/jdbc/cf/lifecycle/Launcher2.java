/*
 * Defers plugin start-up work until three signals have each arrived once, in any order: Spring's
 * afterPropertiesSet, SAL's onStart and the PluginEnabledEvent for this plugin. The third distinct
 * signal triggers a single launch. The launch unregisters the listener, hands both services to
 * ObjectInyection's static setters, then synchronises the stored predefined rows with the
 * CustomFieldPredefined constants. Synchronising inserts a row for each new key and refreshes
 * validity, SQL, name and description of existing rows and their linked Jira field. It then
 * deletes rows, with their Jira fields, whose key is no longer defined. Only the event set is
 * guarded by the instance lock; the launch runs outside it.
 */
package com.norlafen.jira.jdbc.cf.lifecycle;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItemService;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.norlafen.jira.jdbc.cf.aos.CustomFieldPredefinedEntity;
import com.norlafen.jira.jdbc.cf.aos.services.ICfPredefinedService;
import com.norlafen.jira.jdbc.cf.aos.services.ICustomFieldService;
import com.norlafen.jira.jdbc.cf.enums.CustomFieldPredefined;
import com.norlafen.jira.jdbc.cf.exceptions.SqlCustomFieldException;
import com.norlafen.jira.jdbc.cf.utils.ObjectInyection;
import com.norlafen.jira.jdbc.cf.utils.UtilDependencies;
import com.norlafen.jira.jdbc.cf.utils.Utils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.concurrent.GuardedBy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Initializes the plugin services and maintains the predefined custom fields
 * once all lifecycle events have been received.
 *
 */
public class Launcher2 implements LifecycleAware, InitializingBean, DisposableBean {
	private static final Logger log = LoggerFactory.getLogger(Launcher2.class);

	/**
	 * Compared with the key of each enabled plugin, so enable events from other plugins are
	 * ignored.
	 */
	public static final String PLUGIN_KEY = "com.norlafen.jira.jdbc.cf.sql-custom-fields";

	private final EventPublisher eventPublisher;
	private final ActiveObjects ao;
	private final ICfPredefinedService cfPredefinedService;
	private final ICustomFieldService customFieldService;
	private final CustomFieldManager customFieldManager;
	private final ManagedConfigurationItemService managedConfigurationItemService;

	/**
	 * Read and written only inside the synchronized isLifecycleReady, so signals arriving on
	 * different threads are counted one at a time.
	 */
	@GuardedBy("this")
	private final Set<LifecycleEvent> lifecycleEvents = EnumSet.noneOf(LifecycleEvent.class);

	/**
	 * Only stores the dependencies; listening for events begins in afterPropertiesSet.
	 */
	public Launcher2(final EventPublisher eventPublisher, ActiveObjects ao,
			final ICfPredefinedService cfPredefinedService, final ICustomFieldService customFieldService,
			ManagedConfigurationItemService managedConfigurationItemService, CustomFieldManager customFieldManager) {
		this.ao = ao;
		this.eventPublisher = eventPublisher;
		this.cfPredefinedService = cfPredefinedService;
		this.customFieldService = customFieldService;
		this.managedConfigurationItemService = managedConfigurationItemService;
		this.customFieldManager = customFieldManager;
	}

	@Override
	public void afterPropertiesSet() {
		log.info("Launcher created event.");
		// Registering before this signal is recorded means the enable event for this plugin is
		// received if it is published afterwards.
		registerListener();
		onLifecycleEvent(LifecycleEvent.AFTER_PROPERTIES_SET);
	}

	@Override
	public void onStart() {
		log.info("JIRA ready event.");
		onLifecycleEvent(LifecycleEvent.LIFECYCLE_AWARE_ON_START);
	}

	@EventListener
	public void onPluginEnabled(PluginEnabledEvent event) {
		// The event fires for every plugin being enabled; only a matching key counts as a signal.
		if (PLUGIN_KEY.equals(event.getPlugin().getKey())) {
			log.info("Plugin enabled event.");
			onLifecycleEvent(LifecycleEvent.PLUGIN_ENABLED);
		}
	}

	@Override
	public void destroy() throws Exception {
		unregisterListener();
	}

	/**
	 * Only logs; nothing done by the launch is undone here.
	 */
	@Override
	public void onStop() {
		log.info("Plugin is going to be stopped...");
	}

	private void onLifecycleEvent(LifecycleEvent event) {
		log.debug("onLifecycleEvent: " + event);
		if (isLifecycleReady(event)) {
			log.info("Launching...");
			// Unregistering first stops further enable events from reaching this instance once
			// launching has begun.
			unregisterListener();
			try {
				launch();
			} catch (Exception ex) {
				log.error("...unexpected error during launch!", ex);
			}
		}
	}

	/**
	 * add returns false for a repeated signal, so the method is true only when the third distinct
	 * signal arrives. For example, AFTER_PROPERTIES_SET gives size 1 and false,
	 * LIFECYCLE_AWARE_ON_START gives 2 and false, and PLUGIN_ENABLED gives 3 and true. A later
	 * duplicate returns false, so launch runs at most once.
	 */
	private synchronized boolean isLifecycleReady(LifecycleEvent event) {
		return lifecycleEvents.add(event) && lifecycleEvents.size() == LifecycleEvent.values().length;
	}

	/**
	 * The services are published before the sync, so they remain set even when the sync throws.
	 */
	private void launch() throws Exception {
		initBeans();
		updatePredefinedCustomField();
		log.info("...launched successfully!");
	}

	private void registerListener() {
		log.info("Register plugin event Listeners...");
		eventPublisher.register(this);
	}

	private void unregisterListener() {
		log.info("...Unregister plugin event Listeners.");
		eventPublisher.unregister(this);
	}

	/**
	 * Static setters make both services reachable through ObjectInyection for code that is not
	 * injected directly.
	 */
	private void initBeans() {
		ObjectInyection.setCfPredefinedService(this.cfPredefinedService);
		ObjectInyection.setCustomFieldService(this.customFieldService);
	}

	/**
	 * Its values().length is the readiness threshold, so adding a constant here adds another
	 * signal that must arrive before launch.
	 */
	enum LifecycleEvent {
		AFTER_PROPERTIES_SET, PLUGIN_ENABLED, LIFECYCLE_AWARE_ON_START
	}

	/**
	 * Maintain predefined Custom Fields
	 * 
	 */
	private void updatePredefinedCustomField() {
		// One map is shared by every isValidCustomFieldPredefined call in this run, including the
		// second call made for existing rows.
		Map<Integer, Boolean> schemasCreated = new HashMap<>();

		List<CustomField> listCustomFields = new ArrayList<>();
		listCustomFields.addAll(this.customFieldManager.getCustomFieldObjects());

		// Collects each defined key so the final deletion pass can tell which stored rows are
		// obsolete.
		List<Long> customFieldPredefinedTreated = new ArrayList<>();
		for (CustomFieldPredefined customFieldPredefined : CustomFieldPredefined.values()) {
			log.debug("Registering predefined custom field " + customFieldPredefined.getKey());

			// A null custom field id is passed because no Jira field is linked at insertion.
			boolean isAdd = this.cfPredefinedService.addCfPredefined(customFieldPredefined.getKey(),
					customFieldPredefined.getType().getKey(), customFieldPredefined.getName(),
					customFieldPredefined.getDescription(), customFieldPredefined.getSql(),
					UtilDependencies.isValidCustomFieldPredefined(customFieldPredefined, schemasCreated),
					customFieldPredefined.getApplicationType(), null);

			// When the insert reports false, the existing row is refreshed by key; if no row is
			// found either, nothing is updated for that constant.
			if (!isAdd) {
				CustomFieldPredefinedEntity customFieldPredefinedEntity = this.cfPredefinedService
						.getCfPredefinedByKey(customFieldPredefined.getKey());
				if (null != customFieldPredefinedEntity) {
					log.debug("Updating new schemes...");
					this.cfPredefinedService.updateIsValidCfPredefinedByKey(customFieldPredefined.getKey(),
							UtilDependencies.isValidCustomFieldPredefined(customFieldPredefined, schemasCreated));

					this.cfPredefinedService.updateSqlCfPredefinedByKey(customFieldPredefined.getKey(),
							customFieldPredefined.getSql());

					this.cfPredefinedService.updateNameCfPredefinedByKey(customFieldPredefined.getKey(),
							customFieldPredefined.getName());

					this.cfPredefinedService.updateDescriptionCfPredefinedByKey(customFieldPredefined.getKey(),
							customFieldPredefined.getDescription());

					// Only rows already linked to a Jira field get that field refreshed, and a
					// stale id with no matching field is skipped.
					if (null != customFieldPredefinedEntity.getCustomFieldId()) {
						CustomField customfield = ComponentAccessor.getCustomFieldManager()
								.getCustomFieldObject(customFieldPredefinedEntity.getCustomFieldId());
						if (null != customfield) {
							updateCustomField(customfield, customFieldPredefined);
						}
					}
				}
			}
			// The key is recorded whatever the outcome above, so its stored row is never deleted
			// in this run.
			customFieldPredefinedTreated.add(customFieldPredefined.getKey());
		}
		// Runs after every constant has been processed, so the key list is complete.
		deleteCustomFieldPredefinedNotExist(customFieldPredefinedTreated);
	}

	/**
	 * Delete stored predefined custom fields (and their JIRA custom fields)
	 * that no longer exist in the predefined list
	 * 
	 * @param customFieldPredefinedTreated keys of the current predefined custom fields
	 * @return true if at least one JIRA custom field was removed
	 */
	private boolean deleteCustomFieldPredefinedNotExist(List<Long> customFieldPredefinedTreated) {
		boolean isDeleted = false;
		// An empty key list skips deletion entirely instead of treating every stored row as
		// obsolete. For example, stored keys 1, 2 and 9 with defined keys 1 and 2 remove only row
		// 9.
		if (!customFieldPredefinedTreated.isEmpty()) {
			List<CustomFieldPredefinedEntity> listCustomFieldPredefined = this.cfPredefinedService
					.getAllCfPredefined();

			for (CustomFieldPredefinedEntity customFieldPredefinedEntity : listCustomFieldPredefined) {
				// A row whose Jira custom field cannot be removed is kept, so the removal is tried
				// again at the next launch. isDeleted reports only successful Jira field removals.
				if (!customFieldPredefinedTreated.contains(customFieldPredefinedEntity.getKey())) {
					// Rows without a linked Jira field skip the field removal and are deleted
					// directly.
					if (null != customFieldPredefinedEntity.getCustomFieldId()) {
						try {
							this.customFieldService.removeCustomField(customFieldPredefinedEntity.getCustomFieldId());
							isDeleted = true;
						} catch (SqlCustomFieldException e) {
							e.printStackTrace();
							// Skips removeCfPredefined, so the row survives when its Jira field
							// could not be removed.
							continue;
						}
					}
					this.cfPredefinedService.removeCfPredefined(customFieldPredefinedEntity.getKey());
				}
			}
		}
		return isDeleted;
	}

	/**
	 * Update custom field with predefined data
	 * 
	 * @param customfield the JIRA custom field to update
	 * @param customFieldPredefined the predefined data to apply
	 */
	private void updateCustomField(CustomField customfield, CustomFieldPredefined customFieldPredefined) {
		// The field is unlocked around the update and locked again afterwards through the managed
		// configuration service.
		Utils.unLocked(customfield, this.managedConfigurationItemService);

		// Uses Jira's updateCustomField(id, name, description, searcher), so the SQL becomes the
		// field description and the searcher argument is null.
		ComponentAccessor.getCustomFieldManager().updateCustomField(customfield.getIdAsLong(),
				customFieldPredefined.getName(), customFieldPredefined.getSql(), null);

		Utils.locked(customfield, this.managedConfigurationItemService);
	}
}
