/*
 * Implements the JQL function "sql", which turns a saved SQL query into a list of issues. The
 * first function argument is the saved query's numeric id. Any further arguments are bound, in
 * order, to the query's placeholders. validate checks the id, looks up the saved query and
 * prepares it without executing it, and reports any failure as a JQL error message. getValues runs
 * the query and returns the values in its first result column as issue keys or ids. It logs any
 * SQLException and returns an empty list so the search still completes.
 */
package com.norlafen.jira.jdbc.jql;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.norlafen.jira.jdbc.ao.AOUtils;
import com.norlafen.jira.jdbc.ao.SQL;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SQLWrapper extends AbstractJqlFunction {
    private static final Logger log = LoggerFactory.getLogger(SQLWrapper.class);

    /**
     * <p>
     * Validates the query imput.
     * </p>
     *
     * <p>
     * Note that JQL functions are expected to fail gracefully if the data could not be obtained for any reason by
     * returning empty results
     * </p>
     */
    public MessageSet validate(final ApplicationUser searcher, final FunctionOperand operand, final TerminalClause terminalClause) {
        final MessageSet impl = new MessageSetImpl();
        final String sqlIdStr = operand.getArgs().get(0);
        int sqlId;
        try {
            // A non-numeric first argument, for example "abc", stops validation here with an error
            // message, before any lookup.
            sqlId = Integer.parseInt(sqlIdStr);
        } catch (NumberFormatException ex) {
            return buildErrorMessage(impl, "Expected a SQL+JQL saved query ID as input. Current Input Value= \"" + sqlIdStr + "\"", null);
        }
        final SQL aoSql = AOUtils.getSqlService().get(sqlId);
        if (aoSql == null) {
            return buildErrorMessage(impl, "No saved SQL+JQL query found for the id: " + sqlId, null);
        }
        // With testing set to false, runQuery also executes the query, so validation reports both
        // preparation and execution failures. Those errors are annotated with the saved query's
        // name and description.
        try {
            runQuery(operand, false);
        } catch (final SQLException e) {
            return buildErrorMessage(impl, e.getMessage(), aoSql);
        }
        return impl;
    }

    /**
     * Appends the query name and description only when a saved query was found. It adds one error
     * message to the given set and returns that same set.
     */
    private MessageSet buildErrorMessage(final MessageSet msg, String exceptionMessage, final SQL aoSql) {
        if (aoSql != null) {
            exceptionMessage = exceptionMessage + "  --- Query name: \"" + aoSql.getName() + "\" --- Query Description: \"" + aoSql.getDescription() + "\"";
        }
        msg.addErrorMessage(exceptionMessage);
        return msg;
    }

    public List<QueryLiteral> getValues(final QueryCreationContext queryCreationContext, final FunctionOperand operand, final TerminalClause terminalClause) {
        final List<QueryLiteral> res = new ArrayList<QueryLiteral>();
        final ApplicationUser searcher = queryCreationContext.getApplicationUser();
        log.debug("User: " + searcher);
        log.debug("Total isuues: " + res.size());
        try {
            // A successful run returns runQuery's list directly; the empty list is returned only
            // after a logged SQLException.
            return runQuery(operand, false);
        } catch (final SQLException e) {
            log.error(e.getMessage());
        }
        return res;
    }

    /**
     * Builds the JQL result list
     *
     * @param operand
     *            summary of the current operand
     * @param testing
     *            whether it is running the test
     * @return List<QueryLiteral> list of objects that match the criteria.
     * @throws SQLException
     *             if any error occurs
     */
    List<QueryLiteral> runQuery(final FunctionOperand operand, final boolean testing) throws SQLException {
        final List<QueryLiteral> res = new ArrayList<QueryLiteral>();
        final List<String> issuesKey = new ArrayList<String>();
        final List<Long> issuesId = new ArrayList<Long>();
        final List<String> parameters = new ArrayList<String>();
        if (operand.getArgs().size() > 1) {
            parameters.addAll(Arrays.asList(operand.getArgs().get(1).split(",")));
        }
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            final int sqlId = Integer.parseInt(operand.getArgs().get(0));
            final String sql = AOUtils.getSqlService().get(sqlId).getContent();
            conn = DriverManager.getConnection("jdbc:jira:");
            ps = conn.prepareStatement(sql);
            // Argument i becomes placeholder i. For example, sql("12", "PRJ", " ") binds "PRJ" to
            // parameter 1 and null to parameter 2.
            for (int i = 1; i < operand.getArgs().size(); i++) {
                String param = operand.getArgs().get(i).trim();
                // Arguments that are empty after trimming are bound as SQL NULL rather than as
                // empty strings.
                if (StringUtils.isEmpty(param)) {
                    param = null;
                }
                ps.setString(i, param);
            }
            if (!testing) {
                final ResultSet rs = ps.executeQuery();
                // The type of the first column is read once and decides how every row is
                // interpreted; only column 1 is ever read.
                final String columnType = rs.getMetaData().getColumnTypeName(1);
                while (rs.next()) {
                    // BIGINT values are treated as issue ids and VARCHAR values as issue keys. Any
                    // other column type yields no results.
                    if ("BIGINT".equals(columnType)) {
                        final Long issueId = rs.getLong(1);
                        issuesId.add(issueId);
                    } else if ("VARCHAR".equals(columnType)) {
                        final String issueKey = rs.getString(1);
                        issuesKey.add(issueKey);
                    }
                }
                rs.close();
            }
        } finally {
            // Closes the statement and then the connection, whatever the outcome. A failure while
            // closing is ignored, so the query's own exception or result is what reaches the
            // caller.
            try {
                if (ps != null) {
                    ps.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (final SQLException e) {
                // nothing to do
            }
        }
        // Key literals are added before id literals; only one of the two lists can be non-empty,
        // because the column type is fixed per query.
        for (final String key : issuesKey) {
            res.add(new QueryLiteral(operand, key));
        }
        for (final Long id : issuesId) {
            res.add(new QueryLiteral(operand, id));
        }
        return res;
    }

    public String getFunctionName() {
        return "sql";
    }

    /**
     * Marks the function as returning a list, so it can be used with list operators such as "in".
     */
    public boolean isList() {
        return true;
    }

    /**
     * Only the saved query id is required; placeholder arguments are optional.
     */
    public int getMinimumNumberOfExpectedArguments() {
        return 1;
    }

    /**
     * Results are issue references, matching the keys or ids built in runQuery.
     */
    public JiraDataType getDataType() {
        return JiraDataTypes.ISSUE;
    }

}
