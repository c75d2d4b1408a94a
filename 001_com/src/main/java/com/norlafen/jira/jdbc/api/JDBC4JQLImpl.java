/*
 * Implements the public API by delegating to the plugin's driver, schema, cache, REST and license
 * helpers. Connections come from DriverManager. Schema, table and alias changes are built as SQL
 * text and run through Schema.executeAdmin, while a schema drop is repeated on the admin database
 * and on the cache database. The constructor publishes the instance statically, so getInstance
 * returns null until one is built.
 */
package com.norlafen.jira.jdbc.api;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.norlafen.jira.jdbc.InitCallbackMgr;
import com.norlafen.jira.jdbc.Jdbc4JqlDatasourceProvider;
import com.norlafen.jira.jdbc.PluginConnectionPool;
import com.norlafen.jira.jdbc.PluginUtils;
import com.norlafen.jira.jdbc.admin.HelperPluginLicenseImpl;
import com.norlafen.jira.jdbc.cache.DBCacheMgr;
import com.norlafen.jira.jdbc.http.RESTClient;
import com.norlafen.jira.jdbc.schema.Schema;
import com.norlafen.jira.jdbc.schema.SchemaDeprecated;
import com.norlafen.jira.jdbc.schema.SchemaX;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JDBC4JQLImpl implements JDBC4JQL {

    private static final Logger log = LoggerFactory.getLogger(JDBC4JQLImpl.class);

    /**
     * Holds the last constructed instance; each new construction replaces it.
     */
    private static JDBC4JQL instance;

    /**
     * Keeps the constructed instance so that it can be reached statically through getInstance().
     */
    public JDBC4JQLImpl() {
        instance = this;
    }

    public static JDBC4JQL getInstance() {
        return instance;
    }

    @Override
    public Connection getConnection() throws SQLException {
        // The connection comes from whichever registered JDBC driver accepts this URL.
        return DriverManager.getConnection("jdbc:jira:");
    }

    @Override
    public Connection getConnection(String username, String cookies) throws SQLException {
        Connection conn = getConnection();
        // The wrapper helpers attach the user and cookies to the connection itself, so they travel
        // with it to later calls.
        PluginConnectionPool.ConnectionWrapper.setJiraUsername(conn, username);
        PluginConnectionPool.ConnectionWrapper.setJiraCookies(conn, cookies);
        return conn;
    }

    @Override
    @Deprecated
    public Map<String, CustomField> getCustomFields() {
        return Collections.unmodifiableMap(SchemaDeprecated.getCustomFields());
    }

    @Override
    public PluginLicense getLicense() {
        return HelperPluginLicenseImpl.getInstance().getLicense();
    }

    @Override
    public void createSchema(String name) {
        // IF NOT EXISTS lets the same schema be created repeatedly without error.
        Schema.executeAdmin("CREATE SCHEMA IF NOT EXISTS " + name);
    }

    @Override
    public void dropSchema(String name) {
        Connection conn = null;
        try {
            conn = Jdbc4JqlDatasourceProvider.getInstance().getAdminConnection();
            // First pass runs on the admin database; a failure is logged and the cache pass still
            // runs.
            dropSchema(conn, name);
        } catch (SQLException e) {
            log.error(e.getMessage());
        } finally {
            PluginUtils.closeConnection(conn);
        }
        try {
            conn = DBCacheMgr.getInstance().getConnetion();
            dropSchema(conn, name);
        } catch (SQLException e) {
            log.error(e.getMessage());
        } finally {
            PluginUtils.closeConnection(conn);
        }
        // The cache manager forgets the schema even if either drop failed.
        DBCacheMgr.getInstance().forgetSchema(name);
    }

    public void dropSchema(Connection conn, String name) {
        PreparedStatement ps = null;
        Statement st = null;
        try {
            st = conn.createStatement();
            // Aliases in the schema are listed as SCHEMA.NAME, for example S.F, and are dropped
            // one by one before the schema itself.
            ps = conn.prepareStatement("SELECT ALIAS_SCHEMA || '.' || ALIAS_NAME FROM INFORMATION_SCHEMA.FUNCTION_ALIASES WHERE ALIAS_SCHEMA = ?");
            ps.setString(1, name);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                st.execute("DROP ALIAS " + rs.getString(1));
            }
            rs.close();
            // CASCADE also removes the schema's tables and other dependent objects.
            st.execute("DROP SCHEMA IF EXISTS " + name + " CASCADE");
        } catch (SQLException e) {
            log.error(e.getMessage());
        } finally {
            PluginUtils.closeStatement(st);
            PluginUtils.closeStatement(ps);
        }
    }

    @Override
    public void createTable(String plugin, String component, String method, String schema, String name, String[] indexColumns) {
        // Index columns {"KEY","ID"} become KEY,ID, and plugin p, component c and method m become
        // "p","c","m". Both are passed to Schema.createTable together with SchemaX.getPluginData
        // as the data method.
        Schema.createTable(SchemaX.class, "getPluginData", schema, name, String.join(",", indexColumns), "\"" + plugin + "\",\"" + component + "\",\"" + method + "\"");
    }

    @Override
    public void dropTable(String schema, String name) {
        // IF EXISTS makes dropping a missing table a no-op, and CASCADE removes dependent objects
        // too.
        Schema.executeAdmin("DROP TABLE IF EXISTS " + schema + "." + name + " CASCADE");
    }

    @Override
    public String executeGETMethod(Connection conn, String path, boolean cached, Map<String, String> customHeaders) throws SQLException {
        return RESTClient.getInstance().executeGetMethod(conn, path, cached, customHeaders);
    }

    @Override
    public void createAlias(String name, String endPoint) {
        // For example, name F and end point a.B.m give CREATE ALIAS F FOR "a.B.m".
        String sql = "CREATE ALIAS " + name + " FOR \"" + endPoint + "\"";
        Schema.executeAdmin(sql);
    }

    @Override
    public void registerInitCallback(String pluginKey, String moduleName, String methodName) {
        InitCallbackMgr.getInstance().registerCallback(pluginKey, moduleName, methodName);
    }

    @Override
    public Issue getCachedIssueById(Connection conn, Long id) {
        return PluginUtils.getCachedIssueById(conn, id);
    }

    @Override
    public Issue getCachedIssueByKey(Connection conn, String key) {
        return PluginUtils.getCachedIssueByKey(conn, key);
    }

    @Override
    public void executeAdmin(String sql) {
        Schema.executeAdmin(sql);
    }

    @Override
    public String getNoIndexExceptionMessage(Connection conn) {
        // A fixed placeholder text is passed in place of a real query.
        return Schema.buildNoIndexException("<This API is depecated>", conn);
    }

}
