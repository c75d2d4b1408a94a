/*
 * Checks the BBBGIT tables, whose rows come from the git app's REST API served by the test host,
 * and the COMMITLINK function. The second test covers three cases: an issue table refuses a query
 * without an issue key, an unknown issue gives no rows, and an error the app reports comes through
 * as an SQL error carrying its message.
 */
package com.norlafen.jira.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;
import java.util.List;

import org.junit.jupiter.api.Test;

/** BBBGIT: the tables answered by the git app's REST API. */
class GitSchemaTest {

    @Test
    void issueCommitsAndRepositoriesComeFromTheGitApp() throws Exception {
        assertEquals(List.of(List.of(10000L, "3f2a9c1e", Timestamp.valueOf("2024-02-05 10:15:00"), "phoenix-web"),
                List.of(10000L, "9b7e4d20", Timestamp.valueOf("2024-02-06 16:40:00"), "tools")),
                TestHost.query("SELECT ISSUEID, COMMITID, CREATED, REPOSITORYNAME FROM BBBGIT.ISSUECOMMITS WHERE ISSUEKEY = 'P-1' ORDER BY CREATED"));
        assertEquals(List.of(List.of(1, "Phoenix web", "master", Timestamp.valueOf("2024-01-05 09:00:00")),
                List.of(2, "Shared tools", "main", Timestamp.valueOf("2023-11-20 14:30:00"))),
                TestHost.query("SELECT REPOSITORYID, REPOSITORYNAME, MAINBRANCH, INITDATE FROM BBBGIT.REPOSITORIES ORDER BY REPOSITORYID"));
        // Filtering on TAGSPERREPOSITORY alongside the issue key still gives the single tag.
        assertEquals(List.of(List.of("v1.1-rc1", Timestamp.valueOf("2024-02-10 14:30:00"))),
                TestHost.query("SELECT NAME, CREATED FROM BBBGIT.ISSUETAGS WHERE ISSUEKEY = 'P-1' AND TAGSPERREPOSITORY = 10"));
        assertEquals(List.of(List.of(2, "Q")), TestHost.query("SELECT REPOSITORYID, PROJECTKEY FROM BBBGIT.PROJECTREPOSITORIES WHERE PROJECTKEY = 'Q'"));
        // The link is built on the REST server's base URL, with the ampersand between its
        // parameters escaped for HTML.
        assertEquals(List.of(List.of("<a href=\"" + TestHost.HOST.getRestServer().getBaseUrl()
                + "/secure/bbb.gp.gitviewer.Commit.jspa?commitId=3f2a9c1e&amp;repoId=1\" target=\"_blank\">3f2a9c1e</a>")),
                TestHost.query("SELECT BBBGIT.COMMITLINK(1, '3f2a9c1e', '_blank')"));
    }

    @Test
    void issueTablesNeedTheIssueAndTheGitAppsRefusalsAreSqlErrors() throws Exception {
        TestHost.assertRefused("FULL SCAN on BBBGIT.ISSUECOMMITS", "SELECT * FROM BBBGIT.ISSUECOMMITS");
        // An issue that does not exist gives an empty result, not an error.
        assertEquals(List.of(), TestHost.query("SELECT * FROM BBBGIT.ISSUECOMMITS WHERE ISSUEKEY = 'Q-99'"));
        assertEquals(List.of(List.of("Q-1"), List.of("P-1")),
                TestHost.query("SELECT ISSUEKEY FROM BBBGIT.COMMITISSUES WHERE REPOSITORYID = 2 AND COMMITID = '9b7e4d20'"));
        // The app's own error text is kept in the SQL error.
        TestHost.assertRefused("Error: Repository 99 does not exist", "SELECT * FROM BBBGIT.COMMITISSUES WHERE REPOSITORYID = 99 AND COMMITID = '9b7e4d20'");
    }
}
