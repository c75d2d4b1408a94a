/*
 * Defines the SVN schema of the embedded H2 database, whose three tables are filled from the
 * Subversion plugin's API rather than from Jira data. create() registers each table with
 * Schema.createTable, which is given this class and a method name; those table methods all funnel
 * into getRows. getRows finds the same-named method on the plugin's API object by reflection and
 * copies the Object[] rows it returns into the H2 result set. The API object is cached in a static
 * field that create() resets.
 */
package com.norlafen.jira.jdbc.schema;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.h2.tools.SimpleResultSet;

public class SchemaSVN extends Schema {

    public final static String SCHEMA_NAME = "SVN";

    private final static String SVN_KEY = "com.norlafen.jira.subversion-plus";
    private final static String SVN_MODULE_NAME = "sql4jiraAPI";

    private static final String TABLE_REPOSITORIES = "REPOSITORIES";
    private static final String TABLE_COMMITSWITHISSUES = "COMMITSWITHISSUES";
    private static final String TABLE_ACTIONITEMSWITHISSUES = "ITEMSWITHISSUES";

    /**
     * Cached module object from the Subversion plugin; null means it has not been looked up yet.
     */
    private static Object api = null;

    protected static void createTable(String method, String table, String[] fields) {

        // Joins the definitions with commas, so {"ID BIGINT", "NAME VARCHAR"} becomes "ID
        // BIGINT,NAME VARCHAR".
        Schema.createTable(SchemaSVN.class, method, SCHEMA_NAME, table, String.join(",", fields), null);
    }

    public static void create() {

        // Clears the cache so the first query after a schema rebuild looks the module up again.
        api = null;

        executeAdmin("CREATE SCHEMA " + SCHEMA_NAME);

        createTable("getRepositories", TABLE_REPOSITORIES, getRepositoriesFields());
        createTable("getCommitsWithIssues", TABLE_COMMITSWITHISSUES, getCommitsWithIssuesFields());
        createTable("getCommitItems", TABLE_ACTIONITEMSWITHISSUES, getCommitItemsFields());
    }

    private static String[] getRepositoriesFields() {

        return new String[]{
            "ID BIGINT",
            "NAME VARCHAR",
            "COMMITS BIGINT",
            "ERROR VARCHAR"
        };
    }

    private static String[] getCommitsWithIssuesFields() {

        return new String[]{
            "REPOSITORYID BIGINT",
            "REVISION BIGINT",
            "AUTHOR VARCHAR",
            "TIMESTAMP TIMESTAMP",
            "COMMENT VARCHAR",
            "ISSUEID BIGINT"
        };
    }

    private static String[] getCommitItemsFields() {

        return new String[]{
            "REPOSITORYID BIGINT",
            "REVISION BIGINT",
            "ACTION VARCHAR",
            "ITEM VARCHAR"
        };
    }

    // Get the sql4jiraAPI instance from the Subversion plugin
    protected static Object getSVNApi() throws Exception {

        // Only a successful lookup is cached; when the plugin or module is missing, each call
        // retries and throws again.
        if (api != null) {

            return api;
        }

        Plugin svnPlugin = ComponentAccessor.getPluginAccessor().getPlugin(SVN_KEY);

        if (svnPlugin == null) {

            throw new Exception("Subversion ALM plugin not found.");
        }

        ModuleDescriptor<?> descriptor = svnPlugin.getModuleDescriptor(SVN_MODULE_NAME);

        if (descriptor == null) {

            throw new Exception("Subversion ALM public API not found.");
        }

        // The module's class must expose public methods named like the table methods, taking
        // (Connection, Object[]) and returning List<Object[]>.
        api = descriptor.getModule();

        return api;
    }

    // Converts a List of Object[] to an H2 result set (rs)
    protected static ResultSet populate(SimpleResultSet rs, List<Object[]> rows) {

        for (Object[] row : rows) {

            rs.addRow(row);
        }

        return rs;
    }

    // Contacts the subversion plugin to get the results for the three public methods
    protected static ResultSet getRows(String methodName, Connection conn, Object[] cols, SimpleResultSet rs)
            throws SQLException {
        try {

            // The lookup needs an exact match of the parameter types; the second getSVNApi call
            // returns the cached object.
            Method method = getSVNApi().getClass().getMethod(methodName, new Class[]{Connection.class, Object[].class});

            return populate(rs, (List<Object[]>) method.invoke(getSVNApi(), new Object[]{conn, cols}));

        } catch (InvocationTargetException ex) {

            // Unwraps the exception thrown inside the plugin method so its own message reaches the
            // SQL caller; other failures, such as a missing plugin, keep their message too.
            throw new SQLException(ex.getTargetException().getMessage());

        } catch (Exception ex) {

            throw new SQLException(ex.getMessage());
        }
    }

    /**
     * Each table method passes its own name, so renaming one here also requires a plugin method
     * with the new name.
     */
    public static ResultSet getRepositories(Connection conn, Object[] cols, SimpleResultSet rs)
            throws SQLException {

        return getRows("getRepositories", conn, cols, rs);
    }

    public static ResultSet getCommitsWithIssues(Connection conn, Object[] cols, SimpleResultSet rs)
            throws SQLException {

        return getRows("getCommitsWithIssues", conn, cols, rs);
    }

    public static ResultSet getCommitItems(Connection conn, Object[] cols, SimpleResultSet rs)
            throws SQLException {

        return getRows("getCommitItems", conn, cols, rs);
    }
}
