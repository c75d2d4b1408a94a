/*
 * Runs the field's SQL and turns the first result row into a map with the keys label, value,
 * minColour, maxColour, fill and id. Columns the query does not return become null instead of
 * failing. Without SQL the map stays empty.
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SQLProgress extends SQLCF{

	private static final Logger log = LoggerFactory.getLogger(SQLProgress.class);
	
	@Override
	public Object getValueFromIssue(CustomField customfield, Issue issue) {
		
		Connection connection = null;
		PreparedStatement ps = null;

		Map<String, Object> value = new HashMap<String, Object>();
		try {
			String sql = getSqlForExecuteQuery(customfield.getIdAsLong());
			if (StringUtils.isNotEmpty(sql)) {
				sql = replaceKeyInJql(sql, issue);
				connection = DriverManager.getConnection("jdbc:jira:");
				ps = connection.prepareStatement(sql);
				ResultSet rs = ps.executeQuery();
				if (rs.next()) {
					value.put("label",getValueFromColumnName(rs, "label"));
					value.put("value",getValueFromColumnName(rs, "value"));
					value.put("minColour",getValueFromColumnName(rs, "minColour"));
					value.put("maxColour",getValueFromColumnName(rs, "maxColour"));
					// The id joins the field's string id and the issue id, e.g.
					// "customfield_10100" and 42 give "customfield_1010042".
					value.put("id", customfield.getId() + issue.getId().toString());
					value.put("fill",getValueFromColumnName(rs, "fill"));
				}
				rs.close();
			}
		} catch (SQLException ex) {
			// On a query failure the method returns the error message as a String instead of the
			// map.
			return ex.getMessage();
		} finally {
			closeStatement(ps);
			closeConnection(connection);
		}
		
		return value;
	}
	
	/**
	 * Any exception, such as an unknown column label, is turned into null, so one missing column
	 * leaves the others intact.
	 */
	private Object getValueFromColumnName(ResultSet rs, String columnName) {
		try {
			return rs.getObject(columnName);
		} catch (Exception ex) {
			return null;
		}
	}
	
}
