/*
 * Checks the ZEPHYR schema through the shared host: rows from the test app's tables, rows and a
 * function answered by its REST API, and filters, user names and refusals. Expected values are
 * Java objects compared with equals, so each one must have the exact type that the driver returns.
 */
package com.norlafen.jira.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** ZEPHYR: the test app's tables in the host's database and the tables answered by its REST API. */
class ZephyrSchemaTest {

    @Test
    void cyclesAndExecutionsComeFromTheTestAppsTables() throws Exception {
        // The second cycle has null columns, which List.of rejects, so that row uses
        // Arrays.asList.
        assertEquals(List.of(List.of(1, "Regression 1.1", Timestamp.valueOf("2024-03-01 00:00:00"), "alice", "bob"), Arrays.asList(2, "Smoke", null, "admin", null)),
                TestHost.query("SELECT ID, NAME, START_DATE, CREATED_BY, MODIFIED_BY FROM ZEPHYR.CYCLE WHERE PROJECT_ID = 10000 ORDER BY ID"));
        // ID comes back as Integer and ISSUE_ID as Long; writing 1 where 1L is expected would fail
        // the comparison.
        assertEquals(List.of(List.of(1, 10000L, "2", "alice", Timestamp.valueOf("2024-03-02 10:30:00")),
                List.of(2, 10001L, "1", "bob", Timestamp.valueOf("2024-03-03 14:00:00"))),
                TestHost.query("SELECT ID, ISSUE_ID, STATUS, ASSIGNED_TO, EXECUTED_ON FROM ZEPHYR.EXECUTION WHERE CYCLE_ID = 1 ORDER BY ID"));
        assertEquals(List.of(List.of("Checkout", 1)), TestHost.query("SELECT NAME, CYCLE_ID FROM ZEPHYR.CYCLE_FOLDER WHERE CYCLE_ID = 1"));
        // The metadata view must list CYCLE_FOLDER.CYCLE_ID as a foreign key to CYCLE.
        assertEquals(List.of(List.of("CYCLE")), TestHost.query("SELECT PKTABLE_NAME FROM INFORMATION_SCHEMA.CROSS_REFERENCES"
                + " WHERE FKTABLE_SCHEMA = 'ZEPHYR' AND FKTABLE_NAME = 'CYCLE_FOLDER' AND FKCOLUMN_NAME = 'CYCLE_ID'"));
        assertEquals(List.of(List.of(1, "1")), TestHost.query("SELECT ID, SELECTED_OPTIONS FROM ZEPHYR.TEST_STEP_CF WHERE TEST_STEP_ID = 2"));
    }

    @Test
    void summariesAndTheTestIssueTypeComeFromTheTestAppsRestApi() throws Exception {
        // Here EXECUTION_ID is a Long while the three counts are Integer.
        assertEquals(List.of(List.of(1L, 1, 2, 2)),
                TestHost.query("SELECT EXECUTION_ID, DEFECT_COUNT, STEP_DEFECT_COUNT, TOTAL_DEFECTCOUNT FROM ZEPHYR.EXECUTION_SUMMARY WHERE EXECUTION_ID = 1"));
        // The ZQL text is given as a column condition; its double quotes sit unchanged inside the
        // SQL string literal.
        assertEquals(List.of(List.of(1L), List.of(2L)),
                TestHost.query("SELECT EXECUTION_ID FROM ZEPHYR.EXECUTION_SUMMARY WHERE ZQL = 'project = P AND cycleName in (\"Regression 1.1\")' ORDER BY 1"));
        assertEquals(List.of(List.of(1L, 2, 2, 1), List.of(2L, 1, 0, 1)), TestHost.query(
                "SELECT CYCLE_ID, TOTAL_EXECUTIONS, TOTAL_EXECUTED, CYCLE_EXECUTION FROM ZEPHYR.CYCLE_SUMMARY WHERE CYCLE_ID IN (1, 2) ORDER BY 1"));
        assertEquals(List.of(List.of(10100L)), TestHost.query("SELECT ZEPHYR.TESTISSUETYPE()"));
    }

    @Test
    void filtersUserNamesAndRefusals() throws Exception {
        // A query with no filter on either table is refused; the message names the table, with the
        // schema prefix for EXECUTION only.
        TestHost.assertRefused("FULL SCAN on ZEPHYR.EXECUTION", "SELECT * FROM ZEPHYR.EXECUTION");
        TestHost.assertRefused("FULL SCAN on EXECUTION_SUMMARY", "SELECT * FROM ZEPHYR.EXECUTION_SUMMARY");
        assertEquals(List.of(List.of(2)), TestHost.query("SELECT ID FROM ZEPHYR.CHANGE_GROUP WHERE FROM_DATE = '2024-03-03'"));
        assertEquals(List.of(List.of(1)), TestHost.query("SELECT ID FROM ZEPHYR.CHANGE_GROUP WHERE TO_DATE = '2024-03-03'"));
        // Each change group's items are reached through the join on CHANGE_GROUP_ID, and ordering
        // by group fixes which item comes first.
        assertEquals(List.of(List.of("STATUS", "-1", "2"), List.of("ASSIGNED_TO", "alice", "bob")), TestHost.query("SELECT I.ZEPHYR_FIELD, I.OLD_VALUE, I.NEW_VALUE"
                + " FROM ZEPHYR.CHANGE_GROUP G JOIN ZEPHYR.CHANGE_ITEM I ON I.CHANGE_GROUP_ID = G.ID WHERE G.CYCLE_ID = 1 ORDER BY G.ID"));
        // An unknown ZQL field comes back as an SQL error that names the field.
        TestHost.assertRefused("Field 'colour' does not exist", "SELECT * FROM ZEPHYR.EXECUTION_SUMMARY WHERE ZQL = 'colour = red'");
    }
}
