// Stand-in for the host (not the real API): one plug-in's ActiveObjects over the host's in-memory HSQLDB.
package standin.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ModuleMetaData;
import com.atlassian.activeobjects.spi.DatabaseType;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.sql.DataSource;

import net.java.ao.DBParam;
import net.java.ao.DatabaseProvider;
import net.java.ao.EntityManager;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.hsqldb.jdbc.JDBCDataSource;

public class HsqlActiveObjects implements ActiveObjects {

    private final DataSource dataSource;
    private final String prefix;
    private final Map<Class<?>, EntityInfo> infos = new ConcurrentHashMap<>();
    private final AtomicLong generation = new AtomicLong();
    private volatile String schema;

    private final DatabaseProvider provider = new DatabaseProvider() {
        @Override
        public String getSchema() {
            if (schema == null) {
                try (Connection c = dataSource.getConnection()) {
                    schema = c.getSchema();
                } catch (SQLException e) {
                    throw new IllegalStateException(e);
                }
            }
            return schema;
        }

        @Override
        public Connection getConnection() throws SQLException {
            return dataSource.getConnection();
        }
    };

    private final EntityManager entityManager = () -> provider;

    private final ModuleMetaData metaData = () -> DatabaseType.HSQL;

    /**
     * @param tag a short hex tag of the plug-in (see {@link #tagFor}); tables are named AO_tag_NAME
     * @param entityTypes the entity interfaces of the plug-in's ao element; their tables are created if missing
     */
    public HsqlActiveObjects(DataSource dataSource, String tag, List<Class<?>> entityTypes) {
        this.dataSource = dataSource;
        this.prefix = "AO_" + tag.toUpperCase(Locale.ROOT) + "_";
        for (Class<?> type : entityTypes) {
            info(type);
        }
    }

    public HsqlActiveObjects(String jdbcUrl, String user, String password, String tag, List<Class<?>> entityTypes) {
        this(dataSource(jdbcUrl, user, password), tag, entityTypes);
    }

    public static DataSource dataSource(String jdbcUrl, String user, String password) {
        JDBCDataSource ds = new JDBCDataSource();
        ds.setUrl(jdbcUrl);
        ds.setUser(user);
        ds.setPassword(password == null ? "" : password);
        return ds;
    }

    /** Six upper-case hex digits derived from the plug-in key. */
    public static String tagFor(String pluginKey) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(pluginKey.getBytes(StandardCharsets.UTF_8));
            return String.format("%02X%02X%02X", d[0], d[1], d[2]);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The table of an entity interface, e.g. AO_1F2E3D_SQL (created if missing). */
    public String tableName(Class<?> type) {
        return info(type).table;
    }

