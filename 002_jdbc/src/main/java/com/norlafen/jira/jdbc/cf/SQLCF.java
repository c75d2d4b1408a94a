/*
 * Base for read-only JIRA custom field types whose shown value comes from an SQL query, stored in
 * the field description and run through the "jdbc:jira:" driver. Loading this class loads the
 * driver so it registers itself. Subclasses implement getValueFromSQL, first filling placeholders
 * with replaceKeyInJql, and close their resources with the null-tolerant helpers.
 */
package com.norlafen.jira.jdbc.cf;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.impl.AbstractSingleFieldType;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.customfields.persistence.PersistenceFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.norlafen.jira.jdbc.cf.utils.UtilDependencies;
import com.norlafen.jira.jdbc.cf.utils.Utils;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SQLCF extends AbstractSingleFieldType<String>
{
    private static final Logger log = LoggerFactory.getLogger(SQLCF.class);

    /**
     * Load the JDBC driver for JIRA so that it registers itself.
     */
    static {
        try {
            // This only triggers the driver's static registration; a missing class is logged and
            // field rendering continues.
            Class.forName("com.norlafen.jira.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            log.error(e.getMessage());
        }
    }

    public SQLCF(CustomFieldValuePersister customFieldValuePersister, GenericConfigManager genericConfigManager)
    {
        super(customFieldValuePersister, genericConfigManager);
    }

    @Override
    public String getStringFromSingularObject(String value)
    {

        // All four conversions ignore their input and return the same placeholder, so saving or
        // loading the field never carries a real value.
        return "<No value>";
    }

    @Override
    public String getSingularObjectFromString(String value) throws FieldValidationException
    {

        return "<No value>";
    }

    public abstract Object getValueFromSQL(String sql, String key, String customFieldId) throws SQLException;

    protected PersistenceFieldType getDatabaseType()
    {

        return PersistenceFieldType.TYPE_LIMITED_TEXT;
    }

    @Override
    protected Object getDbValueFromObject(String customFieldObject)
    {

        return "<No value>";
    }

    @Override
    protected String getObjectFromDbValue(Object databaseValue) throws FieldValidationException
    {

        return "<No value>";
    }

    @Override
    public Map<String, Object> getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem)
    {
        Map<String, Object> params = super.getVelocityParameters(issue, field, fieldLayoutItem);

        String error = UtilDependencies.isSQLDriverAvailable();
        // When Utils.isStringEmpty accepts the check result, the driver dependency is present; any
        // other string is the message shown instead of the query.
        if (Utils.isStringEmpty(error)) {
            // dependencies available
            params.put("issue", issue);
            params.put("me", this);
            params.put("sql", field.getDescription()); // sql is stored in field description
            params.put("customfieldId", field.getIdAsLong().toString());
        } else {
            // dependencies missing, display error
            params.put("error", error);
        }

        return params;
    }

    /**
     * Closes quietly: null is skipped and a close failure is only logged, so these helpers can run
     * in finally blocks without replacing the method's result.
     */
    protected static void closeStatement(Statement st){
        if (st != null) {
            try {
                st.close();
            } catch (SQLException e) {
                log.warn(e.getMessage());
            }
        }
    }

    protected static void closeConnection(Connection conn){
        if (conn != null) {
            try {
                conn.close();
            } catch (SQLException e) {
                log.warn(e.getMessage());
            }
        }
    }

    protected String replaceKeyInJql(String sql, String key) {

        // Every "${key}" becomes the issue key exactly as given.
        sql = sql.replaceAll("\\$\\{key\\}", key);

        int i = key.indexOf("-");
        // The project is the text before the first hyphen: for "ABC-12", i is 3 and projetKey is
        // "ABC". The key must contain a hyphen for substring to succeed.
        String projetKey = key.substring(0, i);
        sql = sql.replaceAll("\\$\\{project\\}", projetKey);

        // Resolving ${id} needs an issue lookup as the logged-in user, so it runs only when the
        // placeholder is present. If that lookup is not valid, the placeholder stays in the SQL.
        if (sql.contains("${id}")) {
            IssueService.IssueResult issueResult = ComponentAccessor.getIssueService().getIssue(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(), key);
            if( null != issueResult && issueResult.isValid())
                sql = sql.replaceAll("\\$\\{id\\}",issueResult.getIssue().getId().toString());
        }

        return sql;
    }
}
