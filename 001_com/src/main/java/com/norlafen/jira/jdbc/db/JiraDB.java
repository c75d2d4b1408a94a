/*
 * Exposes selected Jira database tables as filter-driven virtual tables declared through Schema. A
 * subclass supplies the table prefix, schema name and schema class, declares JiraDBTable
 * subclasses whose public JiraDBColumn fields describe the columns, and registers each with
 * createJiraDBTable, which defines the table and indexes its indexed columns. At query time
 * getDBRecords turns the values given for indexed columns into a parameterized SELECT on Jira's
 * own connection, naming tables and columns in the dialect Active Objects reports. Each fetched
 * row passes through per-column output transforms and is added to the caller's SimpleResultSet. A
 * static table registry and one static date parser are shared by all instances.
 */
package com.norlafen.jira.jdbc.db;

import com.atlassian.activeobjects.spi.DatabaseType;
import com.norlafen.jira.jdbc.PluginUtils;
import com.norlafen.jira.jdbc.ao.AOUtils;
import com.norlafen.jira.jdbc.schema.Schema;

import java.io.IOException;
import java.lang.reflect.Field;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.java.ao.DatabaseProvider;

import org.h2.tools.SimpleResultSet;
import org.h2.util.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class JiraDB {

    private static final Logger log = LoggerFactory.getLogger(JiraDB.class);

    /**
     * Static registry of every table passed to createJiraDBTable, keyed by the table class's
     * simple name; registering another table with the same simple name replaces the earlier entry.
     */
    private static Map<String, JiraDBTable> allTables = new HashMap<>();
    private static final String DATE_SEARCH_FORMAT = "yyyy-MM-dd";
    /**
     * Read when the subclass is constructed, so PluginUtils.getEntityManager must already be
     * usable at that point.
     */
    private final DatabaseProvider databaseProvider = PluginUtils.getEntityManager().getProvider();
    /**
     * One instance shared by all threads, so every parse goes through a synchronized block because
     * SimpleDateFormat keeps mutable state; being non-lenient, a month of 13 fails instead of
     * rolling into the next year.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat(DATE_SEARCH_FORMAT);
    public static String QUOTES = "\"";

    static {
        // Strict format enforcement
        sdf.setLenient(false);
    }

    abstract public String getAOPrefix();

    abstract public String getSchemaName();

    abstract public Class<?> getSchemaClass();

    /**
     * Inner, non-static class, so each table and its columns reach the enclosing JiraDB's prefix
     * and database provider; a concrete table declares its columns as public JiraDBColumn fields.
     */
    public abstract class JiraDBTable {

        abstract public String getSchemaName();

        @Override
        public String toString() {
            return buildJiraDBTableName(getCanonicalName());
        }
        /**
         * Prefix first, then dialect handling, then the whole result is upper-cased, schema and
         * quotes included. With prefix P_ and table Issue: PostgreSQL gives P_ISSUE wrapped in
         * double quotes, MS SQL with schema dbo gives DBO.P_ISSUE, and MS SQL with a null or empty
         * schema, like every other database, gives P_ISSUE.
         */
        protected String buildJiraDBTableName(String tableName) {
            // Add the active objects prefix
            tableName = getAOPrefix() + tableName;
            if (getDatabaseType() == DatabaseType.MS_SQL) {
                String schema = databaseProvider.getSchema();
                if (schema == null) {
                    schema = "";
                }
                if (!schema.isEmpty()) schema = schema + ".";
                tableName = schema + tableName;
            } else if (getDatabaseType() == DatabaseType.POSTGRESQL) {
                tableName = QUOTES + tableName + QUOTES;
            }
            tableName = tableName.toUpperCase();
            log.debug("Table name:" + tableName);
            return tableName;
        }
        public String getCanonicalName() {
            return this.getClass().getSimpleName();
        }
        public List<JiraDBColumn> getColumns() {
            List<JiraDBColumn> columns = new ArrayList<>();
            // getFields returns public fields only, inherited ones included; each is read as a
            // JiraDBColumn, and the resulting order is what getDBRecords matches against positions
            // in cols and in the result set.
            Field[] fields = this.getClass().getFields();
            for (Field f : fields)
                try {
                    JiraDBColumn c = (JiraDBColumn) f.get(this);
                    columns.add(c);
                } catch (IllegalArgumentException | IllegalAccessException e) {
                    log.error(e.getMessage());
                }
            return columns;
        }
        public String getAlias() {
            return getCanonicalName();
        }
        /**
         * Date range columns compare their original column instead of themselves; e.g. {Project, a
         * FromDate on Created} gives P_ISSUE.Project=? AND P_ISSUE.Created>=?, in the set's
         * iteration order.
         */
        protected String buildConditions(Set<JiraDBColumn> columns) {
            StringBuilder conditions = new StringBuilder();
            for (JiraDBColumn column : columns) {
                if (conditions.length() > 0) conditions.append(" AND ");
                if ((column instanceof JiraDBColumnFromDate)) {
                    JiraDBTable.JiraDBColumnFromDate fromDate = (JiraDBTable.JiraDBColumnFromDate) column;
                    conditions.append(fromDate.original).append(">=?");
                } else if ((column instanceof JiraDBColumnToDate)) {
                    JiraDBTable.JiraDBColumnToDate toDate = (JiraDBTable.JiraDBColumnToDate) column;
                    conditions.append(toDate.original).append("<?");
                } else {
                    conditions.append(column).append("=?");
                }
            }
            return conditions.toString();
        }
        protected String getSelectColumns() {
            StringBuilder fieldList = new StringBuilder();
            for (JiraDBColumn c : getColumns()) {
                // Date range columns are built with ignore set, so they can filter but are never
                // selected.
                if (c.isIgnore()) {
                    continue;
                }
                if (fieldList.length() > 0)
                    fieldList.append(",");
                fieldList.append(c.toString());
            }
            return fieldList.toString();
        }
        protected String getQuery() {
            // Ends with WHERE so the output of buildConditions can be appended directly.
            return "SELECT " + getSelectColumns() + " FROM " + this + " WHERE ";
        }
        public Object[] transformRecord(Connection conn, Object[] values) throws SQLException {
            return values;
        }
        /**
         * Values that are neither null nor String are treated as a Clob: its character stream is
         * read into a String and the Clob is freed; an IOException is rethrown as SQLException
         * carrying only its message.
         */
        public String getStringFromCblob(Object value) throws SQLException {
            if (value == null) {
                return null;
            } else if (value instanceof String) {
                return (String) value;
            }
            try {
                Clob clob = (Clob)value;
                String s = IOUtils.readStringAndClose(clob.getCharacterStream(), -1);
                clob.free();
                return s;
            } catch (IOException e) {
                throw new SQLException(e.getMessage());
            }
        }
        public ResultSet getDBRecords(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
            // LinkedHashMap keeps insertion order, so the values bound below follow the same order
            // in which buildConditions emits placeholders from keySet.
            Map<JiraDBColumn, Object> conditions = new LinkedHashMap<>();
            // cols holds one entry per column in getColumns order; only indexed columns with a
            // non-null value become conditions, converted by inputTransform, where a date range
            // column parses its string.
            for (int i = 0; i < cols.length; i++) {
                JiraDBTable.JiraDBColumn c = getColumns().get(i);
                if (!c.isIndexed()) continue;
                if (cols[i] == null) continue;
                conditions.put(c, c.inputTransform(conn, cols[i]));
            }
            // No indexed column carries a value, so Schema.throwNoIndexException is called with
            // the schema-qualified table alias.
            if (conditions.size() == 0) {
                Schema.throwNoIndexException(this.getSchemaName() + "." + this.getAlias(), conn);
            }
            String sql = getQuery() + (conditions.size() == 0 ? "" : buildConditions(conditions.keySet()));
            Connection jiraConn = null;
            PreparedStatement ps = null;
            try {
                // The query runs on Jira's own connection from the Active Objects provider, while
                // conn is used only by the transforms; the finally block closes the statement and
                // that connection even when the query fails.
                jiraConn = JiraDB.this.databaseProvider.getConnection();
                ps = jiraConn.prepareStatement(sql);
                int n = 1;
                for (Object value : conditions.values()) {
                    ps.setObject(n++, value);
                }
                ResultSet jiraRs = ps.executeQuery();
                int columnCount = jiraRs.getMetaData().getColumnCount();
                List<JiraDBColumn> columns = getColumns();
                while (jiraRs.next()) {
                    // One slot per cols entry: the first columnCount slots take selected values,
                    // mapped to getColumns by position, which assumes non-ignored columns come
                    // first; the rest echo the caller's input. With columns Project, Created and a
                    // FromDate, columnCount is 2 and row[2] is cols[2].
                    Object[] row = new Object[cols.length];
                    for (int i = 0; i < columnCount; i++) {
                        JiraDBColumn c = columns.get(i);
                        row[i] = c.outputTransform(conn, jiraRs.getObject(i + 1));
                    }
                    for (int i = columnCount; i < cols.length; i++) {
                        row[i] = cols[i];
                    }
                    // transformRecord is the per-table hook for the finished row; the default
                    // returns it unchanged.
                    rs.addRow(transformRecord(conn, row));
                }
                jiraRs.close();
            } finally {
                PluginUtils.closeStatement(ps);
                PluginUtils.closeConnection(jiraConn);
            }
            return rs;
        }

        /**
         * typeName becomes the column's SQL type in createJiraDBTable; indexed makes the column
         * usable as a condition and gets it an index; ignore keeps it out of the SELECT list. The
         * column name is the class's simple name.
         */
        public class JiraDBColumn {
            private final String typeName;
            private final boolean indexed;
            private final boolean ignore;
            public JiraDBColumn(String typeName) {
                this(typeName, false, false);
            }
            public JiraDBTable getTable() {
                return JiraDBTable.this;
            }
            public JiraDBColumn(String typeName, boolean indexed) {
                this(typeName, indexed, false);
            }
            public JiraDBColumn(String typeName, boolean indexed, boolean ignore) {
                this.typeName = typeName;
                this.indexed = indexed;
                this.ignore = ignore;
            }
            public boolean isIgnore() {
                return ignore;
            }
            @Override
            public String toString() {
                String fieldName = getCanonicalName();
                // PostgreSQL and Oracle get quoted upper-case column names
                if (getDatabaseType() == DatabaseType.POSTGRESQL || getDatabaseType() == DatabaseType.ORACLE) {
                    fieldName = QUOTES + fieldName.toUpperCase() + QUOTES;
                }
                // E.g. column Project of table Issue with prefix P_ gives "P_ISSUE"."PROJECT" with
                // both parts quoted on PostgreSQL, P_ISSUE."PROJECT" on Oracle, and
                // P_ISSUE.Project elsewhere.
                return JiraDBTable.this.toString() + "." + fieldName;
            }
            public String getTypeName() {
                return typeName;
            }
            public String getCanonicalName() {
                return this.getClass().getSimpleName();
            }
            public boolean isIndexed() {
                return indexed;
            }
            public Object inputTransform(Connection conn, Object input) throws SQLException {
                return input;
            }
            public Object outputTransform(Connection conn, Object output) {
                return output;
            }
            public String getAlias() {
                return getCanonicalName();
            }
        }
        /**
         * The stored value is a user key, cast to String and turned into a username through
         * PluginUtils.getCachedUsernameByKey using the caller's connection.
         */
        public class JiraDBColumnUserKey extends JiraDBColumn {
            public JiraDBColumnUserKey(String typeName) {
                super(typeName);
            }
            public JiraDBColumnUserKey(String typeName, boolean indexed) {
                super(typeName, indexed, false);
            }
            @Override
            public Object outputTransform(Connection conn, Object input) {
                return PluginUtils.getCachedUsernameByKey(conn, (String)input);
            }
        }
        /**
         * Filter-only column: VARCHAR, indexed so getDBRecords accepts it as a condition and
         * createJiraDBIndex indexes it, ignored so it is never selected; buildConditions compares
         * the original column instead.
         */
        public abstract class JiraDBColumnDateRange extends JiraDBColumn {
            public final JiraDBColumn original;
            public abstract Object postTransform(long time);
            @Override
            public Object inputTransform(Connection conn, Object input) throws SQLException {
                if (input == null) {
                    return null;
                }
                try {
                    synchronized (sdf) {
                        // The string is parsed as yyyy-MM-dd at midnight in the JVM default time
                        // zone, and the epoch milliseconds go to postTransform, which decides the
                        // value bound to the placeholder.
                        return postTransform(sdf.parse((String) input).getTime());
                    }
                } catch (ParseException e) {
                    throw new SQLException(getAlias() + " format must be \"" + DATE_SEARCH_FORMAT);
                }
            }
            public JiraDBColumnDateRange(JiraDBColumn original) {
                super("VARCHAR", true, true);
                this.original = original;
            }
        }
        /**
         * Becomes original>=? in buildConditions, an inclusive lower bound.
         */
        public abstract class JiraDBColumnFromDate extends JiraDBColumnDateRange {
            public JiraDBColumnFromDate(JiraDBColumn original) {
                super(original);
            }
        }
        /**
         * Becomes original<? in buildConditions, an exclusive upper bound.
         */
        public abstract class JiraDBColumnToDate extends JiraDBColumnDateRange {
            public JiraDBColumnToDate(JiraDBColumn original) {
                super(original);
            }
        }
    }

    public class JiraDBColumnIndexed {}

    /**
     * Queried from Active Objects on each call, so table and column naming follows the current
     * database type.
     */
    public static DatabaseType getDatabaseType() {
        return AOUtils.getActiveObjects().moduleMetaData().getDatabaseType();
    }

    /**
     * Registers the table, then defines it from alias-type pairs: columns Project INT and Summary
     * VARCHAR give "Project INT,Summary VARCHAR". Every column is defined, ignored ones included,
     * and afterwards each indexed column gets its own single-column index.
     */
    public void createJiraDBTable(String methodName, JiraDBTable table) throws SQLException {
        String tableName = table.getCanonicalName();
        allTables.put(tableName, table);
        List<String> typedColumnNames = new ArrayList<>();
        for (JiraDBTable.JiraDBColumn column : table.getColumns()) {
            typedColumnNames.add(column.getAlias() + " " + column.getTypeName());
        }
        Schema.createTable(
            getSchemaClass(),
            methodName,
            getSchemaName(),
            table.getAlias(),
            String.join(",", typedColumnNames),
            null
        );
        for (JiraDBTable.JiraDBColumn column : table.getColumns()) {
            createJiraDBIndex(table, column);
        }
    }

    protected void createJiraDBIndex(JiraDBTable table, JiraDBTable.JiraDBColumn column) throws SQLException {
        if (!column.isIndexed()) {
            return;
        }
        Schema.createIndex(
            getSchemaName(),
            table.getAlias(),
            Arrays.asList(column.getAlias())
        );
    }

    /**
     * Same result as calling table.getDBRecords directly with these arguments.
     */
    public ResultSet getDBRecords(JiraDBTable table, Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
        return table.getDBRecords(conn, cols, rs);
    }

}
