/*
 * Contract for license checks: validation text, plus access to the license manager and license.
 */
package com.norlafen.jira.jdbc.admin;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

public interface HelperPluginLicense
{
	String validate();
	
    PluginLicenseManager getManager();
    
    PluginLicense getLicense();
}
