/*
 * Admin form for the local URL setting. The view gets the XSRF token name and value through
 * getAtlTokenName and getAtlTokenValue, and doSave accepts a submitted URL only when that token
 * validates. Saving stores the URL through the config service and redirects to the configuration
 * page.
 */
package com.norlafen.jira.jdbc.admin;

import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.norlafen.jira.jdbc.ao.AOUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EditUrlAction extends JiraWebActionSupport 
{
	
	private final XsrfTokenGenerator xsrfTokenGenerator;

	private final static Logger log = LoggerFactory.getLogger(EditUrlAction.class);
	
	private String url;

	public EditUrlAction(XsrfTokenGenerator xsrfTokenGenerator) 
	{
		this.xsrfTokenGenerator = xsrfTokenGenerator;
	}
	
	public boolean hasPermissions() {
		return hasPermission(0);
	}

	@Override
	public String doDefault() {
		return "success";
	}
	
	public String getLocalUrl()
    {
	    return AOUtils.getDbConfigService().getLocalUrl();
    }
	
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String doSave()
	{
		// The token is read from the request parameter named by the generator. On failure, nothing
		// is stored and the form is shown again with an error.
		if (!xsrfTokenGenerator.validateToken(getHttpRequest(), getHttpRequest().getParameter(xsrfTokenGenerator.getXsrfTokenName())))
		{
			addErrorMessage("Invalid XSRF tocken");
			return "success";
		}
		// Blank or whitespace-only input becomes null, so saving an empty field clears the stored
		// URL.
		if (StringUtils.isBlank(url))
			url = null;
		
		AOUtils.getDbConfigService().setLocalUrl(url);
		return getRedirect("JDBC4JQLConfiguration!default.jspa");

	}
    
    public String getAtlTokenValue()
    {
        return xsrfTokenGenerator.getToken(getHttpRequest());
    }

    public String getAtlTokenName()
    {
        return xsrfTokenGenerator.getXsrfTokenName();
    }

}
