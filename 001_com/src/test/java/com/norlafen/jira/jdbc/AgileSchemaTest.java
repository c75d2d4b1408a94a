/*
 * Checks that the agile tables read the app's REST answers: one test does plain reads, and one
 * shrinks the page size so that each answer spans several pages that must be joined into one
 * result.
 */
package com.norlafen.jira.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import standin.agile.AgileData;

/** The agile app's REST API as AGILE tables. */
class AgileSchemaTest {

    @Test
    void boardsAndSprintIssues() throws Exception {
        assertEquals("[[1, Phoenix scrum, scrum], [2, Quartz kanban, kanban]]",
                TestHost.query("SELECT * FROM AGILE.BOARDS ORDER BY ID").toString());
        assertEquals("[[1, 2, 10000], [1, 2, 10002]]",
                TestHost.query("SELECT * FROM AGILE.BOARDSPRINTISSUES WHERE BOARDID = 1 AND SPRINTID = 2 ORDER BY ISSUEID").toString());
    }

    @Test
    void pagesAreJoined() throws Exception {
        AgileData agile = TestHost.HOST.getData().agile;
        int pageLimit = agile.pageLimit;
        // With one item per page, the two boards need two pages, so a read that stopped at the
        // first page would give a single row.
        agile.pageLimit = 1;
        agile.epics.get(0).issues.add("P-3");
        try {
            assertEquals(2, TestHost.query("SELECT * FROM AGILE.BOARDS").size());
            assertEquals(3, TestHost.query("SELECT * FROM AGILE.BOARDISSUES WHERE BOARDID = 1").size());
            assertEquals(2, TestHost.query("SELECT * FROM AGILE.BOARDEPICISSUES WHERE BOARDID = 1 AND EPICID = 10001").size());
        } finally {
            // The host's data is shared by every test, so the limit and the added epic issue are
            // put back even when an assertion fails.
            agile.pageLimit = pageLimit;
            agile.epics.get(0).issues.remove("P-3");
        }
    }
}
