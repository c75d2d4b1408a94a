/*
 * Owns the H2 database lifecycle and the connection pool behind the jira JDBC driver, and also
 * serves that pool as a vjdbc DataSourceProvider. init loads H2, registers Driver, configures the
 * database over an admin connection, wraps an H2 pool in PluginConnectionPool, and only then runs
 * DBMgr.init so schemas are built on a ready database. terminate shuts the database down with
 * admin credentials, disposes the pool and always finishes with DBMgr.terminate.
 */
package com.norlafen.jira.jdbc;

import de.simplicit.vjdbc.server.DataSourceProvider;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcConnectionPool;
import org.h2.jdbcx.JdbcDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Jdbc4JqlDatasourceProvider implements DataSourceProvider {

    private final static Logger log = LoggerFactory.getLogger(Jdbc4JqlDatasourceProvider.class);

    public static final int POOL_SIZE = 500;
    /**
     * Static and shared by every provider object; null until init succeeds and again after
     * terminate.
     */
    private static DataSource pool;
    private boolean initialized = false;
    
    private static Jdbc4JqlDatasourceProvider instance = null;

    /**
     * Public, and each construction replaces the singleton, so getInstance returns the most
     * recently built provider.
     */
    public Jdbc4JqlDatasourceProvider() {
        instance = this;
    }

    public String getPassword() {
        return (PluginUtils.getAppConf().getAdminPassword());        
    }

    public static Jdbc4JqlDatasourceProvider getInstance() {
        if (instance == null) 
            new Jdbc4JqlDatasourceProvider();
        return instance;
    }

    @Override
    public DataSource getDataSource() throws SQLException {
        return pool;
    }

    public synchronized void init()  {

        if (initialized)
            return;

        Connection conn = null;
        Statement st = null;
        try {
            Class.forName(org.h2.Driver.class.getName()).newInstance();        
            DriverManager.registerDriver(new Driver());
            conn = getAdminConnection();
            st = conn.createStatement();
            // With a delay of -1 the database stays open after its last connection closes, so
            // closing this admin connection does not discard it.
            st.execute("SET DB_CLOSE_DELAY -1");
            st.execute("SET TRACE_LEVEL_FILE 0");
            st.execute("SET TRACE_LEVEL_SYSTEM_OUT 0");            
            st.execute ("create user \"\" password ''");
            JdbcDataSource h2Datasource = new JdbcDataSource();
            // ALIAS_COLUMN_NAME=TRUE makes H2 report a column alias as the column name in result
            // metadata.
            h2Datasource.setURL(PluginUtils.getAppConf().getJdbcUrl() + ";ALIAS_COLUMN_NAME=TRUE");
            pool = new PluginConnectionPool(JdbcConnectionPool.create(h2Datasource));
            PluginConnectionPool pcp = ((PluginConnectionPool)pool);
            pcp.setMaxConnections(POOL_SIZE);
            // At most 500 pooled connections, with a two-second login timeout.
            pcp.setLoginTimeout(2);
            log.info("Pool initialized.");
        } catch (Exception ex) {
            log.error(ex.toString());
            // Returns before DBMgr.init and leaves initialized false, so a later init call tries
            // again.
            return;
        } finally {
            PluginUtils.closeStatement(st);
            PluginUtils.closeConnection(conn);
        }        
        // Outside the try, so a RuntimeException from DBMgr.init propagates and initialized stays
        // false.
        DBMgr.getInstance().init();
        initialized = true;
    }

    private Connection getAnonymousConnection() throws SQLException {
        return (DriverManager.getConnection(PluginUtils.getAppConf().getJdbcUrl()));
    }
    
    private void dbAuthenticatedShutdown () {
        Connection conn = null;
        try {
            conn = getAdminConnection();
            dbShutdown(conn); 
        } catch (Exception ex) {
            log.error(ex.toString());
            return;
        } finally {
            PluginUtils.closeConnection(conn);
        }
    }

    private void dbShutdown (Connection conn) throws SQLException {     
        Statement st = null;
        try {
            st = conn.createStatement();
            st.execute("SHUTDOWN");
        } finally {            
            PluginUtils.closeStatement(st);
        }
    }
    
    /**
     * Runs the shutdown even when init never completed, only logging a warning.
     */
    public synchronized void terminate()  {
        
        if (!initialized)
            log.warn("Driver was not properly intiialized!");
        
        initialized = false;
        try {  
            dbAuthenticatedShutdown();
            if (pool != null) {
                ((PluginConnectionPool) pool).dispose();
                pool = null;
            }
            // Clearing the singleton makes the next getInstance create a fresh provider.
            instance = null;
            log.info("Pool disposed.");
        } catch (Exception ex) {
            log.error(ex.getMessage());
        } finally {
            // DBMgr.terminate runs even when shutdown or disposal threw.
            DBMgr.getInstance().terminate();
        }
    }

    /**
     * Logs in as user "admin" with the password from the app configuration.
     */
    public Connection getAdminConnection() throws SQLException {
        return (DriverManager.getConnection(PluginUtils.getAppConf().getJdbcUrl(), "admin", this.getPassword()));
    }

}
