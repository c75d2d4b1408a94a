/*
 * Web action behind the JDBC console page: it holds the JQL text bound from the request and
 * returns it URL-encoded with the platform default charset, or an empty string when none was set.
 */
package com.norlafen.jira.jdbc.action;

import com.atlassian.jira.web.action.JiraWebActionSupport;

import java.net.URLEncoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Console extends JiraWebActionSupport {
	
	private String jql;
	
	private final static Logger log = LoggerFactory.getLogger(Console.class);
	
	public String getJql() {
		if (jql == null)
			return "";
		else
			return URLEncoder.encode(jql);
	}
	public void setJql(String jql) {
		this.jql=jql;
	}

	public boolean hasPermissions() {
		return hasPermission(0);
	}

	@Override
	public String doDefault() {
		return "success";
	}
	
}
