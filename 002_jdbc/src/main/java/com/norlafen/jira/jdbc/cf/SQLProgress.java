/*
 * Computes the data for a progress-style field. The SQL from the field description gets its issue
 * placeholders filled, then ${minColour} and ${maxColour} from the predefined settings stored for
 * this field, and runs once through the "jdbc:jira:" driver. The label, value, minColour and
 * maxColour columns of the first row come back as a map. On an SQL error the message string is
 * returned instead, so callers get either a Map or a String.
 */
package com.norlafen.jira.jdbc.cf;

import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;

import com.norlafen.jira.jdbc.cf.aos.CustomFieldPredefinedEntity;
import com.norlafen.jira.jdbc.cf.aos.services.impl.CfPredefinedService;
import com.norlafen.jira.jdbc.cf.utils.Utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SQLProgress extends SQLCF
{
    private static final Logger log = LoggerFactory.getLogger(SQLProgress.class);

    private final CfPredefinedService cfPredefinedService;

    public SQLProgress(CustomFieldValuePersister customFieldValuePersister, GenericConfigManager genericConfigManager, CfPredefinedService cfPredefinedService)
    {
        super(customFieldValuePersister, genericConfigManager);

        this.cfPredefinedService = cfPredefinedService;
    }

    /**
     * Returns the label, value, minColour and maxColour columns of the first row,
     * or the error message if the query fails.
     * @param sql SQL statement
     * @param key Issue key
     * @param customFieldId Customfield ID
     */
    @Override
    public Object getValueFromSQL(String sql, String key, String customFieldId) throws SQLException
    {
        Connection conn = null;
        PreparedStatement ps = null;
        // The map stays empty when the query returns no rows, so an empty map means no data rather
        // than an error.
        Map<String, Object> res = new HashMap<String, Object>();

        try {

            sql = replaceKeyInJql(sql, key);
            sql = replaceFill(customFieldId, sql);
            conn = DriverManager.getConnection("jdbc:jira:");

            ps = conn.prepareStatement(sql);

            // set issue key in prepared statement, this has no effect, if SQL does not contain a parameter
            try {
                // Binds the key to the first "?" if the SQL has one; otherwise setString fails and
                // that failure is ignored.
                ps.setString(1, key);
            } catch (Exception e) { }

            ResultSet rs = ps.executeQuery();

            if (rs.next()) {
                res.put("label", getValueFromColumnName(rs, "label"));
                res.put("value", getValueFromColumnName(rs, "value"));
                res.put("minColour", getValueFromColumnName(rs, "minColour"));
                res.put("maxColour", getValueFromColumnName(rs, "maxColour"));
            }

            rs.close();

            return res;

        } catch (SQLException ex) {
            // An error becomes the return value rather than a thrown exception; the finally block
            // still closes the statement and the connection.
            return ex.getMessage();

        } finally {

            closeStatement(ps);

            closeConnection(conn);
        }
    }

    /**
     * A column the query does not select, or any read failure, yields null instead of failing the
     * whole row.
     */
    private Object getValueFromColumnName(ResultSet rs, String columnName) {
        Object result;
        try {
            result = rs.getObject(columnName);
        } catch (Exception ex) {
            result = null;
        }
        return result;
    }

    private String replaceFill(String customFieldId, String sql) {
        log.debug("Replacing fill values..");
        // Without a field id or SQL there is no lookup and the SQL comes back unchanged; the id
        // must parse as a Long.
        if (!Utils.isStringEmpty(customFieldId) && !Utils.isStringEmpty(sql)) {
            CustomFieldPredefinedEntity customFieldPredefinedEntity = cfPredefinedService.getCfPredefinedByCustomFieldId(new Long(customFieldId));

            // Fields with no predefined settings keep their colour placeholders as written.
            if (null != customFieldPredefinedEntity) {

                if (sql.contains("${minColour}")) {
                    sql = sql.replaceAll("\\$\\{minColour\\}", customFieldPredefinedEntity.getMinColour());
                }

                if (sql.contains("${maxColour}")) {
                    sql = sql.replaceAll("\\$\\{maxColour\\}",  customFieldPredefinedEntity.getMaxColour());
                }

            }

        }
        return sql;
    }
}
