/*
 * Builds the SQL schemas exposed by the driver and holds a wiki renderer shared across the plugin.
 * init starts the cache manager, creates each schema group unless the app configuration lists its
 * name in schemaExclusion, indexes cached parameters, and finally builds an AtlassianWikiRenderer
 * by trying three constructor signatures in turn. terminate stops the cache manager and destroys
 * the renderer. The initialized flag pairs the two: init refuses to run twice without a terminate
 * between, and InitCallbackMgr runs deferred callbacks only once the flag is set.
 */
package com.norlafen.jira.jdbc;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.FeatureManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.fields.renderer.wiki.AtlassianWikiRenderer;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;
import com.norlafen.jira.jdbc.api.AppConf;
import com.norlafen.jira.jdbc.cache.DBCacheMgr;
import com.norlafen.jira.jdbc.cf.utils.UtilDependencies;
import com.norlafen.jira.jdbc.schema.SchemaAdmin;
import com.norlafen.jira.jdbc.schema.SchemaAgile;
import com.norlafen.jira.jdbc.schema.SchemaAux;
import com.norlafen.jira.jdbc.schema.SchemaDeprecated;
import com.norlafen.jira.jdbc.schema.SchemaPublic;
import com.norlafen.jira.jdbc.schema.SchemaSVN;
import com.norlafen.jira.jdbc.schema.SchemaServicedesk;
import com.norlafen.jira.jdbc.schema.SchemaSoftware;

import expert.marketplace.jira.bbbgit.schema.SchemaBBBGit;
import expert.marketplace.jira.zephyr.schema.ZephyrSchema;

