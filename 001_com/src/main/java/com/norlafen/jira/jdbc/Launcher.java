/*
 * Starts the plugin's runtime only after three separate signals have arrived: the Spring bean
 * finishing its property setup, the host's lifecycle start, and the enabled event for the plugin
 * whose key equals PLUGIN_KEY. Each signal goes to onLifecycleEvent, which records it in a
 * synchronized set. The call that completes the set unregisters the event listener and runs launch
 * once. launch hands the ActiveObjects handle, the services and the config beans to static helper
 * classes, initialises the datasource provider and then notifies pending callbacks. onStop
 * terminates the provider and deregisters the driver that DriverManager reports for the jdbc:jira:
 * URL.
 */
package com.norlafen.jira.jdbc;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.norlafen.jira.jdbc.admin.HelperPluginLicenseImpl;
import com.norlafen.jira.jdbc.ao.AOUtils;
import com.norlafen.jira.jdbc.ao.DBConfigService;
import com.norlafen.jira.jdbc.ao.SQLService;
import com.norlafen.jira.jdbc.api.AppConf;
import com.norlafen.jira.jdbc.api.JDBC4JQL;
import com.norlafen.jira.jdbc.cf.aos.services.impl.ConfigItemService;
import com.norlafen.jira.jdbc.cf.config.items.ConfigItem;
import com.norlafen.jira.jdbc.cf.utils.ObjectInyection;

import java.sql.DriverManager;
import java.util.EnumSet;
import java.util.Set;

import javax.annotation.concurrent.GuardedBy;

import org.jfree.util.Log;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class Launcher implements LifecycleAware, InitializingBean, DisposableBean {
    public static final Logger LOG = LoggerFactory.getLogger(Launcher.class);

    public static final String PLUGIN_KEY = "com.cyvanex.jira.jdbc4jql";

    private final EventPublisher eventPublisher;
    private final DBConfigService dbConfigService;
    private final SQLService sqlService;
    private final AppConf appConf;
    private final ConfigItem configItem;
    private final ConfigItemService configItemService;
    private final ActiveObjects ao;

    /**
     * Records which of the three LifecycleEvent values have arrived; it is read and changed only
     * inside the synchronized isLifecycleReady, so the check and the add happen as one step.
     */
    @GuardedBy("this")
    private final Set<LifecycleEvent> lifecycleEvents = EnumSet.noneOf(LifecycleEvent.class);

    /**
     * The app config is put into PluginUtils here, at bean creation rather than at launch, so
     * PluginUtils.getAppConf() already returns it when the connection pool runs its license check.
     */
    public Launcher(final EventPublisher eventPublisher,final ActiveObjects ao,final DBConfigService dbConfigService,PluginLicenseManager licenseManager,final SQLService sqlService,
            final AppConf appConf,final ConfigItem configItem,final ConfigItemService configItemService,final JDBC4JQL api) {
        this.eventPublisher = eventPublisher;
        this.dbConfigService = dbConfigService;
        this.sqlService = sqlService;
        this.appConf = appConf;
        this.configItem = configItem;
        this.configItemService = configItemService;
        this.ao = ao;
        new HelperPluginLicenseImpl(licenseManager);
        PluginUtils.setAppConf(appConf);
    }

    @Override
    public void afterPropertiesSet() {
        LOG.info("Launcher created event.");
        // The listener is registered before this event is recorded, so a PLUGIN_ENABLED event
        // published afterwards can still be counted.
        registerListener();
        onLifecycleEvent(LifecycleEvent.AFTER_PROPERTIES_SET);
    }

    @Override
    public void onStart() {
        LOG.info("JIRA ready event.");
        onLifecycleEvent(LifecycleEvent.LIFECYCLE_AWARE_ON_START);
    }

    @EventListener
    public void onPluginEnabled(PluginEnabledEvent event) {
        if (PLUGIN_KEY.equals(event.getPlugin().getKey())) {
            LOG.info("Plugin enabled event.");
            onLifecycleEvent(LifecycleEvent.PLUGIN_ENABLED);
        }
    }

    @Override
    public void destroy() throws Exception {
        unregisterListener();
    }

    private void onLifecycleEvent(LifecycleEvent event) {
        LOG.debug("onLifecycleEvent: " + event);
        if (isLifecycleReady(event)) {
            LOG.info("Launching...");
            // Unregistering first stops further PluginEnabledEvents from reaching this bean once
            // launching begins; a failure inside launch is only logged, and because the set is
            // already complete no later event starts launch again.
            unregisterListener();
            try {
                launch();
            } catch (Exception ex) {
                LOG.error("...unexpected error during launch!", ex);
            }
        }
    }

    // True only once every lifecycle event has been received
    private synchronized boolean isLifecycleReady(LifecycleEvent event) {
        // A repeated event, such as a second PLUGIN_ENABLED, returns false here, so duplicates can
        // never trigger launch a second time.
        if (lifecycleEvents.contains(event)) {
            return false;
        }
        // Example: after AFTER_PROPERTIES_SET and PLUGIN_ENABLED the size is 2 of 3 and the result
        // is false; LIFECYCLE_AWARE_ON_START then makes it 3, and only that call returns true.
        return lifecycleEvents.add(event) && (lifecycleEvents.size() == LifecycleEvent.values().length);
    }

    /**
     * The steps run in this order; if one throws, the later ones are skipped and onLifecycleEvent
     * logs the error.
     */
    private void launch() throws Exception {
        JavaObjectSerializerImpl.register();
        PluginUtils.localUrlCanged = false;
        initActiveObjects();
        Jdbc4JqlDatasourceProvider.getInstance().init();
        initBeans();
        InitCallbackMgr.getInstance().notifyPendings();
    }

    private void registerListener() {
        LOG.info("Register plugin event Listeners...");
        eventPublisher.register(this);
    }

    private void unregisterListener() {
        LOG.info("...Unregister plugin event Listeners.");
        eventPublisher.unregister(this);
    }

    private void initActiveObjects() {
        AOUtils.setActiveObjects(ao);
        AOUtils.setDbConfigService(dbConfigService);
        AOUtils.setSqlService(sqlService);
    }

    /**
     * Readiness compares against values().length, so adding a constant here adds one more signal
     * that launch waits for.
     */
    enum LifecycleEvent {
        AFTER_PROPERTIES_SET, PLUGIN_ENABLED, LIFECYCLE_AWARE_ON_START
    }

    @Override
    public void onStop() {
        LOG.info("Plugin is going to be stopped...");
        try {
            // The driver is looked up before the provider is terminated and deregistered
            // afterwards; if no driver accepts the URL, getDriver throws, neither later step runs,
            // and only the message is logged.
            java.sql.Driver myDriver = DriverManager.getDriver("jdbc:jira:");
            Jdbc4JqlDatasourceProvider.getInstance().terminate();
            DriverManager.deregisterDriver(myDriver);
        } catch (Exception e) {
            Log.error(e.getMessage());
        }
    }

    private void initBeans() {
        ObjectInyection.setConfigItem(configItem);
        ObjectInyection.setConfigItemService(configItemService);
    }
}
