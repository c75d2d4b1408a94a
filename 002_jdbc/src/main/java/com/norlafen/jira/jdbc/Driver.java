/*
 * Registers itself with DriverManager when the class is loaded, and answers URLs beginning with
 * "jdbc:jira:" by handing back a Connection taken from a module of another JIRA plug-in. connect
 * finds that plug-in through the plug-in accessor and takes the module instance from its
 * descriptor. It then calls the module's no-argument getConnection by reflection, so no
 * compile-time type of the module is needed.
 */
package com.norlafen.jira.jdbc;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Driver implements java.sql.Driver {
    private static final String JDBC_IDENTIFIER = "jdbc:jira:";
    private static final Logger log = LoggerFactory.getLogger(com.norlafen.jira.jdbc.Driver.class);

    /**
     * Register upon loading.
     */
    static {
        try {
            // Runs once per class load; a failure is only logged, so the driver is then not
            // registered for the "jdbc:jira:" prefix.
            DriverManager.registerDriver(new Driver());
        } catch (Exception e) {
            log.error("Couldn't register Acmesoft-JDBC-Driver for JIRA!");
        }
    }

    @Override
    public Connection connect(String url, Properties props) throws SQLException {
        if (this.acceptsURL(url)) {
            try {

                Plugin sqlPlugin = null;

                sqlPlugin = ComponentAccessor.getPluginAccessor().getPlugin("com.cyvanex.jira.jdbc4jql");
                if (sqlPlugin == null) throw new Exception("SQL for JIRA plug-in not found");

                ModuleDescriptor descriptor = sqlPlugin.getModuleDescriptor("norlafen-jdbc4jql-api");
                if (descriptor == null) throw new Exception("norlafen-jdbc4jql-api component not found in SQL for JIRA");

                // the connection is provided by the SQL for JIRA plug-in module, looked up by reflection
                Object jdbcModule = descriptor.getModule();
                // Looks up a public no-argument getConnection on the module's runtime class; if it
                // is absent, the NoSuchMethodException reaches the outer catch and becomes an
                // SQLException.
                Method getConnection = jdbcModule.getClass().getMethod("getConnection");

                try {

                    return (Connection) getConnection.invoke(jdbcModule);

                } catch (Exception e2) {

                    throw new Exception(e2.getMessage());
                }
            } catch (Exception e) {

                // Every failure, whether in the lookup or in the invocation, is re-raised as an
                // SQLException carrying only the original message, not the exception itself.
                throw new SQLException(e.getMessage());
            }
        }

        // Under the JDBC contract, null tells DriverManager that this driver does not handle the
        // URL, so it can try other drivers.
        return null;
    }

    @Override
    public boolean acceptsURL(String url) throws SQLException {

        return url.startsWith(Driver.JDBC_IDENTIFIER);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        return new DriverPropertyInfo[0]; // no properties needed
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 3;
    }

    @Override
    public boolean jdbcCompliant() {
        return true;
    }

    @Override
    public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return null;
    }
}
