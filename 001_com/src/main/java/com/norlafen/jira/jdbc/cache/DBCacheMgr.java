/*
 * Runs an embedded H2 file database that caches query results, REST responses and per-query
 * statistics for the plugin's pooled connections. getInstance hands out one shared manager; init
 * must run first to open a randomly named database, build the connection pool and create the
 * internal schema with its REST and stats tables, and terminate shuts it down and deletes its
 * directory. For each source table, createTableCached builds a data table plus a PARAMS table
 * keyed by an auto-incremented CACHEID. saveToCahe then stores parameters, rows and a stats row in
 * one transaction, getCacheId finds an entry by user, connection and parameter values, and
 * loadCahedResults copies its rows back. The cachedTableNames map, keyed "schema.table", records
 * which tables have cache tables and drives flushCache and index copying.
 */
package com.norlafen.jira.jdbc.cache;

import com.norlafen.jira.jdbc.PluginConnectionPool;
import com.norlafen.jira.jdbc.PluginUtils;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.io.FileUtils;
import org.h2.engine.Session;
import org.h2.jdbcx.JdbcConnectionPool;
import org.h2.jdbcx.JdbcDataSource;
import org.h2.table.Column;
import org.h2.tools.SimpleResultSet;
import org.h2.value.DataType;
import org.h2.value.Value;
import org.h2.value.ValueNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBCacheMgr {

	/**
	 * Value true means createTableCached built both cache tables; false means ignoreTableCache
	 * marked the table to be skipped; a missing key makes isTableCached log a warning and report
	 * false. Only true entries are flushed or get copied indexes.
	 */
	private Map<String, Boolean> cachedTableNames = new HashMap<String, Boolean>();
	
	/**
	 * Schema inside the cache database holding the RESTCALLS and STATS tables; init creates it
	 * before either table.
	 */
	private static final String SCHEMA_INTERNAL = "MARKETEXPERT";

	private static final String TABLE_CACHEREST = SCHEMA_INTERNAL + "." + "RESTCALLS";
	
	/**
	 * Public so callers can name the stats table in queries passed to executeAuditQuery.
	 */
	public static final String TABLE_CACHEAUDIT = SCHEMA_INTERNAL + "." + "STATS";
	
	private static final Logger log = LoggerFactory.getLogger(DBCacheMgr.class);

	/**
	 * Set by the constructor and cleared by terminate, so the next getInstance call builds a
	 * fresh, uninitialized manager.
	 */
	private static DBCacheMgr instance;

	private JdbcConnectionPool pool;
	/**
	 * Guards init and terminate so each body runs once per instance; it is set even when the cache
	 * is disabled, so a later enable needs terminate and a new instance.
	 */
	private boolean initialized = false;
	/**
	 * Base file of the H2 database; deleteDatabaseCache removes its whole parent directory, not
	 * only the database files.
	 */
	private File path;

	private DBCacheMgr() {
		// getInstance depends on this side effect and discards the value of the new expression.
		instance = this;
	}

	public static DBCacheMgr getInstance() {
		if (instance == null) {
			new DBCacheMgr();
		}
		return instance;
	}

	public synchronized void init() {
		if (initialized) {
			return;
		}
		
		// Set before the enabled check and before any SQL, so a failed or disabled start is not
		// retried by a second init call.
		initialized = true;

		if (isEnabled()) {
			// A random int, possibly negative, is appended straight to the configured path string,
			// e.g. ".../cachedb" becomes ".../cachedb-48213", so each initialization opens a new,
			// empty database file.
			path = new File(PluginUtils.getAppConf().getCachePath() + new Random().nextInt());
			JdbcDataSource ds = new JdbcDataSource();
			// DB_CLOSE_DELAY=-1 keeps the database open while no connection is open, so it
			// persists between borrows until the SHUTDOWN in terminate; FILE_LOCK=NO turns off
			// file locking and the trace levels of 0 silence H2 tracing.
			ds.setUrl("jdbc:h2:file:" + path.getAbsolutePath() 
			                + ";DB_CLOSE_DELAY=-1"
			                + ";FILE_LOCK=NO"
			                + ";ALIAS_COLUMN_NAME=TRUE"
			                + ";TRACE_LEVEL_FILE=0"
			                + ";TRACE_LEVEL_SYSTEM_OUT=0");
			ds.setLoginTimeout(1);
			ds.setUser("sa");
			ds.setPassword("");
			pool = JdbcConnectionPool.create(ds);
			pool.setLoginTimeout(1);
			// Each cache operation borrows one connection and returns it in a finally block, so
			// this caps concurrent operations.
			pool.setMaxConnections(500);
			// Order matters: both tables live in SCHEMA_INTERNAL. Each step logs and swallows its
			// SQLException, so init still ends marked as done.
			createInternalSchema();
			createRESTCache();
			createAuditCache(); 
		}
	}

	public void ignoreTableCache(String schema, String table) {
		// Recording false lets isTableCached answer without a warning and keeps flushCache and
		// index copying away from this table.
		cachedTableNames.put(tableNameCahed(schema,table), false);
	}
	
	/** Forgets the cached tables of a schema that has been dropped. */
	public void forgetSchema(String schema) {
		// Case-insensitive prefix test on "schema.", so "abc" removes "ABC.T1" but keeps
		// "ABCD.T1". Only map entries go; no cache tables are dropped.
		cachedTableNames.keySet().removeIf(name -> name.regionMatches(true, 0, schema + ".", 0, schema.length() + 1));
	}

	/**
	 * Returns the stored flag, or false with a warning for a table never registered.
	 */
	public boolean isTableCached(String schema, String name) {
		String fullTableName = tableNameCahed(schema,name);
		if(cachedTableNames.containsKey(fullTableName)) {
			return cachedTableNames.get(fullTableName);
		}
		log.warn("Table cached unkonw: " + fullTableName);
		return false;
	}
	
	private void createInternalSchema() {
		Connection conn = null;
        Statement st = null;
        try {                 
        	conn = getConnetion();
        	st = conn.createStatement();
            st.execute("CREATE SCHEMA " + SCHEMA_INTERNAL);
        } catch(SQLException e) {
        	log.error(e.getMessage());
        } finally { 
        	PluginUtils.closeStatement(st);
            PluginUtils.closeConnection(conn);
    	}
	}
	
	
	private void createAuditCache() {
		Connection conn = null;
        Statement st = null;
        try {                 
        	conn = getConnetion();
        	st = conn.createStatement();
            
            // Column order must match the positional VALUES list in saveStats.
            st.execute("CREATE TABLE " + TABLE_CACHEAUDIT + "("
            		+ "USERNAME VARCHAR NOT NULL,"
            		+ "CONNECTIONID BIGINT NOT NULL,"
            		+ "SCHEMANAME VARCHAR NOT NULL,"
            		+ "TABLENAME VARCHAR NOT NULL,"
            		+ "CREATED TIMESTAMP NOT NULL,"
            		+ "EXEC BIGINT NOT NULL,"
            		+ "CACHED BOOLEAN NOT NULL,"
            		+ "RECORDS INT NOT NULL"  
            		+ ")");            
            st.execute("CREATE INDEX CACHEAUDIT_CONNECTIONID_INDEX ON " + TABLE_CACHEAUDIT + "(CONNECTIONID)");
            st.execute("CREATE INDEX CACHEAUDIT_USERNAME_INDEX ON " + TABLE_CACHEAUDIT + "(USERNAME)");
            st.execute("CREATE INDEX CACHEAUDIT_CREATED_INDEX ON " + TABLE_CACHEAUDIT + "(CREATED)");
            st.execute("CREATE INDEX CACHEAUDIT_SCHEMA_INDEX ON " + TABLE_CACHEAUDIT + "(SCHEMANAME)");
            st.execute("CREATE INDEX CACHEAUDIT_SCHEMA_TABLE_INDEX ON " + TABLE_CACHEAUDIT + "(SCHEMANAME, TABLENAME)");
            st.execute("CREATE INDEX CACHEAUDIT_CACHED_INDEX ON " + TABLE_CACHEAUDIT + "(CACHED)");             
        } catch(SQLException e) {
        	log.error(e.getMessage());
        } finally { 
        	PluginUtils.closeStatement(st);
            PluginUtils.closeConnection(conn);
    	}
	}
	
	private void createRESTCache() {
		Connection conn = null;
        Statement st = null;
        try {                 
        	conn = getConnetion();
        	st = conn.createStatement();
            
            // Column order must match the positional VALUES list in insertRESTResult.
            st.execute("CREATE TABLE " + TABLE_CACHEREST + "("
            		+ "USERNAME VARCHAR NOT NULL,"
            		+ "CONNECTIONID BIGINT NOT NULL,"
            		+ "PATH VARCHAR NOT NULL,"
            		+ "RESULT VARCHAR NOT NULL"            		
            		+ ")");
            
            // Storing the same user, connection and path twice violates this key; insertRESTResult
            // passes that SQLException to its caller.
            st.execute("ALTER TABLE " + TABLE_CACHEREST + " ADD PRIMARY KEY(USERNAME, CONNECTIONID, PATH)");            
            st.execute("CREATE INDEX CACHEREST_TABLE_CONNECTIONID_INDEX ON " + TABLE_CACHEREST + "(CONNECTIONID)");
                       
        } catch(SQLException e) {
        	log.error(e.getMessage());
        } finally { 
        	PluginUtils.closeStatement(st);
            PluginUtils.closeConnection(conn);
    	}
	}
	
	 
	/**
	 * Returns null when disabled, on a miss and on any error alike, so a null result only means no
	 * cached value was returned.
	 */
	public String getRESTResult(String username, long connectionId, String path) {
		if(!isEnabled()) {
			return null;
		}
		Connection conn = null;
        PreparedStatement ps = null;
        try {                 
        	conn = getConnetion(); 
        	ps = conn.prepareStatement("SELECT RESULT FROM " + TABLE_CACHEREST + " WHERE USERNAME = ? AND CONNECTIONID = ? AND PATH = ?");
        	ps.setString(1, username);
        	ps.setLong(2, connectionId);
        	ps.setString(3, path);
        	ResultSet rs = ps.executeQuery();
        	if(rs.next()) {
        		return rs.getString(1);
        	} else {
        		return null;
        	}
        } catch(Exception ex) {
			log.warn(ex.getMessage());
			return null;
		} finally { 
        	PluginUtils.closeStatement(ps);
            PluginUtils.closeConnection(conn);
    	}
	}
	
	/**
	 * Unlike the lookup, failures such as a duplicate key propagate. The explicit commit is needed
	 * because getConnetion turns autocommit off.
	 */
	public void insertRESTResult(String username, long connectionId, String path, String value) throws SQLException {
		if(!isEnabled()) {
			return;
		}
		Connection conn = null;
        PreparedStatement ps = null;
        try {                 
        	conn = getConnetion();
        	ps = conn.prepareStatement("INSERT INTO " + TABLE_CACHEREST + " VALUES(?,?,?,?)");
        	ps.setString(1, username);
        	ps.setLong(2, connectionId);
        	ps.setString(3, path);
        	ps.setString(4, value);
        	ps.execute();
        	conn.commit();
        } finally { 
        	PluginUtils.closeStatement(ps);
            PluginUtils.closeConnection(conn);
    	}
	}
	
	/**
	 * Delete all cached rest calls of a connection
	 * @param connectionId
	 */
	public void deleteCachedRESTResult(long connectionId) {
		// Errors are logged rather than thrown, so flushCache completes even if this delete fails.
		if(!isEnabled()) {
			return;
		}
		
		Connection conn = null;
        PreparedStatement ps = null;
        try {                 
        	conn = getConnetion();
        	ps = conn.prepareStatement("DELETE FROM " + TABLE_CACHEREST + " WHERE CONNECTIONID = ?");
        	ps.setLong(1, connectionId);
        	ps.execute();
        	conn.commit();
        } catch(Exception ex) {
			log.warn(ex.getMessage());
		} finally { 
        	PluginUtils.closeStatement(ps);
            PluginUtils.closeConnection(conn);
    	}
	}
	
	private String buildIndexQuery(String tableName, String[] fields) {
		return buildIndexQuery(tableName, fields, false);
	}
	
	/**
	 * Example: table "t", fields {"a","b"}: suffix grows "_" to "_A_" to "_A_B_", on becomes
	 * "A,B", giving "CREATE  INDEX T_A_B_INDEX ON T(A,B)" with a double space when unique is
	 * false.
	 */
	private String buildIndexQuery(String tableName, String[] fields, boolean unique) {
		tableName = tableName.toUpperCase();
		StringBuilder suffix = new StringBuilder("_");
		StringBuilder on = new StringBuilder();
		for(int i=0; i<fields.length; i++) {
			String field = fields[i].toUpperCase();
			suffix.append(field).append("_");
			
			if(i>0) {
				on.append(",");
			}
			on.append(field);
		}
		return "CREATE " + (unique ? "UNIQUE" : "") + " INDEX " + tableName + suffix + "INDEX ON " +
				tableName + "(" + on + ")";
	}
	
	/**
	 * Throws when disabled or when the pool is null, i.e. before an enabled init or after
	 * terminate. Autocommit is off, so every writer must commit; the rollback discards any
	 * uncommitted work a previous borrower left on the pooled connection.
	 */
	public Connection getConnetion() throws SQLException {
		if(!isEnabled()) {
			throw new SQLException("The database cache is disabled");
		}
		if(pool==null) {
			throw new SQLException("The database cache pool is null");
		}
		Connection conn = pool.getConnection();
		conn.setAutoCommit(false);
		conn.rollback();
		return conn;	
	}

	public void terminate() {
		if (!initialized) {
			return;
		}
		// State is reset first so a second terminate call returns immediately.
		initialized = false;
		cachedTableNames.clear();
		// Covers an init that ran while the cache was disabled: no pool, path or files exist, so
		// only the instance is cleared.
		if (pool == null) {
			// Nothing was built while the cache was disabled.
			instance = null;
			return;
		}
		 
		  Connection conn = null;
	        Statement st = null;
	        try {                 
	            conn = getConnetion();
	        	st = conn.createStatement();
	            // Needed because DB_CLOSE_DELAY=-1 keeps the database open after all connections
	            // close.
	            st.execute("SHUTDOWN");
	            
	        } catch(SQLException e) {
	        	log.warn(e.getMessage());
	        } finally { 
	        	PluginUtils.closeStatement(st);
	            PluginUtils.closeConnection(conn);
	    	}
		pool.dispose();
		pool = null;
		
		try {
			// Waits two seconds between shutdown and deleting the directory; an interrupt cuts the
			// wait short and deletion still proceeds.
			Thread.sleep(2000);
		} catch (InterruptedException e) {
		}
		
		deleteDatabaseCache();
		instance = null;
	}

	private void deleteDatabaseCache() {
		// Removes the parent directory of path with everything in it, since the database consists
		// of several files next to that base name.
		File parent = this.path.getParentFile();
		try {
			if (parent.exists()) {
				FileUtils.deleteDirectory(parent);
			}
		} catch (IOException e) {
			log.error(e.getMessage());
		}
	}
	
	/**
	 * fields is a SQL column-definition list such as "A INT, B VARCHAR"; it becomes the data
	 * columns of schema.table and the parameter columns of schema.tablePARAMS.
	 */
	public void createTableCached(String scheme, String tableName, String fields) {
		if(!isEnabled()) {
			return;
		}
		Connection conn = null;
        Statement st = null;
        try {                 
        	conn = getConnetion();
        	st = conn.createStatement();
            // IF NOT EXISTS because many cached tables share one schema; the CREATE TABLE
            // statements below have no such guard, so a second call for the same table fails and
            // is logged.
            st.execute("CREATE SCHEMA IF NOT EXISTS " + scheme);
            
            String tableNameCached = tableNameCahed(scheme, tableName);
            String  tableNameCachedParams = tableNameCachedParams(scheme, tableName); 
            
            // CACHEID and CONNECTIONID come last; saveToCahe fills the data table positionally
            // with the fields first and these two at the end.
            String fieldsCached = fields + ", CACHEID BIGINT NOT NULL, CONNECTIONID BIGINT NOT NULL"; 
            String fieldsCachedParams = fields + ", CACHEUSERNAME VARCHAR NOT NULL, CACHETIMESTAMP TIMESTAMP NOT NULL, " +
            								"CACHEID BIGINT AUTO_INCREMENT PRIMARY KEY, CONNECTIONID BIGINT NOT NULL"; 
            
            st.execute("CREATE TABLE " + tableNameCached + " (" + fieldsCached + ")");
            st.execute("CREATE INDEX " + tableNameCached + "_CACHEID_INDEX ON " + tableNameCached + "(CACHEID)");      
            st.execute("CREATE INDEX " + tableNameCached + "_CONNECTIONIDID_INDEX ON " + tableNameCached + "(CONNECTIONID)");
            
            st.execute("CREATE TABLE " + tableNameCachedParams + " (" + fieldsCachedParams + ")");
            st.execute("CREATE INDEX " + tableNameCachedParams + "_CACHEUSERNAME_INDEX ON " + tableNameCachedParams + "(CACHEUSERNAME)");
            st.execute("CREATE INDEX " + tableNameCachedParams + "_CACHETIMESTAMP_INDEX ON " + tableNameCachedParams + "(CACHETIMESTAMP)");
            st.execute("CREATE INDEX " + tableNameCachedParams + "CACHEUSERNAME_CACHETIMESTAMP_INDEX ON " + tableNameCachedParams + "(CACHEUSERNAME, CACHETIMESTAMP)");
            st.execute("CREATE INDEX " + tableNameCachedParams + "CACHEUSERNAME_CACHECONNECTIONID_INDEX ON " + tableNameCachedParams + "(CACHEUSERNAME, CONNECTIONID)");
            
            // With ON DELETE CASCADE, deleting a PARAMS row also deletes every data row stored
            // under its CACHEID and connection.
            st.execute("ALTER TABLE " + tableNameCached + " ADD FOREIGN KEY (CACHEID, CONNECTIONID) REFERENCES " + 
            			tableNameCachedParams + " (CACHEID, CONNECTIONID) ON DELETE CASCADE"); 
            
            // Reached only if every statement above succeeded, so a table whose setup failed stays
            // unregistered and isTableCached reports false for it.
            cachedTableNames.put(scheme + "." + tableName, true);
            
        } catch(SQLException ex) {
        	log.error(ex.getMessage());
        } finally { 
        	PluginUtils.closeStatement(st);
            PluginUtils.closeConnection(conn);
    	}
	}
	
	public static String tableNameCahed(String scheme, String tableName) {
		return scheme + "." + tableName; 
	}

	public static String tableNameCachedParams(String scheme, String tableName) {
		// Example: "S","T" gives "S.TPARAMS"; flushCache builds the same name by appending
		// "PARAMS" to its map key.
		return scheme + "." + tableName + "PARAMS";
	}
	
	/**
	 * Expects columns and columnValues to have equal length, index i of one describing index i of
	 * the other. Returns the CACHEID of a stored entry, or null when disabled, on a miss or on
	 * error.
	 */
	public Long getCacheId(String username, String schema, String table, Column[] columns, Value[] columnValues, int connectionid) {
		if(!isEnabled()) {
			return null;
		}
		
		Long cacheId = null;
		String sql = "SELECT CACHEID FROM " + tableNameCachedParams(schema, table) + " WHERE CACHEUSERNAME = ? AND CONNECTIONID = ?";
		String allNull = "";
		String notNull = "";
		List<Object> notNullParams = new ArrayList<>();
		
		// allNull gets an IS NULL test for every column; notNull gets an equality test and a bound
		// parameter only for non-null values.
		for(int i=0; i < columnValues.length; i++) {
			Value value = columnValues[i]; 
			allNull += " AND " + columns[i].getName() + " IS  NULL";	
            if(!value.equals(ValueNull.INSTANCE)) {
            	notNull += " AND " + columns[i].getName() + " = ?";
            	notNullParams.add(value.getObject());
            }
        }
		
		Connection conn = null;
        PreparedStatement st = null;
        try {                 
            conn = getInstance().getConnetion();
            // Build the query
            if(notNull.isEmpty()) {
            	sql += allNull;
            } else {
            	sql += notNull;
            }
            
            st = conn.prepareStatement(sql); 
        	st.setString(1, username);
        	st.setInt(2, connectionid);
        	if(!notNull.isEmpty()) {
        		int colIndex = 3;
	        	for(Object param : notNullParams) {
	            	st.setObject(colIndex++, param);
	            }
        	}
        	ResultSet rs = st.executeQuery();
        	// Only the first matching row is read; if several entries match, whichever the query
        	// returns first wins.
        	if(rs.next()) {
        		cacheId = rs.getLong("CACHEID");
        	}
        	rs.close();
        	return cacheId;
        } catch(Exception e) {
        	log.error(e.getMessage()); 
        	return null;
        } finally {
        	PluginUtils.closeStatement(st);
            PluginUtils.closeConnection(conn);
        }
	}
	
	/**
	 * Copies the source table's index definitions onto each registered PARAMS table. Example:
	 * "CREATE INDEX IDX ON S.T(A)" becomes "CREATE INDEX IDX ON S.TPARAMS(A)". The first failing
	 * statement stops all remaining tables and is only logged.
	 */
	public void createIndexesOnCahedParams() throws SQLException {
		if(!isEnabled()) {
			return;
		}
		Connection conn = null;
        Statement st = null;
        try {                 
            conn = getConnetion();
            st = conn.createStatement();
        	for(Map.Entry<String, Boolean> tableEntry :  cachedTableNames.entrySet()) {
        		if(!tableEntry.getValue()) {
        			continue;
        		}
        		String fullTableName = tableEntry.getKey();
        		// Assumes the key holds exactly one dot, as written by createTableCached.
        		String[] split = fullTableName.split("\\.");
        		String scheme = split[0];
        		String tableName = split[1]; 
	        	List<String> indexes = getIndexes(scheme, tableName);
	        	for(String index : indexes) {
	        		// The pattern is a regex built from the schema and table names; "\\(" matches
	        		// a literal parenthesis and in the replacement yields a plain "(".
	        		index = index.replaceAll(" ON " + scheme + "." + tableName + "\\(", " ON " + tableNameCachedParams(scheme, tableName) + "\\(");
	        		st.execute(index);
	        	}
        	}
        } catch(SQLException ex) {
        	log.error(ex.getMessage());
        } finally { 
        	PluginUtils.closeStatement(st);
            PluginUtils.closeConnection(conn);
    	}
	}
	
	private List<String> getIndexes(String schema, String table) throws SQLException {
		List<String> indexes = new ArrayList<String>();
		String sql = "SELECT SQL FROM INFORMATION_SCHEMA.INDEXES WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?";
		Connection conn = null;
        PreparedStatement st = null;
        try {                 
            // Reads from the source database through the "jdbc:jira:" driver, not from the cache
            // pool.
            conn = DriverManager.getConnection("jdbc:jira:");
            st = conn.prepareStatement(sql); 
        	st.setString(1, schema);
        	st.setString(2, table);
        	ResultSet rs = st.executeQuery();
        	while(rs.next()) {
        		String s = rs.getString(1);
        		// Skips indexes whose SQL contains CONSTRAINT_INDEX and keeps each repeated SQL
        		// string only once.
        		if(s.contains("CONSTRAINT_INDEX") || indexes.contains(s)) {
        			continue;
        		}
        		indexes.add(s);
        	}
        	rs.close();
        	return indexes;
        } finally {
        	 PluginUtils.closeStatement(st);
             PluginUtils.closeConnection(conn);
        }
	}
	
	/**
	 * Writes one cache entry in a single transaction: a PARAMS row with the lookup values, one
	 * data row per row of srs under the new CACHEID, and a stats row. On failure nothing is
	 * committed and the open transaction is rolled back at the connection's next borrow.
	 */
	public 	void saveToCahe(Session session, String username, String schema, String table, Column[] columns, Value[] columnValues, SimpleResultSet srs, int connectionid, 
			long execTime, boolean cached ) {
		if(!isEnabled()) {
			return;
		}
		StringBuilder sb;
		
		sb = new StringBuilder();
		// Example with columns A,B: INSERT INTO S.TPARAMS("A","B",CACHEUSERNAME, CACHETIMESTAMP,
		// CONNECTIONID) VALUES(?,?,?,?,?), using each Column's string form inside the quotes.
		sb.append("INSERT INTO ").append(tableNameCachedParams(schema, table)).append("(");
		for(int i=0; i < columns.length; i++) {
        	if(i>0) { 
            	sb.append(",");
            }
        	sb.append("\"").append(columns[i]).append("\"");
        }
		sb.append(",CACHEUSERNAME, CACHETIMESTAMP, CONNECTIONID");
        sb.append(") VALUES(");
        for(int i=0; i < columns.length + 3; i++) {
        	if(i>0) { 
            	sb.append(",");
            }
            sb.append("?");
        }
        sb.append(")");
        String sqlInsertParams = sb.toString();
        
        sb = new StringBuilder();
		// No column list, so values bind in table order: the srs columns, then CACHEID, then
		// CONNECTIONID.
		sb.append("INSERT INTO ").append(tableNameCahed(schema, table)).append(" VALUES(");
		for(int i=0; i < columns.length + 2; i++) {
        	if(i>0) { 
            	sb.append(",");
            }
            sb.append("?");
        }
        sb.append(")");
        String sqlInsertCacheData = sb.toString();
        
		Connection conn = null;
        PreparedStatement ps = null;
        try {                 
            conn = getConnetion();
            conn.setAutoCommit(false);
            ps = conn.prepareStatement(sqlInsertParams);
            for(int i=0; i < columnValues.length; i++) {
            	Value columnValue = columnValues[i];
            	ps.setObject(i+1, columnValue.equals(ValueNull.INSTANCE) ? null : columnValue.getObject());
            }
            ps.setString(columnValues.length + 1, username);
            ps.setTimestamp(columnValues.length + 2, new Timestamp(new Date().getTime()));
            ps.setInt(columnValues.length + 3, connectionid);
            ps.execute();
            ps.close();
            
            // Returns the CACHEID generated by the PARAMS insert on this same connection and
            // transaction.
            ps = conn.prepareStatement("SELECT SCOPE_IDENTITY()");
            ResultSet rs = ps.executeQuery();
            rs.next();
            long cacheId = rs.getLong(1);
            ps.close();
             
            ps = conn.prepareStatement(sqlInsertCacheData);
            
            int rowCount = 0;
            
            // Keeps srs open when the loop reaches its end; beforeFirst then rewinds it so the
            // caller can read the same rows again.
            srs.setAutoClose(false);
            while(srs.next()) {
            	rowCount++;
            	// Copies as many columns as there are parameter values, so srs is assumed to have
            	// at least that many columns.
            	for(int i=0; i<columnValues.length; i++) {
            		 ps.setObject(i+1, srs.getObject(i+1));
            	}
            	ps.setLong(columnValues.length + 1, cacheId); 
            	ps.setLong(columnValues.length + 2, connectionid);
            	ps.execute();
            }
            srs.beforeFirst(); //Move to the begin of result set
            srs.setAutoClose(true);
            ps.close();
            
            // Runs on the same connection, so the stats row commits or fails together with the
            // cached data.
            saveStats(conn, username, connectionid, schema, table, execTime, cached, rowCount);
            
            conn.commit(); 
        } catch(Exception e) {
        	log.error(e.getMessage());
        	try {
        		// Rewinds the rows read before the failure, so the caller still reads them all.
        		srs.beforeFirst();
        	} catch (SQLException e1) {
        	}
        } finally { 
        	PluginUtils.closeStatement(ps);
            PluginUtils.closeConnection(conn);
    	}
	}
	
	/**
	 * Values bind positionally in STATS column order; it does not commit, leaving that to the
	 * caller's transaction.
	 */
	private void saveStats(Connection conn, String username, long connectionid, String schema, 
			String table, long execTime, boolean cached, int records) throws SQLException {
		PreparedStatement ps = null;
		try {   
			ps = conn.prepareStatement("INSERT INTO " + DBCacheMgr.TABLE_CACHEAUDIT + " VALUES(?,?,?,?,?,?,?,?)");
			ps.setString(1, username);
			ps.setLong(2, connectionid);
			ps.setString(3, schema);
			ps.setString(4, table); 
			ps.setTimestamp(5, new Timestamp(new Date().getTime()));
			ps.setLong(6, execTime);
			ps.setBoolean(7, cached);
			ps.setInt(8, records);
			ps.execute();
		} finally {
			PluginUtils.closeStatement(ps);
		}
		
	}
	
	/**
	 * Appends the rows stored under cacheId to rsOriginal and records a stats row marked as cached
	 * with the elapsed time. Unlike the other readers it does not check isEnabled and lets
	 * SQLException propagate.
	 */
	public void loadCahedResults(Session session, SimpleResultSet rsOriginal, String schema, String table, long cacheId, String username, long connectionid) throws SQLException {
		long initTime = System.currentTimeMillis();
		String sql = "SELECT * FROM " + tableNameCahed(schema, table) + " WHERE CACHEID = " + cacheId;
		Connection conn = null;
		Statement st = null;
		try {
			conn = getConnetion();
			st = conn.createStatement();
			ResultSet rs = st.executeQuery(sql);
			// The last column of the data table, CONNECTIONID, is left out of each copied row.
			int columnCount = rs.getMetaData().getColumnCount() - 1;
			// PreAllocate value array type
			int[] columnValueType = new int[columnCount];
			for (int i = 0; i < columnCount; i++) {
				columnValueType[i] = DataType.convertSQLTypeToValueType(rs.getMetaData().getColumnType(i + 1));
			}

			int rowCount = 0;
			while (rs.next()) {
				rowCount++;
				Object[] row = new Object[columnCount];
				for (int i = 0; i < columnCount; i++) {
					row[i] = rs.getObject(i + 1);
				}
				rsOriginal.addRow(row);
			}
			rs.close();
			
			// Covers only reading and copying rows, measured from the start of this method.
			long execTime = System.currentTimeMillis() - initTime;
            saveStats(conn, username, connectionid, schema, table, execTime, true, rowCount);
			
			conn.commit();
		} finally {
			PluginUtils.closeStatement(st);
			PluginUtils.closeConnection(conn);
		}
	}
	
	public static boolean isEnabled() {
		// Read from the config on every call, so toggling it affects later calls even though init
		// has already run.
		return PluginUtils.getAppConf().isCacheEnabled();
	}
	
	public void enable(Connection conn, boolean value) {
		// Sets the per-connection flag that flushCache checks before deleting anything.
		PluginConnectionPool.ConnectionWrapper.setConnectionCached(conn, value);
	}
	
	/**
	 * For a connection marked as cached, deletes its rows from every registered data and PARAMS
	 * table and commits, then removes its REST results on a separate connection. Any error is
	 * logged and stops the rest of the flush.
	 */
	public void flushCache(Connection conn) {
		if(!PluginConnectionPool.ConnectionWrapper.isConnectionCached(conn)) {
			return;
		}
		int connectionId = PluginConnectionPool.ConnectionWrapper.getConnectionId(conn);
		Connection cacheConn = null;
        Statement st = null;
        try {                 
            cacheConn = getConnetion();
            cacheConn.setAutoCommit(false);
        	st = cacheConn.createStatement();
        	for(Map.Entry<String, Boolean> tableEntry :  cachedTableNames.entrySet()) {
        		if(!tableEntry.getValue()) {
        			continue;
        		}
        		String tableName = tableEntry.getKey();
        		st.execute("DELETE FROM " + tableName + " WHERE CONNECTIONID = " + connectionId);
        		st.execute("DELETE FROM " + tableName + "PARAMS" + " WHERE CONNECTIONID = " + connectionId);
        	}
            cacheConn.commit();
            // Runs only after the table deletes committed, since an exception above skips it.
            deleteCachedRESTResult(connectionId);
        } catch(Exception ex) {
			log.error(ex.getMessage());
		} finally { 
        	PluginUtils.closeStatement(st);
            PluginUtils.closeConnection(cacheConn);
    	}
	}

	public static boolean flushFunction() {
		return false;
	}

	public File getPath() {
		return path;
	}
	
	
	/**
	 * Convenience overload with no bind parameters.
	 */
	public ResultSet executeAuditQuery(String sql) throws SQLException {
		return executeAuditQuery(sql, new ArrayList<Object>());
	}
	public SimpleResultSet executeAuditQuery(String sql, List<Object> parameters) throws SQLException {
		Connection conn = null;
        try {                 
        	conn = getConnetion();
        	// The connection goes back to the pool in the finally block, before the caller reads
        	// the SimpleResultSet built by PluginUtils.executeAndClone.
        	return PluginUtils.executeAndClone(conn, sql, parameters);
		} finally {
			PluginUtils.closeConnection(conn);
		}  
	}

	public void testCache() throws SQLException {
		// USERNAME is NOT NULL, so the query matches no rows; it only throws when the cache is
		// disabled, not started or missing its stats table.
		executeAuditQuery("select * from " + TABLE_CACHEAUDIT + " where username is null");
	}

	/**
	 * Reads from the pool, which exists only between an enabled init and terminate.
	 */
	public int getMaxConnections() {
		return pool.getMaxConnections();
	}
	
	public int getActiveConnections() {
		return pool.getActiveConnections();
	}
}
