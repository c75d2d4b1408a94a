/*
 * Checks the SVN schema on the shared test host: one test reads repositories, commits linked to
 * issues and changed items, and the other expects a refusal while the licence is withdrawn.
 */
package com.norlafen.jira.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** SVN: the tables answered by the Subversion app's module sql4jiraAPI. */
class SvnSchemaTest {

    @Test
    void repositoriesAndCommitsWithIssuesComeFromTheSubversionApp() throws Exception {
        // The first row holds a null, which List.of rejects, so that row is built with
        // Arrays.asList.
        assertEquals(List.of(Arrays.asList(1L, "phoenix", 3L, null), List.of(2L, "legacy", 0L, "E170013: Unable to connect to a repository at URL 'svn://legacy.example.com/repo'")),
                TestHost.query("SELECT * FROM SVN.REPOSITORIES ORDER BY ID"));
        // Revision 102 has one row per linked issue, so ISSUEID is part of the ordering to fix the
        // row order.
        assertEquals(List.of(List.of(101L, "alice", 10000L), List.of(102L, "bob", 10000L), List.of(102L, "bob", 10001L)),
                TestHost.query("SELECT REVISION, AUTHOR, ISSUEID FROM SVN.COMMITSWITHISSUES ORDER BY REVISION, ISSUEID"));
        assertEquals(List.of(List.of(101L, "A", "/trunk/src/checkout/Retry.java"), List.of(101L, "M", "/trunk/src/checkout/Tax.java"),
                List.of(102L, "M", "/trunk/web/payment.html")),
                TestHost.query("SELECT REVISION, ACTION, ITEM FROM SVN.ITEMSWITHISSUES ORDER BY REVISION, ITEM"));
    }

    @Test
    void theSubversionAppNeverClearsAMissingLicence() {
        // paid is static and read on every licence check of the shared host, so the finally block
        // restores it and later tests still run licensed.
        TestLicence.paid = false;
        try {
            TestHost.assertRefused("Subversion ALM License error: No license", "SELECT * FROM SVN.REPOSITORIES");
        } finally {
            TestLicence.paid = true;
        }
    }
}
