package com.norlafen.jira.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.web.ExecutingHttpRequest;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import standin.data.UserData;

/** The jdbc:jira: driver, its licence check, its block list and its result cache. */
class DriverTest {

    @Test
    void theLaunchCreatesEverySchema() throws Exception {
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
        ExecutingHttpRequest.set(request);
        try {
            SQLException e = assertThrows(SQLException.class, TestHost::connect);
            assertTrue(e.getMessage().contains("403"), e.getMessage());
        } finally {
            ExecutingHttpRequest.set(null);
        }
    }

    @Test
    void aRepeatOnACachedConnectionComesFromTheCacheUntilItIsFlushedOrDisabled() throws Exception {
        List<UserData> users = TestHost.HOST.getData().users;
        TestHost.HOST.inRequest(() -> {
            try (Connection conn = TestHost.connect(); Statement st = conn.createStatement()) {
                assertEquals(3, count(st, "SELECT USERNAME FROM USERS"));
                UserData carol = new UserData();
                carol.name = "carol";
                users.add(carol);
                try {
                    assertEquals(3, count(st, "SELECT USERNAME FROM USERS"));
                    st.execute("CALL CACHE_FLUSH()");
                    assertEquals(4, count(st, "SELECT USERNAME FROM USERS"));
                    users.remove(carol);
                    st.execute("CALL CACHE_ENABLE(FALSE)");
                    assertEquals(3, count(st, "SELECT USERNAME FROM USERS"));
                    assertEquals(1, count(st, "SELECT * FROM ADMIN.TABLEREADS WHERE USERNAME = 'admin' AND TABLENAME = 'PUBLIC.USERS' AND CACHED = TRUE"));
                } finally {
                    users.remove(carol);
                }
            }
            return null;
        });
    }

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
