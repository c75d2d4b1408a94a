/*
 * Checks the PUBLIC tables that hold the rows belonging to one issue, querying each by its key
 * column and comparing its rows as text. Other tests check that a query without that key is
 * refused, that an issue which is missing or hidden from the user gives no rows rather than an
 * error, and that comments and worklogs follow their visibility. Other users are simulated with
 * IssueSearchTest.as, which swaps the logged-in user and restores it afterwards.
 */
package com.norlafen.jira.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;

import org.junit.jupiter.api.Test;

/** The issue child tables of the PUBLIC schema. */
class IssueChildTablesTest {

    @Test
    void childTablesGiveTheRowsOfAnIssue() throws Exception {
        // Each pair holds a query and the expected text of its rows, as printed from the list that
        // TestHost.query returns.
        String[][] expected = {
            {"SELECT * FROM ISSUEATTACHMENTS WHERE ISSUEID = 10000", "[[10000, 10000, admin, 2024-02-01 09:31:00.0, error.png, 48213, image/png]]"},
            {"SELECT ID, AUTHOR, BODY, PROJECTROLEID FROM ISSUECOMMENTS WHERE ISSUEID = 10000",
                "[[10000, admin, <p>Fails with a 500 error.</p>, null], [10001, alice, <p>The tax service times out.</p>, 10001]]"},
            {"SELECT * FROM ISSUEVOTERS WHERE ISSUEID = 10000", "[[10000, bob]]"},
            {"SELECT * FROM ISSUEWATCHERS WHERE ISSUEID = 10000", "[[10000, admin], [10000, alice]]"},
            {"SELECT * FROM ISSUELABELS WHERE ISSUEID = 10000", "[[10000, backend], [10000, checkout]]"},
            {"SELECT * FROM ISSUEVERSIONS WHERE ISSUEID = 10000", "[[10000, 10200, AFFECTS], [10000, 10201, FIXES]]"},
            {"SELECT * FROM ISSUECOMPONENTS WHERE ISSUEID = 10001", "[[10001, 10100], [10001, 10101]]"},
            {"SELECT ISSUEID, ID, AUTHOR, TIMESPENT, COMMENT FROM ISSUEWORKLOGS WHERE ISSUEID = 10000", "[[10000, 10000, alice, 10800, Reproduced the failure.]]"},
            {"SELECT * FROM ISSUECHANGES WHERE ISSUEID = 10000", "[[10000, 10000, admin, assignee, 2024-02-01 09:05:00.0, admin, alice, Ada Admin, Alice Andersen],"
                + " [10000, 10001, alice, status, 2024-02-05 09:00:00.0, 1, 3, Open, In Progress]]"},
            {"SELECT * FROM ISSUELINKS WHERE ISSUEID = 10000", "[[10000, outward, 10000, 10001], [10000, inward, 10001, 10003]]"},
            {"SELECT * FROM ISSUESUBTASKS WHERE SUBTASKID = 10002", "[[10000, 10002]]"},
            {"SELECT * FROM ISSUEMOVED WHERE OLDKEY = 'Q-2'", "[[Q-2, 10001]]"},
            {"SELECT ID, ISSUEID, TITLE, URL, RESOLVED FROM ISSUEREMOTELINKS WHERE ISSUEID = 10000", "[[10000, 10000, Checkout design, https://wiki.example.com/checkout, false]]"},
            {"SELECT ISSUEID, ID, PERFORMER, FROMSTATUSID, TOSTATUSID, INTERVALTIME, FROMSTATUS, TOSTATUS FROM ISSUESTATUSTRANSITIONS WHERE ISSUEID = 10002 AND ID > 0",
                "[[10002, 10003, alice, 1, 6, 1231200000, Open, Closed]]"},
            {"SELECT * FROM ISSUECUSTOMFIELDVALUES WHERE ISSUEID = 10000 AND CUSTOMFIELDID IN (10100, 10101, 10102)",
                "[[10000, 10100, ACME Corp, null, null], [10000, 10101, 5.0, null, null], [10000, 10102, Production, 10300, null]]"},
        };
        // The query is the assertion's message, so a failure tells which table differs.
        for (String[] query : expected) {
            assertEquals(query[1], TestHost.query(query[0]).toString(), query[0]);
        }
    }

    @Test
    void childTableWithoutItsKeyIsRefused() {
        SQLException e = assertThrows(SQLException.class, () -> TestHost.query("SELECT * FROM ISSUECOMMENTS WHERE AUTHOR = 'admin'"));
        // The refusal names the table and marks the column it needs with an asterisk.
        assertTrue(e.getMessage().startsWith("FULL SCAN on PUBLIC.ISSUECOMMENTS") && e.getMessage().contains("* ISSUEID"), e.getMessage());
    }

    @Test
    void missingOrHiddenIssueGivesNoRow() throws Exception {
        // P-3 (10002), a sub-task of P-1, is Internal: bob may not see it.
        String subtasks = "SELECT * FROM ISSUESUBTASKS WHERE PARENTID = 10000";
        // All three sub-tasks show for the default user.
        assertEquals("[[10000, 10002], [10000, 10004], [10000, 10005]]", TestHost.query(subtasks).toString());
        // For bob, P-3 is dropped while its sibling sub-tasks remain.
        assertEquals("[[10000, 10004], [10000, 10005]]", IssueSearchTest.as("bob", () -> TestHost.query(subtasks)).toString());
        // A hidden issue gives no transitions, just as an unknown id does below.
        assertEquals("[]", IssueSearchTest.as("bob", () -> TestHost.query("SELECT * FROM ISSUESTATUSTRANSITIONS WHERE ISSUEID = 10002")).toString());
        assertEquals("[]", TestHost.query("SELECT * FROM ISSUESTATUSTRANSITIONS WHERE ISSUEID = 99999").toString());
        // A missing issue gives an empty result for custom field values too.
        assertEquals("[]", TestHost.query("SELECT * FROM ISSUECUSTOMFIELDVALUES WHERE ISSUEID = 99999").toString());
    }

    @Test
    void commentsAndWorklogsShowAsTheirVisibilityAllows() throws Exception {
        // Comment 10001 and worklog 10001 are kept for the role Developers of P (alice); admin administers projects.
        String comments = "SELECT ID FROM ISSUECOMMENTS WHERE ISSUEID = 10000";
        String worklogs = "SELECT ID FROM ISSUEWORKLOGS WHERE ISSUEID = 10000";
        assertEquals("[[10000], [10001]]", TestHost.query(comments).toString());
        // Comment 10001 is kept for a role, so bob sees only the first comment.
        assertEquals("[[10000]]", IssueSearchTest.as("bob", () -> TestHost.query(comments)).toString());
        // The default user sees only the unrestricted worklog, while alice, who is in the role,
        // sees both.
        assertEquals("[[10000]]", TestHost.query(worklogs).toString());
        assertEquals("[[10000], [10001]]", IssueSearchTest.as("alice", () -> TestHost.query(worklogs)).toString());
        // Filtering on UPDATEDFROM with a timestamp returns the worklog that has that value.
        assertEquals("[[10001, 2024-02-06 00:00:00.0]]", IssueSearchTest.as("alice",
                () -> TestHost.query("SELECT ID, UPDATEDFROM FROM ISSUEWORKLOGS WHERE UPDATEDFROM = TIMESTAMP '2024-02-06 00:00:00'")).toString());
    }
}