import java.lang.reflect.Constructor;
import java.sql.SQLException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBMgr {
        
    /**
     * Set only at the very end of init, so isInitialized reports true only after every schema and
     * renderer attempt has finished.
     */
    private boolean initialized = false;
    
    private final static Logger log = LoggerFactory.getLogger(DBMgr.class);
    private static DBMgr instance;
    private Properties props;
    private AtlassianWikiRenderer wikiRenderer;
    /**
     * Both flags are fixed when the singleton is constructed and reflect whether the dependencies
     * were enabled then, regardless of schema exclusion.
     */
    private final boolean bbbGitSchemaCreated;
    private final boolean zephyrSchemaCreated;

    private DBMgr() {
        bbbGitSchemaCreated = UtilDependencies.isBBBGitEnabled();
        zephyrSchemaCreated = UtilDependencies.isZephyrEnabled();
    }
    
    /**
     * Initialize all publically registered schemas.
     */
    public synchronized void init() {    
        
        // A second init without terminate between raises RuntimeException rather than rebuilding
        // the schemas.
        if (initialized)
            throw new RuntimeException("Initializing the plugin not properly terminated");
        
        // The cache manager is started before any schema is created and indexed only after all of
        // them.
        DBCacheMgr.getInstance().init();
        // A fresh, empty Properties object; nothing in init fills it, and getJiraProperties
        // returns this same object.
        props = new Properties();
        AppConf appConf = PluginUtils.getAppConf();
        // Exclusion names are matched as exact strings, e.g. "PUBLIC" in the list skips
        // SchemaPublic. For PUBLIC, AUX and ADMIN a failure is logged and the next schema is still
        // attempted.
        if (!appConf.schemaExclusion().contains("PUBLIC")) {
            try {
                SchemaPublic.create();
            } catch (Exception ex) {
                log.error(ex.toString());
            }
        }
        if (!appConf.schemaExclusion().contains("AUX")) {
            try {
                SchemaAux.create();
            } catch (Exception ex) {
                log.error(ex.toString());
            }
        }
        if (!appConf.schemaExclusion().contains("ADMIN")) {
            try {
                    SchemaAdmin.create();
            } catch (Exception ex) {
                log.error(ex.toString());
            }
        }
        if (!appConf.schemaExclusion().contains("SERVICEDESK")) {            
            // Check if ServiceDesk is available
            if (null == PluginUtils.isServiceDeskAvailable()) {
                SchemaServicedesk.create();
            } 
        }
        // DEPRECATED, SERVICEDESK, SOFTWARE and SVN have no try block, so an exception from them
        // leaves init at once with initialized still false.
        if (!appConf.schemaExclusion().contains("DEPRECATED")) {
            SchemaDeprecated.create();
        }
        if (!appConf.schemaExclusion().contains("SOFTWARE")) {            
            // Check if SOFTWARE is available
            if (null == PluginUtils.isJiraSoftwareAvailable()) {
                // Software and Agile schemas are created together under the single SOFTWARE
                // exclusion name.
                SchemaSoftware.create();
                SchemaAgile.create();
            }
        }
        // BBBGIT and ZEPHYR catch only SQLException; other exceptions leave init.
        if (!appConf.schemaExclusion().contains("BBBGIT")) {            
            try {
                SchemaBBBGit.create();
            } catch (SQLException e) {
                log.error(e.toString());
            }
        }
        
        if (!appConf.schemaExclusion().contains("ZEPHYR")) {            
            try {
                ZephyrSchema.create();
            } catch (SQLException e) {
                log.error(e.toString());
            }
        }

        if (!appConf.schemaExclusion().contains("SVN")) {            
            SchemaSVN.create();
        }

        try {
            DBCacheMgr.getInstance().createIndexesOnCahedParams();
        } catch (Exception ex) {
            log.error(ex.toString());
        }
        
        
        
        // Fetched once and passed to whichever renderer constructor succeeds.
        EventPublisher eventPublisher = ComponentAccessor.getOSGiComponentInstanceOfType(EventPublisher.class);
        VelocityRequestContextFactory velocityRequestContextFactory = ComponentAccessor.getOSGiComponentInstanceOfType(VelocityRequestContextFactory.class);    
        
        // Three constructor signatures are tried in order: (EventPublisher,
        // VelocityRequestContextFactory), then with ApplicationProperties added, then with
        // FeatureManager added as well. Each failure is swallowed, and the next one runs only
        // while the renderer is still null, so the first success wins.
        try {
            Constructor<AtlassianWikiRenderer> cons = AtlassianWikiRenderer.class.getDeclaredConstructor(new Class[] { EventPublisher.class, VelocityRequestContextFactory.class });
            this.wikiRenderer = cons.newInstance(new Object[] { eventPublisher, velocityRequestContextFactory });
        } catch (Exception e) {
        }
        
        if (this.wikiRenderer == null) {
            try {
                Constructor<AtlassianWikiRenderer> cons = AtlassianWikiRenderer.class.getDeclaredConstructor(new Class[] { EventPublisher.class, ApplicationProperties.class, VelocityRequestContextFactory.class });
                ApplicationProperties aplicationProperties = ComponentAccessor.getApplicationProperties();
                this.wikiRenderer = cons.newInstance(new Object[] { eventPublisher, aplicationProperties, velocityRequestContextFactory });
            } catch (Exception e) {
            }
        }

        if (this.wikiRenderer == null) {
            try {
                Constructor<AtlassianWikiRenderer> cons = AtlassianWikiRenderer.class.getDeclaredConstructor(new Class[] { EventPublisher.class, ApplicationProperties.class, VelocityRequestContextFactory.class, FeatureManager.class });
                ApplicationProperties aplicationProperties = ComponentAccessor.getApplicationProperties();
                FeatureManager featureManeger = ComponentAccessor.getComponent(FeatureManager.class);
                this.wikiRenderer = cons.newInstance(new Object[] { eventPublisher, aplicationProperties, velocityRequestContextFactory, featureManeger });
            } catch (Exception e) {
            }
        }
        
        // All three attempts failed; the renderer stays null and getWikiRenderer returns null.
        if (this.wikiRenderer == null) {
            log.error("No WikiRenderer");
        }
        
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }
    
    
    /**
     * Reads the static instance directly, so a call before getInstance has created it throws
     * NullPointerException.
     */
    public static AtlassianWikiRenderer getWikiRenderer() {
        return instance.wikiRenderer;
    }
    
    public static DBMgr getInstance() {
        if (instance == null) {
            instance= new DBMgr();
        }
        return (instance);
    }

    public Properties getJiraProperties() {
        return (props);
    }
    
    
    /**
     * Does nothing unless init completed; the flag is cleared first so a repeated terminate
     * returns early. A renderer destroy error is only warned about, and the reference is dropped
     * either way.
     */
    public void terminate() {
        
        if (!initialized)
            return;

        initialized = false;
        
        try {
            DBCacheMgr.getInstance().terminate();
            if (wikiRenderer != null) {
                try {
                    wikiRenderer.destroy();
                } catch (Exception e) {
                    log.warn(e.getMessage());
                }
                wikiRenderer = null;
            }   
        } catch (Exception ex) {
            log.error(ex.getMessage());
        }
    }

    /**
     * @return the bbbGitSchemaCreated
     */
    public boolean isBBBGitSchemeCreated() {
        // Reports the dependency state captured by the constructor, not whether the schema was
        // actually created by init.
        return bbbGitSchemaCreated;
    }

    /**
     * @return the zephyrSchemaCreated
     */
    public boolean isZephyrSchemeCreated() {
        return zephyrSchemaCreated;
    }
}
