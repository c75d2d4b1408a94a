/*
 * Rejects a workflow transition unless a configured SQL query, run for the current issue, returns
 * true. Like SQLWorkflowCondition, it replaces %issueid% with the issue id, runs the query on a
 * connection opened for this call, and counts only the first column of the first row. Here every
 * failure is raised as InvalidInputException instead of being logged.
 */
package com.cyvanex.jira.jira.workflow;

import com.atlassian.jira.issue.Issue;
import com.norlafen.jira.jdbc.PluginUtils;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.Validator;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SQLWorkflowValidator implements Validator {
  private static final Logger log = LoggerFactory.getLogger(SQLWorkflowValidator.class);

  @SuppressWarnings({ "rawtypes" })
  public void validate(final Map transientVars, final Map args, final PropertySet ps) throws InvalidInputException {

    final String query = (String) args.get("Query");
    if (StringUtils.isEmpty(query)) {
      // An empty or missing query blocks the transition before any connection is opened.
      throw new InvalidInputException("'" + "The Query field is empty." + "'");
    }

    final Issue issue = (Issue) transientVars.get("issue");
    Connection conn = null;
    Statement st = null;
    try {
      final String sql = query.replaceAll("%issueid%", Long.toString(issue.getId()));
      conn = DriverManager.getConnection("jdbc:jira:");
      st = conn.createStatement();
      final ResultSet rs = st.executeQuery(sql);
      boolean pass = false;
      if (rs.next()) {
        pass = rs.getBoolean(1);
      }
      rs.close();
      if (!pass) {
        throw new InvalidInputException("'" + args.get("Description") + "'");
      }
    } catch (final Exception ex) {
      // This also catches the exception thrown for a false result and rethrows its message, so the
      // user sees the quoted description.
      throw new InvalidInputException(ex.getMessage());
    } finally {
      PluginUtils.closeStatement(st);
      PluginUtils.closeConnection(conn);
    }

  }
}
