/*
 * Finds the Jira agile plugin by its key and pulls three service objects out of it, once, when the
 * singleton is first built. init asks the plugin accessor for the plugin and reads two services
 * directly as module instances through getModuleFromPlugin. It reaches the rapid view service by
 * reading a private field of a creation-API module through reflection. The typed getters cast the
 * stored objects and throw SQLException when a lookup left a field null, so callers in the JDBC
 * layer see a missing service as a database error.
 */
package com.norlafen.jira.jdbc;

import com.atlassian.greenhopper.service.PermissionService;
import com.atlassian.greenhopper.service.rapid.RapidViewQueryService;
import com.atlassian.greenhopper.service.rapid.view.RapidViewService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;

import java.lang.reflect.Field;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgileApi {

    private final static Logger log = LoggerFactory.getLogger(AgileApi.class);
    
    /**
     * Stays null when the plugin is not installed or when the lookup threw
     * IllegalArgumentException; in both cases no service field is filled.
     */
    private Plugin plugin = null;
    /**
     * All three services are held as Object and cast only in the getters, so a module of another
     * type fails with ClassCastException at the getter, not here.
     */
    private Object serviceRapidView;
    private Object servicePermission;
    private Object serviceRapidViewQuery;
    
    // Singleton
    private static AgileApi instance;    
    private boolean initialized = false;
    
    private AgileApi() {
        init();
    }
    
    private synchronized void init() {
        if (initialized)
            return;
        // Set before any lookup, so a missing plugin or module is not looked up again on later
        // calls.
        initialized = true;
        try {
            plugin = ComponentAccessor.getPluginAccessor().getPlugin("com.pyxis.greenhopper.jira");
        } catch (IllegalArgumentException ex) {
            log.error(ex.getMessage());
        }
        if (plugin == null) {
            log.info("Agile plugin not installed");
            return;
        }
        log.info("Agile plugin found.");
        
        // Module rapidview:
        Object  moduleRapidViewCreationApi = getModuleFromPlugin(plugin, "greenhopper-rapid-view-creation-api");
        if (moduleRapidViewCreationApi != null) 
            serviceRapidView = getServiceFromPluginModule (moduleRapidViewCreationApi, "rapidViewService");
        
        // Module permission
        servicePermission = getModuleFromPlugin(plugin, "gh-permissionService");
        
        // Module RapidViewQueryService
        serviceRapidViewQuery = getModuleFromPlugin(plugin, "rapidViewQueryServiceImpl");
    }

    /**
     * Returns the live module instance for the key, or null (with an error logged) when the plugin
     * has no descriptor under that key.
     */
    public Object getModuleFromPlugin(Plugin plugin, String moduleKey) {
        ModuleDescriptor descriptor = plugin.getModuleDescriptor(moduleKey);
        if (descriptor == null)  {
            log.error ("Module " + moduleKey + " not found in plugin " + plugin.getKey());
            return null;
        }
        return descriptor.getModule();
    }
        
    /**
     * Builds the instance on the first call; the constructor runs init, so every plugin lookup
     * happens then and never again.
     */
    public static AgileApi getInstance() {
        if (instance == null) {
            instance = new AgileApi();
        }
        return (instance);
    }

    /**
     * Scans only the fields declared on the module's own class, not its superclasses, for an exact
     * name match, then opens and reads that field. Returns null when no field matches or
     * reflection throws, the latter being logged.
     */
    private Object getServiceFromPluginModule (Object module, String serviceField) {
        Field field = null;
        try {
            Field[] fields = module.getClass().getDeclaredFields();
            for (int i = 0; i < fields.length; i++) {
                if (fields[i].getName().equals(serviceField))  {
                    field = fields[i];
                    break;
                }
            }
            if (field != null) {
                field.setAccessible(true);
                return field.get(module);
            }
        } catch (Exception ex) {
            log.error(ex.toString());
        }
        return (null);
    }

    /**
     * Throws SQLException when the plugin, the creation module or its field was not found during
     * init.
     */
    public RapidViewService getRapidViewService() throws SQLException {
        if (serviceRapidView == null )
            throw new SQLException("Agile Rapid View service not initialized properly");
        return ((RapidViewService)serviceRapidView);
    }
    
    public PermissionService getPermissionService() throws SQLException {
        if (servicePermission == null )
            throw new SQLException("Agile Permission Services not initialized properly");
        return ((PermissionService)servicePermission);
    }
    
    public RapidViewQueryService getRapidViewQueryService() throws SQLException {
        if (serviceRapidViewQuery == null )
            throw new SQLException("Agile RapidViewQeuryService Services not initialized properly");
        return ((RapidViewQueryService)serviceRapidViewQuery);
    }
}
