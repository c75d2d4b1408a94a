package com.norlafen.jira.jdbc.api;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.upm.api.license.entity.PluginLicense;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

/**
 * JDBC4JQL is the public API to access this plugin functionalities.
 *
 */
public interface JDBC4JQL {

    /**
     * Gets a connection from the plugin JDBC driver.
     *
     * @return A Connection object.
     * @throws SQLException if any errors are encountered when creating the connection.
     */
    public Connection getConnection() throws SQLException;

    /**
     * Gets a connection from the plugin JDBC driver on behalf of a given username.
     *
     * @param username the username that will be used for this connection.
     * @param cookies the cookies to be used for the connection.
     * @return A Connection object.
     * @throws SQLException if any errors are encountered when creating the connection.
     */
    public Connection getConnection(String username, String cookies) throws SQLException;

    /**
     * Returns all the custom Fields in raw format.
     *
     * @return A Map (fieldId to customField)
     */
    @Deprecated
    public Map<String, CustomField> getCustomFields();

    /**
     * Returns the license of this plugin as obtained from the license helper. The schema, table
     * and alias methods below put names straight into SQL text, so names must be valid database
     * identifiers.
     */
    public PluginLicense getLicense();

    /**
     * Creates a schema if it does not exist.
     * @param name
     */
    public void createSchema(String name);

    /**
     * Drops a schema, its aliases and all the tables on that schema.
     * @param name
     */
    public void dropSchema(String name);

    /**
     * Creates a table on the given schema whose data is retrieved through the given plugin component method.
     * @param plugin
     * @param component
     * @param method
     * @param schema
     * @param name
     * @param indexColumns
     */
    public void createTable(String plugin, String component, String method, String schema, String name, String[] indexColumns);

    /**
     * Drops a table on a given schema.
     * @param schema
     * @param name
     */
    public void dropTable(String schema, String name);

    /**
     * Allows to run a get method through the rest API using the provided connection.
     *
     * @param conn
     * @param path
     * @param cached
     * @param customHeaders
     * @return
     * @throws SQLException
     */
    public String executeGETMethod(Connection conn, String path, boolean cached, Map<String, String> customHeaders) throws SQLException;

    /**
     * Registers a method as a database function.
     * @param name
     * @param endPoint
     * @throws SQLException
     */
    public void createAlias(String name, String endPoint) throws SQLException;

    /**
     * Registers a method as a init callback for the JDBC driver.
     * @param plugin
     * @param module
     * @param method
     */
    public void registerInitCallback(String plugin, String module, String method);

    /**
     * Fetches the Issue from the cached JDBC database
     * @param id
     * @return
     */
    public Issue getCachedIssueById(Connection conn, Long id);
    
    /**
     * Fetches the Issue from the cached JDBC database
     * @param key
     * @return
     */
    public Issue getCachedIssueByKey(Connection conn, String key);
    
    /**
     * Executes an admin SQL
     * @param sql
     */
    public void executeAdmin(String sql);

    /**
     * Kept for existing callers. The implementation builds its text from a fixed notice that this
     * API is deprecated, together with the given connection.
     */
    @Deprecated
    public String getNoIndexExceptionMessage(Connection conn);

}
