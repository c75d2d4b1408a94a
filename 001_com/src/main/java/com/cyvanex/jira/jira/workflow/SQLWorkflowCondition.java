/*
 * Decides whether a workflow transition is available by running the configured SQL query for the
 * current issue. Each %issueid% in the query becomes the issue id, the query runs on a connection
 * opened for this call, and the condition passes only when the first column of the first row reads
 * true. Any failure is logged and yields false.
 */
package com.cyvanex.jira.jira.workflow;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.workflow.condition.AbstractJiraCondition;
import com.norlafen.jira.jdbc.PluginUtils;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.InvalidInputException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SQLWorkflowCondition extends AbstractJiraCondition {

  private static final Logger log = LoggerFactory.getLogger(SQLWorkflowCondition.class);

  public static final String FIELD_WORD = "word";

  @SuppressWarnings({ "unchecked", "rawtypes" })
  public boolean passesCondition(final Map transientVars, final Map args, final PropertySet ps) {

    final String query = (String) args.get("Query");
    if (StringUtils.isEmpty(query)) {
      return false;
    }

    boolean pass = false;
    final Issue issue = (Issue) transientVars.get("issue");
    Connection conn = null;
    Statement st = null;
    try {
      // The placeholder has no regex metacharacters, so it matches literally: "id = %issueid%" for
      // issue 10001 becomes "id = 10001".
      final String sql = query.replaceAll("%issueid%", Long.toString(issue.getId()));
      conn = DriverManager.getConnection("jdbc:jira:");
      st = conn.createStatement();
      final ResultSet rs = st.executeQuery(sql);
      if (rs.next()) {
        pass = rs.getBoolean(1);
      }
      rs.close();
      // The exception thrown here is caught just below, so a false result only logs the quoted
      // description.
      if (!pass) {
        throw new InvalidInputException("'" + args.get("Description") + "'");
      }
    } catch (final Exception ex) {
      log.error(ex.getMessage());
    } finally {
      PluginUtils.closeStatement(st);
      PluginUtils.closeConnection(conn);
    }
    return pass;
  }

}
