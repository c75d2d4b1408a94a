/*
 * Checks the app license through the UPM license manager. When that fails and the companion plugin
 * under PLUGIN_KEY_SVN_ALM is enabled, it accepts that plugin's license instead. The constructor
 * stores the instance in a static field, so getInstance returns null until the framework has built
 * the component. validate returns an error text, or null when the license is acceptable.
 */
package com.norlafen.jira.jdbc.admin;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.norlafen.jira.jdbc.PluginUtils;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HelperPluginLicenseImpl implements HelperPluginLicense
{
	final String PLUGIN_KEY_SVN_ALM = "com.norlafen.jira.subversion-plus";
	private static Logger log = LoggerFactory.getLogger(HelperPluginLicenseImpl.class);
	private int CHECK_INTERVAL = 100;
	private int CHECK_COUNT =0;
	
    @ComponentImport
    private final PluginLicenseManager licenseManager;
    private static HelperPluginLicenseImpl instance;
    
    public HelperPluginLicenseImpl(final PluginLicenseManager licenseManager)
	{
    	// Last constructed instance wins; static callers such as Configuration depend on this
    	// assignment.
    	instance = this;
    	this.licenseManager = licenseManager;		
	}
    
    public static HelperPluginLicenseImpl getInstance()
    {
    	return instance;
    }
    
    public String validate()
	{
		String licErr=null;
		if (licenseManager.getLicense().isDefined())
		{
			PluginLicense pluginLicense = licenseManager.getLicense().get();
			if (!pluginLicense.isValid())
			{
				if (pluginLicense.getError().isDefined())
				{
					licErr = "Invalid license: "+((LicenseError) pluginLicense.getError().get()).name();
				} 
				else 
				{
					licErr = "Invalid license: Please contact your administrator";
				}
			} 
		} 
		else 
		{
			licErr = "No license (valid or invalid) can be found.";
		}
		// This fallback only runs when the own license failed. A null result from the companion
		// clears the error, and any other result replaces it.
		if (licErr != null && ComponentAccessor.getPluginAccessor().isPluginEnabled(PLUGIN_KEY_SVN_ALM)) { // Try with subversion plugin
			String svnLicError =subversionALMLicenseValidation();
			if (svnLicError == null) { // Ok, use it				
				licErr = null;
			} else {
				licErr = "Subversion ALM License error: "+subversionALMLicenseValidation();
			}
		}
		return licErr;
		
	}
    
    /**
     * Reflection is used to call getLicenseError on the companion's component. A missing method
     * yields an upgrade message. Any other failure yields its message, or its class name when the
     * message is null.
     */
    String subversionALMLicenseValidation() 
    {
		try {
			Object svnModule = PluginUtils.getPluginComponent(PLUGIN_KEY_SVN_ALM,"marketexpert-svnalm-api");
			Method getLicenseError = svnModule.getClass().getMethod("getLicenseError");
			return (String) getLicenseError.invoke(svnModule);
		}catch (NoSuchMethodException e ) {
			return "Subversion ALM must be upgraded to the 8.8.0 or above.";
		} catch (Exception e1) {
			String msg = e1.getMessage();
			if (msg == null)
				msg = e1.getClass().getName();
			return msg;
		}
	} 
    
    public String validateInrerval ()
    {
		// Full validation runs only when the count is a multiple of 100. With count 0, a valid
		// license moves it to 1, calls 1 through 99 return null, and call 100 validates again. An
		// error leaves the count unchanged, so every call revalidates until one passes.
		if (CHECK_COUNT % CHECK_INTERVAL == 0)
		{
			String errorMsg = validate(); // Each 100 steps 
			if (errorMsg == null)
				CHECK_COUNT ++;
			return errorMsg;
		} else {
			CHECK_COUNT ++;
			return null;
		}
    }
    
    public PluginLicenseManager getManager()
    {
        return licenseManager;
    }
    
    public PluginLicense getLicense()
    {
    	Option<PluginLicense> opt = licenseManager.getLicense();
    	// A missing license maps to null rather than an empty Option.
    	if ( opt.equals(Option.none()))
    		return null;
    	else
    		return opt.get();
    }

}
