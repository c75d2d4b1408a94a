package com.norlafen.jira.jdbc.cf;

import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Table field returning the column headers and every result row as strings.
 */
public class SQLTable extends SQLCF {
    private static final Logger log = LoggerFactory.getLogger(SQLTable.class);

    static {
        try {
            Class.forName("com.norlafen.jira.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            log.error(e.getMessage());
        }
    }

    public SQLTable(CustomFieldValuePersister customFieldValuePersister, GenericConfigManager genericConfigManager) {
        super(customFieldValuePersister, genericConfigManager);
    }

    /**
     * Returns the column labels and all rows of the query result,
     * or a single "Error" column holding the error message if the query fails.
     * @param sql SQL statement
     * @param key Issue key
     * @param customFieldId Customfield ID
     */
    @Override
    public Pair<List<String>, List<List<String>>> getValueFromSQL(String sql, String key, String customFieldId) {
        Connection conn = null;
        PreparedStatement ps = null;
        List<String> colNames = new ArrayList<String>();
        List<List<String>> rows = new ArrayList<List<String>>();

        try {
            sql = replaceKeyInJql(sql, key);
            conn = DriverManager.getConnection("jdbc:jira:");

            ps = conn.prepareStatement(sql);

            // set issue key in prepared statement, this has no effect, if SQL does not contain a parameter
            try {
                ps.setString(1, key);
            } catch (Exception e) { }

            ResultSet rs = ps.executeQuery();

            // create table header
            final ResultSetMetaData md = rs.getMetaData();
            // JDBC columns are numbered from 1, so the loops run from 1 to colCount inclusive.
            final int colCount = md.getColumnCount();

            for (int i = 1; i <= colCount; i++) {
                // Labels follow SQL aliases, unlike column names.
                colNames.add(md.getColumnLabel(i));
            }

            // create table body
            while (rs.next()) {
                // Every cell is read as a string, and SQL NULL becomes a null entry.
                List<String> row = new ArrayList<>();
                for (int i = 1; i <= colCount; i++) {
                    // getString -> returns null if String is null
                    row.add(rs.getString(i));
                }
                rows.add(row);
            }

            rs.close();

            // A query with no rows still returns its headers, with an empty row list.
            return new ImmutablePair<>(colNames, rows);

        } catch (SQLException ex) {
            // The error becomes a one-cell table so the same layout can show it. Partial results
            // are cleared first, giving headers ["Error"] and rows [[message]].
            log.error(ex.getMessage());
            colNames.clear();
            colNames.add("Error");
            rows.clear();
            List<String> row = new ArrayList<>();
            row.add(ex.getMessage());
            rows.add(row);
            return new ImmutablePair<>(colNames, rows);

        } finally {

            closeStatement(ps);

            closeConnection(conn);
        }
    }
}
