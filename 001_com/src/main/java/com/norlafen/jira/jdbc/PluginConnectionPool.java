/*
 * Wraps an H2 JdbcConnectionPool as a DataSource. Its getConnection refuses to hand out
 * connections while the app config reports a license error; otherwise it returns each pooled
 * connection inside a ConnectionWrapper. The wrapper passes almost every JDBC call straight to the
 * H2 connection, but it also attaches per-connection state to the underlying H2 Session through a
 * shared static map: a numeric id, a cached flag, and the Jira username and cookies. Static
 * helpers let code that holds only a Session or a raw H2 JdbcConnection read or change that state.
 * Closing a wrapper flushes the DBCacheMgr cache for it and clears those properties before the H2
 * connection is closed.
 */
package com.norlafen.jira.jdbc;

import com.norlafen.jira.jdbc.cache.DBCacheMgr;

import java.io.PrintWriter;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.ConnectionEvent;
import javax.sql.DataSource;

import org.h2.engine.Session;
import org.h2.jdbc.JdbcConnection;
import org.h2.jdbcx.JdbcConnectionPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginConnectionPool implements DataSource {
    private JdbcConnectionPool delegated = null;
    private static final Logger log = LoggerFactory.getLogger(PluginConnectionPool.class);

    public PluginConnectionPool(JdbcConnectionPool delegated) {
        this.delegated = delegated;
    }

    /**
     * The license error is read from PluginUtils.getAppConf() on every call, so the app config
     * must already be set there; a non-null error string becomes the SQLException message, and no
     * connection is taken from the pool.
     */
    public Connection getConnection() throws SQLException {
        String error = PluginUtils.getAppConf().getLicenseError();
        if (error != null) {
            throw new SQLException(error);
        }
        return new ConnectionWrapper(delegated.getConnection());
    }

    /**
     * Returns a wrapped pooled connection even while a license error is set.
     */
    public Connection getConnectionIgnoringLicense() throws SQLException {
        return new ConnectionWrapper(delegated.getConnection());
    }

    /**
     * Passes the limit on concurrently handed-out connections straight to the H2 pool.
     */
    public void setMaxConnections(int max) {
        delegated.setMaxConnections(max);
    }

    public int getMaxConnections() {
        return delegated.getMaxConnections();
    }

    @Override
    public int getLoginTimeout() {
        return delegated.getLoginTimeout();
    }

    @Override public void setLoginTimeout(int seconds) { delegated.setLoginTimeout(seconds); }

    /**
     * Disposing acts on the H2 pool itself; the DBCacheMgr flush and property removal in
     * ConnectionWrapper.close run only for wrappers that callers close.
     */
    public void dispose() {
        delegated.dispose();
    }

    @Override
    public Connection getConnection(String user, String password) {
        return delegated.getConnection(user, password);
    }

    public void connectionClosed(ConnectionEvent event) {
        delegated.connectionClosed(event);
    }

    public void connectionErrorOccurred(ConnectionEvent event) {
        delegated.connectionErrorOccurred(event);
    }

    public boolean equals(Object obj) {
        return this == obj || delegated.equals(obj);
    }

    public int getActiveConnections() {
        return delegated.getActiveConnections();
    }

    @Override
    public PrintWriter getLogWriter() {
        return delegated.getLogWriter();
    }

    public int hashCode() {
        return delegated.hashCode();
    }

    @Override
    public void setLogWriter(PrintWriter logWriter) {
        delegated.setLogWriter(logWriter);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return delegated.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return delegated.isWrapperFor(iface);
    }

    public String toString() {
        return delegated.toString();
    }

    @Override
    public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return null;
    }

    /**
     * Each wrapper takes a new id when it is built and marks itself cached. Both values live in
     * the session's map rather than in fields, so getId and isCached return whatever is stored
     * there at the time of the call.
     */
    public static class ConnectionWrapper implements Connection {
        /**
         * Shared by all wrappers: ids start at 1 and rise by one per wrapper, so the third wrapper
         * built gets id 3; after Integer.MAX_VALUE the next id wraps to a negative value.
         */
        private static final AtomicInteger counter = new AtomicInteger();
        private static final String CONNECTIONID = "connection.id";
        private static final String CACHED = "connection.cached";
        // H2 sessions hold no Java objects of their own, so each session's properties are kept here.
        private static final Map<Session, Map<String, Object>> SESSION_PROPERTIES = Collections.synchronizedMap(new WeakHashMap<>());
        /**
         * These keys store the Jira username and cookies in a session's property map and are read
         * back through the Session-based getters below.
         */
        public static final String PROP_JIRA_USERNAME = "jira.username";
        public static final String PROP_JIRA_COOKIES = "jira.cookies";
        private final Connection delegated;
        /**
         * Only assigned in the constructor; getId reads the id back from the session map instead
         * of this field.
         */
        private int connectionid;

        /**
         * The H2 session of conn becomes the map key, so conn must be an H2 JdbcConnection;
         * anything else fails with ClassCastException when the properties are written.
         */
        public ConnectionWrapper(Connection conn) {
            delegated = conn;
            connectionid = counter.incrementAndGet();
            getSessionProperties().put(CONNECTIONID, connectionid);
            getSessionProperties().put(CACHED, true);
        }

        /**
         * These are for code that holds only the H2 Session; they return null when the property
         * was never set or has been removed by close.
         */
        public static String getJiraUsername(Session session) {
            return (String)getProperties(session).get(PROP_JIRA_USERNAME);
        }

        public static String getJiraCookies(Session session) {
            return (String)getProperties(session).get(PROP_JIRA_COOKIES);
        }

        /**
         * The static setters cast to ConnectionWrapper, so a raw H2 connection throws
         * ClassCastException here; unlike the id and cached helpers, they have no raw-connection
         * branch.
         */
        public static void setJiraUsername(Connection conn, String username) {
            ConnectionWrapper connW = (ConnectionWrapper)conn;
            connW.setJiraUsername(username);
        }

        public static void setJiraCookies(Connection conn, String cookies) {
            ConnectionWrapper connW = (ConnectionWrapper)conn;
            connW.setJiraCookies(cookies);
        }

        public void setJiraUsername(String username) {
            getSessionProperties().put(PROP_JIRA_USERNAME, username);
        }

        public String getJiraUsername() {
            return (String)getSessionProperties().get(PROP_JIRA_USERNAME);
        }

        /**
         * Storing cookies also clears the cached flag, so a connection carrying cookies reports
         * isCached() as false until setCached(true) is called.
         */
        public void setJiraCookies(String cookies) {
            getSessionProperties().put(PROP_JIRA_COOKIES, cookies);
            setCached(false);
        }

        public String getJiraCookies() {
            return (String)getSessionProperties().get(PROP_JIRA_COOKIES);
        }

        /**
         * Works for a wrapper or a raw H2 JdbcConnection, because both branches read the same
         * session map; if the id was removed, as close does, unboxing the null to int throws
         * NullPointerException.
         */
        public static int getConnectionId(Connection conn) {
            if (conn instanceof ConnectionWrapper) {
                ConnectionWrapper connW = (ConnectionWrapper)conn;
                return connW.getId();
            }
            JdbcConnection h2Conn = (JdbcConnection)conn;
            Session session = (Session)h2Conn.getSession();
            return (int)getProperties(session).get(CONNECTIONID);
        }

        /**
         * Same two branches as getConnectionId; a missing flag, for example after close, makes the
         * unboxing to boolean throw NullPointerException.
         */
        public static boolean isConnectionCached(Connection conn) {
            if (conn instanceof ConnectionWrapper) {
                ConnectionWrapper connW = (ConnectionWrapper)conn;
                return connW.isCached();
            }
            JdbcConnection h2Conn = (JdbcConnection)conn;
            Session session = (Session)h2Conn.getSession();
            return (boolean)getProperties(session).get(CACHED);
        }

        public static int getConnectionId(Session session) {
            return (int)getProperties(session).get(CONNECTIONID);
        }

        public static boolean isConnectionCached(Session session) {
            return (boolean)getProperties(session).get(CACHED);
        }

        public int getId() {
            return (int)getSessionProperties().get(CONNECTIONID);
        }

        public boolean isCached() {
            return (boolean)getSessionProperties().get(CACHED);
        }

        /**
         * Replaces the flag in the session map; removing before putting leaves the same final
         * value that a plain put would.
         */
        public void setCached(boolean value) {
            getSessionProperties().remove(CACHED);
            getSessionProperties().put(CACHED, value);
        }

        public static void setConnectionCached(Connection conn, boolean value) {
            if (conn instanceof ConnectionWrapper) {
                ConnectionWrapper connW = (ConnectionWrapper)conn;
                connW.setCached(value);
                return;
            }
            // A raw H2 connection is handled through its session, so the flag changes in the same
            // map a wrapper over that session would read.
            JdbcConnection h2Conn = (JdbcConnection)conn;
            Session session = (Session)h2Conn.getSession();
            getProperties(session).remove(CACHED);
            getProperties(session).put(CACHED, value);
        }

        /**
         * Looks up the property map through the current session of the delegated H2 connection,
         * creating an empty synchronized map on first access.
         */
        private Map<String, Object> getSessionProperties() {
            JdbcConnection h2Conn = (JdbcConnection)getDelegated();
            Session session = (Session)h2Conn.getSession();
            return getProperties(session);
        }

        private static Map<String, Object> getProperties(Session session) {
            // computeIfAbsent on the synchronized map runs the check and the insert under its
            // lock, so two threads asking for the same new Session get the same inner map.
            return SESSION_PROPERTIES.computeIfAbsent(session, s -> Collections.synchronizedMap(new HashMap<>()));
        }

        public Connection getDelegated() {
            return delegated;
        }

        public void abort(Executor executor) throws SQLException {
            delegated.abort(executor);
        }

        public void clearWarnings() throws SQLException {
            delegated.clearWarnings();
        }

        /**
         * The cache is flushed first, while this wrapper's entries are still in the session map.
         * The id, the cached flag, the cookies and the username are then removed so none stay
         * attached to the Session, and only then is the H2 connection closed. If the flush throws,
         * nothing after it runs.
         */
        public void close() throws SQLException {
            DBCacheMgr.getInstance().flushCache(this);
            getSessionProperties().remove(CONNECTIONID);
            getSessionProperties().remove(CACHED);
            getSessionProperties().remove(PROP_JIRA_COOKIES);
            getSessionProperties().remove(PROP_JIRA_USERNAME);
            delegated.close();
        }

        public void commit() throws SQLException {
            delegated.commit();
        }

        public Array createArrayOf(String typeName, Object[] elements)
                throws SQLException {
            return delegated.createArrayOf(typeName, elements);
        }

        public Blob createBlob() throws SQLException {
            return delegated.createBlob();
        }

        public Clob createClob() throws SQLException {
            return delegated.createClob();
        }

        public NClob createNClob() throws SQLException {
            return delegated.createNClob();
        }

        public SQLXML createSQLXML() throws SQLException {
            return delegated.createSQLXML();
        }

        /**
         * Statements come from the H2 connection, so their getConnection() yields the unwrapped H2
         * connection; the static Connection helpers above reach the same session state from it.
         */
        public Statement createStatement() throws SQLException {
            return delegated.createStatement();
        }

        public Statement createStatement(int resultSetType,
                int resultSetConcurrency, int resultSetHoldability)
                throws SQLException {
            return delegated.createStatement(resultSetType,
                    resultSetConcurrency, resultSetHoldability);
        }

        public Statement createStatement(int resultSetType,
                int resultSetConcurrency) throws SQLException {
            return delegated.createStatement(resultSetType, resultSetConcurrency);
        }

        public Struct createStruct(String typeName, Object[] attributes)
                throws SQLException {
            return delegated.createStruct(typeName, attributes);
        }

        public boolean getAutoCommit() throws SQLException {
            return delegated.getAutoCommit();
        }

        public String getCatalog() throws SQLException {
            return delegated.getCatalog();
        }

        public Properties getClientInfo() throws SQLException {
            return delegated.getClientInfo();
        }

        public String getClientInfo(String name) throws SQLException {
            return delegated.getClientInfo(name);
        }

        public int getHoldability() throws SQLException {
            return delegated.getHoldability();
        }

        public DatabaseMetaData getMetaData() throws SQLException {
            return delegated.getMetaData();
        }

        public int getNetworkTimeout() throws SQLException {
            return delegated.getNetworkTimeout();
        }

        public String getSchema() throws SQLException {
            return delegated.getSchema();
        }

        public int getTransactionIsolation() throws SQLException {
            return delegated.getTransactionIsolation();
        }

        public Map<String, Class<?>> getTypeMap() throws SQLException {
            return delegated.getTypeMap();
        }

        public SQLWarning getWarnings() throws SQLException {
            return delegated.getWarnings();
        }

        public boolean isClosed() throws SQLException {
            return delegated.isClosed();
        }

        public boolean isReadOnly() throws SQLException {
            return delegated.isReadOnly();
        }

        public boolean isValid(int timeout) throws SQLException {
            return delegated.isValid(timeout);
        }

        public boolean isWrapperFor(Class<?> iface) throws SQLException {
            return delegated.isWrapperFor(iface);
        }

        public String nativeSQL(String sql) throws SQLException {
            return delegated.nativeSQL(sql);
        }

        public CallableStatement prepareCall(String sql, int resultSetType,
                int resultSetConcurrency, int resultSetHoldability)
                throws SQLException {
            return delegated.prepareCall(sql, resultSetType, resultSetConcurrency,
                    resultSetHoldability);
        }

        public CallableStatement prepareCall(String sql, int resultSetType,
                int resultSetConcurrency) throws SQLException {
            return delegated.prepareCall(sql, resultSetType, resultSetConcurrency);
        }

        public CallableStatement prepareCall(String sql) throws SQLException {
            return delegated.prepareCall(sql);
        }

        public PreparedStatement prepareStatement(String sql, int resultSetType,
                int resultSetConcurrency, int resultSetHoldability)
                throws SQLException {
            return delegated.prepareStatement(sql, resultSetType, resultSetConcurrency,
                    resultSetHoldability);
        }

        public PreparedStatement prepareStatement(String sql, int resultSetType,
                int resultSetConcurrency) throws SQLException {
            return delegated.prepareStatement(sql, resultSetType,
                    resultSetConcurrency);
        }

        public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys)
                throws SQLException {
            return delegated.prepareStatement(sql, autoGeneratedKeys);
        }

        public PreparedStatement prepareStatement(String sql, int[] columnIndexes)
                throws SQLException {
            return delegated.prepareStatement(sql, columnIndexes);
        }

        public PreparedStatement prepareStatement(String sql, String[] columnNames)
                throws SQLException {
            return delegated.prepareStatement(sql, columnNames);
        }

        public PreparedStatement prepareStatement(String sql) throws SQLException {
            return delegated.prepareStatement(sql);
        }

        public void releaseSavepoint(Savepoint savepoint) throws SQLException {
            delegated.releaseSavepoint(savepoint);
        }

        public void rollback() throws SQLException {
            delegated.rollback();
        }

        public void rollback(Savepoint savepoint) throws SQLException {
            delegated.rollback(savepoint);
        }

        public void setAutoCommit(boolean autoCommit) throws SQLException {
            delegated.setAutoCommit(autoCommit);
        }

        public void setCatalog(String catalog) throws SQLException {
            delegated.setCatalog(catalog);
        }

        public void setClientInfo(Properties properties)
                throws SQLClientInfoException {
            delegated.setClientInfo(properties);
        }

        public void setClientInfo(String name, String value)
                throws SQLClientInfoException {
            delegated.setClientInfo(name, value);
        }

        public void setHoldability(int holdability) throws SQLException {
            delegated.setHoldability(holdability);
        }

        public void setNetworkTimeout(Executor executor, int milliseconds)
                throws SQLException {
            delegated.setNetworkTimeout(executor, milliseconds);
        }

        public void setReadOnly(boolean readOnly) throws SQLException {
            delegated.setReadOnly(readOnly);
        }

        public Savepoint setSavepoint() throws SQLException {
            return delegated.setSavepoint();
        }

        public Savepoint setSavepoint(String name) throws SQLException {
            return delegated.setSavepoint(name);
        }

        public void setSchema(String schema) throws SQLException {
            delegated.setSchema(schema);
        }

        public void setTransactionIsolation(int level) throws SQLException {
        }

        public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
            delegated.setTypeMap(map);
        }

        public <T> T unwrap(Class<T> iface) throws SQLException {
            return delegated.unwrap(iface);
        }
    }
}
