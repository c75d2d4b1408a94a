/*
 * Checks the plug-in's public API JDBC4JQL and its SQLService the way another plug-in reaches
 * them, across class loaders. plugged looks a module up on the host's loaded plug-in and wraps it
 * in a dynamic proxy that forwards each call by method name and parameter types.
 * installOtherPlugin adds a second app and registers its "started" callback, which creates schema
 * OTHER and table OTHER.ITEMS with rows served by the component's items method. The static
 * counters in OtherComponent are read after the plug-in has run the callbacks. The test expects
 * started to be exactly 1, so the other app must be installed once, before the test runs.
 */
package com.norlafen.jira.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginInformation;
import com.norlafen.jira.jdbc.ao.SQLService;
import com.norlafen.jira.jdbc.api.JDBC4JQL;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Host;
import standin.data.GroupData;

/** The public API JDBC4JQL, as another plug-in uses it. */
class ModuleApiTest {

    /**
     * Plug-in key of the second app, passed as the owner both to registerInitCallback and to
     * createTable.
     */
    static final String OTHER = "com.example.other";

    /** Another plug-in's component: backs the table OTHER.ITEMS, made by its init callback. */
    public static class OtherComponent {
        /**
         * Set by installOtherPlugin, because the callbacks are invoked by the plug-in with no
         * arguments and need the host to reach the API.
         */
        static Host host;
        /**
         * Static counts of each callback's runs, read by the test after the plug-in has called
         * them.
         */
        static int started;
        static int restarted;
        /**
         * Kept from inside items so the test can check the message after the query has returned.
         */
        static String noIndexMessage;

        public void started() {
            started++;
            JDBC4JQL api = plugged(host, JDBC4JQL.class, "norlafen-jdbc4jql-api");
            // The schema is created first because createTable puts ITEMS in schema OTHER. The
            // column definitions match the two values (ID, NAME) of each row that items returns.
            api.createSchema("OTHER");
            api.createTable(OTHER, "other-component", "items", "OTHER", "ITEMS", new String[] {"ID INT", "NAME VARCHAR"});
        }

        public void restarted() {
            restarted++;
        }

        /**
         * Row source of OTHER.ITEMS, the method named "items" in createTable. columns is ignored
         * and both rows always come back, so only the query's ORDER BY fixes the order the test
         * sees.
         */
        public List<Object[]> items(Connection conn, Object[] columns) {
            // Asked on the connection serving the query; the test expects the text to start with
            // "FULL SCAN on".
            noIndexMessage = plugged(host, JDBC4JQL.class, "norlafen-jdbc4jql-api").getNoIndexExceptionMessage(conn);
            List<Object[]> rows = new ArrayList<>();
            rows.add(new Object[] {1, "one"});
            rows.add(new Object[] {2, "two"});
            return rows;
        }
    }

    /** Installs the other plug-in, which registers its init callback before this plug-in's launch. */
    static void installOtherPlugin(Host host) {
        OtherComponent.host = host;
        OtherComponent component = new OtherComponent();
        // Minimal plug-in: it answers its key, a version and the single module "other-component";
        // any other module key gives null.
        host.addApp(new Plugin() {
            @Override
            public String getKey() {
                return OTHER;
            }

            @Override
            public ModuleDescriptor<?> getModuleDescriptor(String key) {
                // Each getModule returns the same component, so the callbacks run on the instance
                // whose counters the test reads.
                return "other-component".equals(key) ? () -> component : null;
            }

            @Override
            public PluginInformation getPluginInformation() {
                return () -> "1.0";
            }
        });
        plugged(host, JDBC4JQL.class, "norlafen-jdbc4jql-api").registerInitCallback(OTHER, "other-component", "started");
    }

