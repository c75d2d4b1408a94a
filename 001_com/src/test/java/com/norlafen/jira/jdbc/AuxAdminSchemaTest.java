/*
 * Checks the AUX helper tables and functions and the ADMIN tables, running queries as the default
 * user or, through TestHost.as, as another user whose results show what a non-administrator may
 * see.
 */
package com.norlafen.jira.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The AUX tables and the ADMIN tables of administrators. */
class AuxAdminSchemaTest {

    @Test
    void daysBetweenTwoDates() throws Exception {
        List<List<Object>> days = TestHost.query("SELECT YYYYMMDD FROM AUX.TIMEBYDAY WHERE STARTDATE = '2024-02-27' AND ENDDATE = '2024-03-01'");
        // The range includes both of its ends and the leap day, so a span three days apart gives
        // four rows.
        assertEquals(List.of(List.of(20240227), List.of(20240228), List.of(20240229), List.of(20240301)), days);
        // A start after the end gives no rows rather than an error.
        assertEquals(0, TestHost.query("SELECT * FROM AUX.TIMEBYDAY WHERE STARTDATE = '2024-03-01' AND ENDDATE = '2024-02-27'").size());
    }

    @Test
    void theCurrentUser() throws Exception {
        TestHost.as("alice", () -> assertEquals("alice", TestHost.query("SELECT JIRA FROM AUX.CURRENTUSER").get(0).get(0)));
    }

    @Test
    void groupsAndDriverInfoForAdministratorsOnly() throws Exception {
        assertEquals(3, TestHost.query("SELECT NAME FROM ADMIN.GROUPS").size());
        List<Object> info = TestHost.query("SELECT VERSION, LICENSE FROM ADMIN.DRIVERINFO").get(0);
        assertEquals("5.2.1", info.get(0));
        assertTrue(info.get(1).toString().contains("Paid"), info.toString());
        // A non-administrator gets an empty table, not a refusal.
        TestHost.as("bob", () -> assertEquals(List.of(), TestHost.query("SELECT NAME FROM ADMIN.GROUPS")));
    }

    @Test
    void groupMembersForAdministratorsOrTheUserThemselves() throws Exception {
        String alice = "SELECT * FROM ADMIN.GROUPUSERS WHERE USERNAME = 'alice' AND GROUPNAME = 'developers'";
        assertEquals(List.of(List.of("alice", "developers")), TestHost.query(alice));
        TestHost.as("alice", () -> assertEquals(1, TestHost.query(alice).size()));
        // A member's own row is shown to that member but not to another ordinary user.
        TestHost.as("bob", () -> assertEquals(List.of(), TestHost.query(alice)));
    }

    /**
     * Each value is answered in the other unit: 25200 becomes 75600000, 3000 times larger, while
     * 28800, a full working day, becomes 120960000, 4200 times larger, so a whole day scales
     * differently from a part of one.
     */
    @Test
    void naturalAndWorkingDurationsWithEightHoursADayAndFiveDaysAWeek() throws Exception {
        // 23 and 24 clock hours; 7 working hours and a working day
        assertEquals(List.of(List.of(27599L, 20571L, 75600000L, 120960000L)), TestHost.query(
                "SELECT NATURAL2DURATION(82800000), NATURAL2DURATION(86400000), DURATION2NATURAL(25200), DURATION2NATURAL(28800)"));
    }

    @Test
    void issueNavigatorLinks() throws Exception {
        List<Object> links = TestHost.query("SELECT NAVIGATORLINK('3', 'jql=project = P'), NAVIGATORLINK('3', NULL)").get(0);
        // The JQL goes into the link with its spaces turned into plus signs, and a null query
        // gives null instead of a link.
        assertTrue(links.get(0).toString().contains("/issues/?jql=project+=+P\""), links.toString());
        assertEquals(null, links.get(1));
    }
}