    @Override
    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        EntityInfo info = info(type);
        Map<String, Object> cols = new LinkedHashMap<>();
        if (params != null) {
            for (DBParam p : params) {
                String col = info.column(p.getField());
                if (col == null) {
                    throw new IllegalArgumentException("No field " + p.getField() + " in " + info.table);
                }
                cols.put(col, Values.toSql(p.getValue()));
            }
        }
        String sql;
        if (cols.isEmpty()) {
            sql = "INSERT INTO " + EntityInfo.quote(info.table) + " (" + EntityInfo.quote(EntityInfo.ID) + ") VALUES (DEFAULT)";
        } else {
            List<String> names = new ArrayList<>();
            List<String> marks = new ArrayList<>();
            for (String col : cols.keySet()) {
                names.add(EntityInfo.quote(col));
                marks.add("?");
            }
            sql = "INSERT INTO " + EntityInfo.quote(info.table) + " (" + String.join(", ", names) + ") VALUES ("
                    + String.join(", ", marks) + ")";
        }
        try (Connection c = dataSource.getConnection();
                PreparedStatement ps = c.prepareStatement(sql, new String[] {EntityInfo.ID})) {
            int i = 1;
            for (Object v : cols.values()) {
                ps.setObject(i++, v);
            }
            ps.executeUpdate();
            int id;
            if (cols.get(EntityInfo.ID) != null) {
                id = ((Number) cols.get(EntityInfo.ID)).intValue();
            } else {
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    keys.next();
                    id = keys.getInt(1);
                }
            }
            return entity(info, id, null);
        } catch (SQLException e) {
            throw new IllegalStateException("Stand-in ActiveObjects: " + sql + ": " + e.getMessage(), e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
        return find(type, Query.select());
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        List<T> list = query(type, query);
        return list.toArray((T[]) Array.newInstance(type, list.size()));
    }

    @Override
    public <T extends RawEntity<K>, K> void stream(Class<T> type, EntityStreamCallback<T, K> streamCallback) {
        stream(type, Query.select(), streamCallback);
    }

    @Override
    public <T extends RawEntity<K>, K> void stream(Class<T> type, Query query, EntityStreamCallback<T, K> streamCallback) {
        // Every matching row is loaded into a list before the first callback, and each entity
        // passed on is a full proxy that accepts setters and save, unlike ActiveObjects, which
        // hands over read-only entities row by row as they are read.
        for (T entity : query(type, query)) {
            streamCallback.onRowRead(entity);
        }
    }

    @Override
    public void delete(RawEntity<?>... entities) {
        for (RawEntity<?> entity : entities) {
            EntityHandler h = EntityHandler.of(entity);
            execute("DELETE FROM " + EntityInfo.quote(h.info.table) + " WHERE " + EntityInfo.quote(EntityInfo.ID) + " = ?", h.id);
            h.flush();
        }
    }

    @Override
    public void flush(RawEntity<?>... entities) {
        for (RawEntity<?> entity : entities) {
            EntityHandler.of(entity).flush();
        }
    }

    @Override
    public void flushAll() {
        generation.incrementAndGet();
    }

    @Override
    public ModuleMetaData moduleMetaData() {
        return metaData;
    }

    // ---- used by EntityHandler ----

    long generation() {
        return generation.get();
    }

    EntityManager entityManager() {
        return entityManager;
    }

    Map<String, Object> readRow(EntityInfo info, int id) throws SQLException {
        List<Map<String, Object>> rows = select(info, "SELECT * FROM " + EntityInfo.quote(info.table) + " WHERE "
                + EntityInfo.quote(EntityInfo.ID) + " = ?", new Object[] {id});
        return rows.isEmpty() ? null : rows.get(0);
    }

    void updateRow(EntityInfo info, int id, Map<String, Object> values) throws SQLException {
        List<String> sets = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            sets.add(EntityInfo.quote(e.getKey()) + " = ?");
            params.add(Values.toSql(e.getValue()));
        }
        params.add(id);
        String sql = "UPDATE " + EntityInfo.quote(info.table) + " SET " + String.join(", ", sets) + " WHERE "
                + EntityInfo.quote(EntityInfo.ID) + " = ?";
        try (Connection c = dataSource.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
            ps.executeUpdate();
        }
    }

    // ---- internals ----

    private EntityInfo info(Class<?> type) {
        return infos.computeIfAbsent(type, t -> {
            EntityInfo info = new EntityInfo(t, prefix);
            createTable(info);
            return info;
        });
    }

    private synchronized void createTable(EntityInfo info) {
        try (Connection c = dataSource.getConnection()) {
            try (ResultSet rs = c.getMetaData().getTables(null, c.getSchema(), info.table, null)) {
                // A table that already exists is kept as it is, with no columns added for new
                // entity fields, unlike ActiveObjects, whose schema migration adds them.
                if (rs.next()) {
                    return;
                }
            }
            try (Statement st = c.createStatement()) {
                st.execute(info.createTableSql());
                for (String index : info.createIndexSql()) {
                    st.execute(index);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Stand-in ActiveObjects: cannot create table " + info.table + ": " + e.getMessage(), e);
        }
    }

    /**
     * Only the fields, where clause, order clause and where parameters of the Query reach the SQL;
     * limit, offset, distinct, joins and group by are ignored here, unlike ActiveObjects, which
     * applies them.
     */
    private <T> List<T> query(Class<T> type, Query query) {
        EntityInfo info = info(type);
        StringBuilder sql = new StringBuilder("SELECT ").append(selectList(info, query.getFields()))
                .append(" FROM ").append(EntityInfo.quote(info.table));
        if (query.getWhereClause() != null && !query.getWhereClause().isBlank()) {
            sql.append(" WHERE ").append(translate(info, query.getWhereClause()));
        }
        if (query.getOrderClause() != null && !query.getOrderClause().isBlank()) {
            sql.append(" ORDER BY ").append(translate(info, query.getOrderClause()));
        }
        Object[] params = query.getWhereParams();
        for (int i = 0; i < params.length; i++) {
            params[i] = Values.toSql(params[i]);
        }
        try {
            List<T> res = new ArrayList<>();
            for (Map<String, Object> row : select(info, sql.toString(), params)) {
                res.add(entity(info, ((Number) row.get(EntityInfo.ID)).intValue(), row));
            }
            return res;
        } catch (SQLException e) {
            throw new IllegalStateException("Stand-in ActiveObjects: " + sql + ": " + e.getMessage(), e);
        }
    }

    /** The query's fields as quoted columns, ID always included; "*" for all or for anything else than plain names. */
    private static String selectList(EntityInfo info, String fields) {
        if (fields == null || fields.isBlank() || fields.trim().equals("*")) {
            return "*";
        }
        List<String> cols = new ArrayList<>();
        for (String f : fields.split(",")) {
            String col = info.column(f.trim().replace("\"", "").replace("`", ""));
            if (col == null) {
                return "*";
            }
            cols.add(EntityInfo.quote(col));
        }
        String id = EntityInfo.quote(EntityInfo.ID);
        if (!cols.contains(id)) {
            cols.add(0, id);
        }
        return String.join(", ", cols);
    }

    /**
     * Rewrites the names the code wrote in a where or order clause (column or property names, any case,
     * quoted or not) into the quoted column names; string literals, parameters and other words stay.
     */
    static String translate(EntityInfo info, String clause) {
        StringBuilder out = new StringBuilder();
        int n = clause.length();
        int i = 0;
        while (i < n) {
            char c = clause.charAt(i);
            if (c == '\'') {
                int j = i + 1;
                while (j < n) {
                    if (clause.charAt(j) == '\'') {
                        if (j + 1 < n && clause.charAt(j + 1) == '\'') {
                            j += 2;
                            continue;
                        }
                        break;
                    }
                    j++;
                }
                j = Math.min(j + 1, n);
                out.append(clause, i, j);
                i = j;
            } else if (c == '"' || c == '`') {
                int j = clause.indexOf(c, i + 1);
                if (j < 0) {
                    j = n;
                }
                String name = clause.substring(i + 1, j);
                String col = info.column(name);
                out.append(EntityInfo.quote(col != null ? col : name));
                i = Math.min(j + 1, n);
            } else if (Character.isLetter(c) || c == '_') {
                int j = i + 1;
                while (j < n && (Character.isLetterOrDigit(clause.charAt(j)) || clause.charAt(j) == '_' || clause.charAt(j) == '$')) {
                    j++;
                }
                String word = clause.substring(i, j);
                int k = j;
                while (k < n && Character.isWhitespace(clause.charAt(k))) {
                    k++;
                }
                boolean function = k < n && clause.charAt(k) == '(';
                String col = function ? null : info.column(word);
                out.append(col != null ? EntityInfo.quote(col) : word);
                i = j;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    private List<Map<String, Object>> select(EntityInfo info, String sql, Object[] params) throws SQLException {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (Connection c = dataSource.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new HashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        String col = info.column(md.getColumnLabel(i));
                        if (col != null) {
                            row.put(col, rs.getObject(i));
                        }
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    private void execute(String sql, Object... params) {
        try (Connection c = dataSource.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Stand-in ActiveObjects: " + sql + ": " + e.getMessage(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private <T> T entity(EntityInfo info, int id, Map<String, Object> loaded) {
        return (T) Proxy.newProxyInstance(info.type.getClassLoader(), new Class<?>[] {info.type},
                new EntityHandler(this, info, id, loaded));
    }
}
