package com.norlafen.jira.jdbc.cf;

import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Single-value field showing the first column of the first result row.
 */
public class SQLValue extends SQLCF
{
    public SQLValue(CustomFieldValuePersister customFieldValuePersister, GenericConfigManager genericConfigManager)
    {
        super(customFieldValuePersister, genericConfigManager);
    }

    /**
     * Returns the first column of the first row, or the error message if the query fails.
     * @param sql SQL statement
     * @param key Issue key
     */
    @Override
    public Object getValueFromSQL(String sql, String key, String customFieldId) {
        Connection conn = null;
        PreparedStatement ps = null;
        Object value = null;
        try {

            sql = replaceKeyInJql(sql, key);
            conn = DriverManager.getConnection("jdbc:jira:");

            ps = conn.prepareStatement(sql);

            // set issue key in prepared statement, this has no effect, if SQL does not contain a parameter
            try {
                // Binding fails when the SQL has no placeholder. The exception is swallowed so
                // such queries still run.
                ps.setString(1, key);
            } catch (Exception e) { }

            ResultSet rs = ps.executeQuery();

            // No rows gives null. Extra rows and columns are ignored.
            if (rs.next()) {
                value = rs.getObject(1);
            }

            rs.close();

            return value;

        } catch (SQLException ex) {
            // On failure the message is returned as the value, so it cannot be told apart from a
            // String result by type.
            return ex.getMessage();

        } finally {

            closeStatement(ps);

            closeConnection(conn);
        }
    }
}
