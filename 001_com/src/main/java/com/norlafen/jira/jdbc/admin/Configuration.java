/*
 * Admin action that gathers status for the configuration page: the license error and license,
 * which Jira applications are present, the connection pool, cache state, the local URL and a REST
 * self-check. Each getter calls a plugin singleton or service when it is invoked and keeps no
 * state in the action itself. The cache and REST checks turn failures into a message string, with
 * null meaning no error, so the view can show the text directly.
 */
package com.norlafen.jira.jdbc.admin;

import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.norlafen.jira.jdbc.DBMgr;
import com.norlafen.jira.jdbc.Jdbc4JqlDatasourceProvider;
import com.norlafen.jira.jdbc.PluginConnectionPool;
import com.norlafen.jira.jdbc.PluginUtils;
import com.norlafen.jira.jdbc.ao.AOUtils;
import com.norlafen.jira.jdbc.cache.DBCacheMgr;
import com.norlafen.jira.jdbc.enums.PluginErrorEnum;
import com.norlafen.jira.jdbc.http.RESTClient;

import java.io.File;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Configuration extends JiraWebActionSupport {
	
    public static final String DEFAULT_ACTION = "JDBC4JQLConfiguration.jspa";
	
	private final static Logger log = LoggerFactory.getLogger(Configuration.class);
	
	public boolean hasPermissions() {
		return hasPermission(0);
	}

	@Override
	public String doDefault() {
		return "success";
	}
	
	public String getLicenseError()
	{
		return PluginUtils.getAppConf().getLicenseError();
	}
	
	public PluginLicense getLicense()
	{
		return HelperPluginLicenseImpl.getInstance().getLicense();
	}
	
	public PluginErrorEnum getServiceDeskAvailable()
	{
	    return PluginUtils.isServiceDeskAvailable();
	}

	public PluginErrorEnum getSoftwareAvailable()
	{
	    return PluginUtils.isJiraSoftwareAvailable();
	}
	
	public boolean isJiraCoreLicensed()
	{
	    return PluginUtils.isJiraCoreLicensed();
	}

	public static String getServiceDeskLicense()
	{
	    return PluginUtils.getServiceDeskLicense();
	}

	public static String getSoftwareLicense()
	{
	    return PluginUtils.getSoftwareLicense();
	}

	public static String getCoreLicense()
	{
	    return PluginUtils.getCoreLicense();
	}

	/**
	 * The data source is cast to PluginConnectionPool. If obtaining it throws SQLException, the
	 * message is logged and null is returned, so the view must handle a missing pool.
	 */
	public PluginConnectionPool getPool()
	{
        try 
        {
            return (PluginConnectionPool) Jdbc4JqlDatasourceProvider.getInstance().getDataSource();
        } catch (SQLException e) 
        {
            log.error(e.getMessage());
            return null;
        }
	}
	
	/**
	 * Null means testCache completed; otherwise the SQLException message is shown to the admin.
	 */
	public String getCacheError()
	{
	    try 
	    {
            DBCacheMgr.getInstance().testCache();
            return null;
        } catch (SQLException ex) 
        {
            return ex.getMessage();
        }
	}
	
	public String getCachePath()
	{
	    File path = DBCacheMgr.getInstance().getPath();
        // Falls back to a placeholder text when the cache has no directory, so the page never
        // shows an empty value.
        return  path == null ? "<No path>" : path.getAbsolutePath();
	}

	public String getLocalUrl()
	{
	    return AOUtils.getDbConfigService().getLocalUrl();
	}

    public String getRestError() 
	{
	    // When the local URL has been changed, the running client is not checked, because the
	    // change only applies after the app is re-enabled.
	    if (PluginUtils.localUrlCanged)
    	    return "The app must be renabled to changes take effect";
	    try 
        {
	        // Calls the server info endpoint through the plugin's own REST client as a
	        // reachability probe. Any exception is reported by its message, and a normal return
	        // yields null.
	        RESTClient.getInstance().executeGetMethod(null, "/rest/api/2/serverInfo", false, null);
        } catch (Exception ex) 
        {
            return ex.getMessage();
        }
        return null;
    }

    public int getCacheMaxConnections()
    {
        return DBCacheMgr.getInstance().getMaxConnections();
    }
    
    public int getCacheActiveConnections()
    {
        return DBCacheMgr.getInstance().getActiveConnections();
    }
    
    public boolean isBBBGitEnabled()
    {
        return DBMgr.getInstance().isBBBGitSchemeCreated();
    }
    
    public boolean isZephyrEnabled()
    {
        return DBMgr.getInstance().isZephyrSchemeCreated();
    }

}