    /**
     * started is already 1 when the test starts, so the callback ran at launch. The SELECT reaches
     * items through OTHER.ITEMS. restarted becomes 1 right after registerInitCallback with no
     * relaunch, so a callback registered after launch is run at once.
     */
    @Test
    void anotherPluginsComponentBacksATableMadeByItsInitCallback() throws Exception {
        JDBC4JQL api = plugged(JDBC4JQL.class, "norlafen-jdbc4jql-api");
        assertEquals(1, OtherComponent.started);
        assertEquals("[[1, one], [2, two]]", TestHost.query("SELECT ID, NAME FROM OTHER.ITEMS ORDER BY ID").toString());
        assertTrue(OtherComponent.noIndexMessage.startsWith("FULL SCAN on <This API is depecated>"), OtherComponent.noIndexMessage);
        api.registerInitCallback(OTHER, "other-component", "restarted");
        assertEquals(1, OtherComponent.restarted);
        api.dropTable("OTHER", "ITEMS");
        // Checked before dropSchema, so the empty result shows that dropTable alone removed ITEMS.
        assertEquals("[]", TestHost.query("SELECT * FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'OTHER'").toString());
        api.dropSchema("OTHER");
        // The cache no longer flushes the dropped tables, so it flushes the others.
        GroupData testers = new GroupData();
        testers.name = "testers";
        // The first read runs before testers is added, so the read after CACHE_FLUSH can find it
        // only if the flush dropped the cached ADMIN.GROUPS rows. The finally block removes
        // testers even when an assertion fails, so other tests still see the original groups.
        TestHost.HOST.inRequest(() -> {
            try (Connection conn = TestHost.connect(); Statement st = conn.createStatement()) {
                String groups = "SELECT NAME FROM ADMIN.GROUPS WHERE NAME = 'testers'";
                assertFalse(st.executeQuery(groups).next());
                TestHost.HOST.getData().groups.add(testers);
                st.execute("CALL CACHE_FLUSH()");
                assertTrue(st.executeQuery(groups).next());
            } finally {
                TestHost.HOST.getData().groups.remove(testers);
            }
            return null;
        });
    }

    /**
     * executeAdmin runs the DDL and the GRANT; the grant to PUBLIC lets the test's own connection
     * read OTHER2.NOTES. The alias binds OTHER2.HEX to a static Java method, so HEX(255) gives
     * "ff", and the empty table gives COUNT(*) 0. getConnection opens a session as alice, and
     * executeGETMethod returns the body of a REST GET made through it. The finally block drops the
     * schema even if a step fails.
     */
    @Test
    void connectionsAdminSqlAliasesRestAndLicence() throws Exception {
        JDBC4JQL api = plugged(JDBC4JQL.class, "norlafen-jdbc4jql-api");
        api.createSchema("OTHER2");
        try {
            api.executeAdmin("CREATE TABLE OTHER2.NOTES(ID INT)");
            api.executeAdmin("GRANT SELECT ON OTHER2.NOTES TO PUBLIC");
            api.createAlias("OTHER2.HEX", "java.lang.Integer.toHexString");
            assertEquals("[[ff, 0]]", TestHost.query("SELECT OTHER2.HEX(255), COUNT(*) FROM OTHER2.NOTES").toString());
            TestHost.HOST.inRequest(() -> {
                try (Connection conn = api.getConnection("alice", "JSESSIONID=x"); Statement st = conn.createStatement()) {
                    assertTrue(st.executeQuery("SELECT * FROM USERS").next());
                    assertTrue(api.executeGETMethod(conn, "/rest/api/2/serverInfo", false, null).contains("\"baseUrl\""));
                }
                return null;
            });
        } finally {
            api.dropSchema("OTHER2");
        }
        // Runs after the finally block, to prove that dropSchema removed the schema itself.
        assertEquals("[]", TestHost.query("SELECT * FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = 'OTHER2'").toString());
        // The description is the one the test host's licence is configured with.
        assertEquals("Paid licence of the tests", api.getLicense().getDescription());
    }

    /** A saved query of the logged-in user, made through the plug-in's SQLService. */
    static int saveQuery(String sql, String name) throws Exception {
        // Saved with author "admin" and a description built from the name; for example "ids" gives
        // "ids (a test query)". Callers pass the returned id to deleteQuery in a finally block.
        return plugged(SQLService.class, "sqlService").save(sql, name, "admin", name + " (a test query)");
    }

    static void deleteQuery(int id) {
        plugged(SQLService.class, "sqlService").delete(id);
    }

    /**
     * Uses the shared test host.
     */
    static <T> T plugged(Class<T> type, String moduleKey) {
        return plugged(TestHost.HOST, type, moduleKey);
    }

    /** A component of the plug-in as loaded by the host, seen through the same interface of the tests' class loader. */
    static <T> T plugged(Host host, Class<T> type, String moduleKey) {
        // The module comes from the plug-in's own class loader, so a direct cast to the tests'
        // interface would fail. The proxy instead finds the method on the module's class by name
        // and by the interface's parameter types, which resolves only when those types are ones
        // both loaders share.
        Object module = host.getLoadedPlugin(Launcher.PLUGIN_KEY).getModuleDescriptor(moduleKey).getModule();
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            try {
                return module.getClass().getMethod(method.getName(), method.getParameterTypes()).invoke(module, args);
            } catch (InvocationTargetException e) {
                // Rethrows the module's own exception instead of the reflection wrapper, so
                // callers such as assertThrows see its real type.
                throw e.getCause();
            }
        }));
    }
}
