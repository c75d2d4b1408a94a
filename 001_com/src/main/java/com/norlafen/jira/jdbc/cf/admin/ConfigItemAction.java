/*
 * Admin web action that stores the SQL for a custom field. doSave reads the request parameters
 * "cf-sql" and "customFieldId", and the service updates the existing entry or creates one. The
 * browser then returns to that field's configuration page. A missing or non-numeric customFieldId
 * makes Long.valueOf throw before anything is stored.
 */
package com.norlafen.jira.jdbc.cf.admin;

import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.norlafen.jira.jdbc.cf.utils.ObjectInyection;

public class ConfigItemAction extends JiraWebActionSupport{

	private static final long serialVersionUID = 8935506967096501734L;
	
	@Override
	public String doDefault() throws Exception {
		return super.doDefault();
	}
	
	public String doSave() throws Exception {
		String sql = getHttpRequest().getParameter("cf-sql");
		String customFieldId = getHttpRequest().getParameter("customFieldId");
		ObjectInyection.getConfigItemService().updateCustomFieldId(Long.valueOf(customFieldId), sql);
		return returnComplete("/secure/admin/ConfigureCustomField!default.jspa?customFieldId=" + customFieldId);
	}

}
