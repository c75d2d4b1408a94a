/*
 * Checks the driver's connection rules and its result cache. The licence and blocking tests change
 * shared state, the licence flag and the thread's current request, and put it back in finally
 * blocks, since every other test connects through the same host. The cache test keeps one
 * connection open so that repeated queries on it can be served from its cache, then changes the
 * host's data to tell a cached answer from a fresh one.
 */
package com.norlafen.jira.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.web.ExecutingHttpRequest;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import standin.data.UserData;

/** The jdbc:jira: driver, its licence check, its block list and its result cache. */
class DriverTest {

    @Test
    void theLaunchCreatesEverySchema() throws Exception {
        // The IN list limits the check to three schemas, and ORDER BY fixes their order.
        List<List<Object>> schemas = TestHost.query("SELECT SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME IN ('PUBLIC', 'AUX', 'ADMIN') ORDER BY 1");
        assertEquals(List.of(List.of("ADMIN"), List.of("AUX"), List.of("PUBLIC")), schemas);
    }

    @Test
    void connectionsNeedALicence() {
        TestLicence.paid = false;
        try {
            TestHost.assertRefused("No license", "SELECT * FROM USERS");
        } finally {
            TestLicence.paid = true;
        }
    }

    @Test
    void blockedOrganizationsGetNoConnection() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setServerName("infodesign");
        // Connecting reads the server name of the request set for this thread, and this name is
        // refused with an error that carries 403.
        ExecutingHttpRequest.set(request);
        try {
            SQLException e = assertThrows(SQLException.class, TestHost::connect);
            assertTrue(e.getMessage().contains("403"), e.getMessage());
        } finally {
            // Left set, the request would block every later connection made on this thread.
            ExecutingHttpRequest.set(null);
        }
    }

    @Test
    void aRepeatOnACachedConnectionComesFromTheCacheUntilItIsFlushedOrDisabled() throws Exception {
        List<UserData> users = TestHost.HOST.getData().users;
        List<String> sprintIssues = TestHost.HOST.getData().agile.sprints.get(1).issues;
        TestHost.HOST.inRequest(() -> {
            try (Connection conn = TestHost.connect(); Statement st = conn.createStatement()) {
                assertEquals(3, count(st, "SELECT USERNAME FROM USERS"));
                UserData carol = new UserData();
                carol.name = "carol";
                users.add(carol);
                try {
                    // The new user is missing from the answer, which shows that it came from the
                    // cache.
                    assertEquals(3, count(st, "SELECT USERNAME FROM USERS"));
                    assertEquals(2, count(st, "SELECT * FROM AGILE.BOARDSPRINTISSUES WHERE BOARDID = 1 AND SPRINTID = 2"));
                    sprintIssues.add("P-2");
                    // The app's REST answers are cached as well, so the added sprint issue does
                    // not show yet.
                    assertEquals(2, count(st, "SELECT * FROM AGILE.BOARDSPRINTISSUES WHERE BOARDID = 1 AND SPRINTID = 2"));
                    st.execute("CALL CACHE_FLUSH()");
                    // After the flush the users are read afresh and include the new one.
                    assertEquals(4, count(st, "SELECT USERNAME FROM USERS"));
                    // the flush forgets the app's cached REST answers too
                    assertEquals(3, count(st, "SELECT * FROM AGILE.BOARDSPRINTISSUES WHERE BOARDID = 1 AND SPRINTID = 2"));
                    users.remove(carol);
                    st.execute("CALL CACHE_ENABLE(FALSE)");
                    // With caching off, the removal of the new user shows at once.
                    assertEquals(3, count(st, "SELECT USERNAME FROM USERS"));
                    // Reads answered from the cache are logged with CACHED set.
                    assertEquals(1, count(st, "SELECT * FROM ADMIN.TABLEREADS WHERE USERNAME = 'admin' AND TABLENAME = 'PUBLIC.USERS' AND CACHED = TRUE"));
                    // an end date takes in the whole day
                    assertEquals(1, count(st, "SELECT * FROM ADMIN.TABLEREADS WHERE USERNAME = 'admin' AND TABLENAME = 'PUBLIC.USERS' AND CACHED = TRUE"
                            + " AND TODATE = '" + LocalDate.now() + "'"));
                } finally {
                    sprintIssues.remove("P-2");
                    users.remove(carol);
                }
            }
            return null;
        });
    }

    /**
     * Counts by stepping through every row; the result set is closed, but the statement stays open
     * for the next query.
     */
    private static int count(Statement st, String sql) throws SQLException {
        int rows = 0;
        try (ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                rows++;
            }
        }
        return rows;
    }
}
