/*
 * Runs the field's SQL and returns every result row as a table. The map key "value" holds a pair
 * whose left side is the column labels and whose right side is the rows, each row a list of
 * strings in column order. Without SQL the map has no entries.
 */
package com.norlafen.jira.jdbc.cf;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SQLTable extends SQLCF{

	private static final Logger log = LoggerFactory.getLogger(SQLTable.class);
	
	@Override
	public Object getValueFromIssue(CustomField customfield, Issue issue) {
		
		Connection connection = null;
		PreparedStatement ps = null;

		List<String> colNames = new ArrayList<String>();
		List<List<String>> rows = new ArrayList<List<String>>();

		Map<String, Object> value = new HashMap<String, Object>();
		try {
			String sql = getSqlForExecuteQuery(customfield.getIdAsLong());
			if (StringUtils.isNotEmpty(sql)) {
				sql = replaceKeyInJql(sql, issue);
				connection = DriverManager.getConnection("jdbc:jira:");
				ps = connection.prepareStatement(sql);
				ResultSet rs = ps.executeQuery();
				ResultSetMetaData md = rs.getMetaData();
				int colCount = md.getColumnCount();
				// JDBC columns are numbered from 1, so both loops run from 1 to colCount
				// inclusive.
				for (int i = 1; i <= colCount; i++) {
					colNames.add(md.getColumnLabel(i));
				}
				// Every row is read. An empty result still yields the header labels with an empty
				// row list.
				while (rs.next()) {
					List<String> row = new ArrayList<String>();
					for (int i = 1; i <= colCount; i++) {
						row.add(rs.getString(i));
					}
					rows.add(row);
				}
				rs.close();
				value.put("value",new ImmutablePair<List<String>, List<List<String>>>(colNames, rows));
			}
		} catch (SQLException ex) {
			log.error(ex.getMessage());
			// The lists may already hold part of the result when the failure occurs, so they are
			// cleared and replaced with one "Error" column and a single row containing the
			// message.
			colNames.clear();
			colNames.add("Error");
			rows.clear();
			List<String> row = new ArrayList<String>();
			row.add(ex.getMessage());
			rows.add(row);
			value.put("value",new ImmutablePair<List<String>, List<List<String>>>(colNames, rows));
			return value;
		} finally {
			closeStatement(ps);
			closeConnection(connection);
		}
		
		return value;
	}
	
}
