package com.norlafen.jira.jdbc;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import standin.Host;
import standin.Main;
import standin.data.AuthenticationContextImpl;
import standin.data.Data;

/**
 * The stand-in host with this plug-in loaded from the build's classes, as the host loads it, and
 * a paid licence handed in by the tests. One host serves every test of the run.
 */
final class TestHost {

    static final Host HOST = start();

    private TestHost() {
    }

    private static Host start() {
        try (Reader reader = new InputStreamReader(Host.class.getResourceAsStream("/standin/sample-data.json"), StandardCharsets.UTF_8)) {
            Host host = new Host(Data.read(reader));
            host.register(PluginLicenseManager.class, new TestLicence());
            host.start();
            host.load(Paths.get(TestHost.class.getProtectionDomain().getCodeSource().getLocation().toURI()).resolveSibling("classes"), null);
            ModuleApiTest.installOtherPlugin(host);
            host.enableAll();
            return host;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Connection connect() throws SQLException {
        return Main.connect(HOST);
    }

    /** The rows of a query run in a web request of the logged-in user, each a list of its column values. */
    static List<List<Object>> query(String sql, Object... params) throws Exception {
        return HOST.inRequest(() -> rows(sql, params));
    }

    interface Check {
        void run() throws Exception;
    }

    /** Runs the check as another logged-in user. */
    static void as(String userName, Check check) throws Exception {
        AuthenticationContextImpl context = (AuthenticationContextImpl) ComponentAccessor.getJiraAuthenticationContext();
        String previous = HOST.getData().loggedInUser;
        context.setLoggedInUser(userName);
        try {
            check.run();
        } finally {
            context.setLoggedInUser(previous);
        }
    }

    /** The statement fails with an SQL error that says the message. */
    static void assertRefused(String message, String sql) {
        SQLException e = assertThrows(SQLException.class, () -> query(sql));
        assertTrue(e.getMessage().contains(message), e.getMessage());
    }

    private static List<List<Object>> rows(String sql, Object... params) throws SQLException {
        try (Connection conn = connect(); PreparedStatement st = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                st.setObject(i + 1, params[i]);
            }
            List<List<Object>> rows = new ArrayList<>();
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    List<Object> row = new ArrayList<>();
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        row.add(rs.getObject(i));
                    }
                    rows.add(row);
                }
            }
            return rows;
        }
    }
}
