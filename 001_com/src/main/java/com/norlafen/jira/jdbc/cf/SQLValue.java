/*
 * Runs the field's SQL and stores the first column of the first row under the map key "value". A
 * query that returns no rows gives an empty map. A failed query gives the message under "error".
 */
package com.norlafen.jira.jdbc.cf;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class SQLValue extends SQLCF {

	@Override
	public Object getValueFromIssue(CustomField customfield, Issue issue) {

		Connection connection = null;
		PreparedStatement ps = null;

		Map<String,Object> value = new HashMap<String, Object>();
		try {
			String sql = getSqlForExecuteQuery(customfield.getIdAsLong());
			// When no SQL is configured, an empty map is returned before any connection is opened.
			if (!StringUtils.isNotEmpty(sql)) {
				return value;
			}
			
			sql = replaceKeyInJql(sql, issue);
			connection = DriverManager.getConnection("jdbc:jira:");
			ps = connection.prepareStatement(sql);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				value.put("value",rs.getObject(1));
			}
			rs.close();
			return value;
		} catch (SQLException ex) {
			value.put("error",ex.getMessage());
			return value;
		} finally {
			// This still runs after the early returns; both close helpers accept null, which
			// covers the path where nothing was opened.
			closeStatement(ps);
			closeConnection(connection);
		}

	}

}
