/*
 * Checks issue search through JQL: ISSUES rows found by JQL, id or key; JQL rows carrying the
 * issue object; the scalar functions read from that object; JQL errors that surface as SQL errors;
 * the browse permission filter; and the API's cached issue lookups. as lets these tests and others
 * in the package run a query as another user by swapping the logged-in user on the authentication
 * context and restoring it afterwards.
 */
package com.norlafen.jira.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

import standin.data.AuthenticationContextImpl;

/** Issues through JQL: the ISSUES, JQL and ISSUESAVEDFILTER tables, the scalar functions, cached issues. */
class IssueSearchTest {

    /** Runs the action as another logged-in user. */
    static <T> T as(String user, Callable<T> action) throws Exception {
        // The cast needs the test host's own context class, whose setLoggedInUser takes a user
        // name.
        AuthenticationContextImpl context = (AuthenticationContextImpl) ComponentAccessor.getJiraAuthenticationContext();
        // Someone must already be logged in, since the name to restore is read from the current
        // user.
        String before = context.getLoggedInUser().getUsername();
        context.setLoggedInUser(user);
        try {
            return action.call();
        } finally {
            // Restoring in finally keeps a failing action from leaving later tests logged in as
            // the wrong user.
            context.setLoggedInUser(before);
        }
    }

    @Test
    void issuesByJqlIdAndKey() throws Exception {
        assertEquals("[[P-1, Payment fails at checkout], [P-2, Show the tax on the cart page], [P-3, Raise the tax service timeout],"
                + " [P-4, Cache the tax rates], [P-5, Log the tax service's answers]]",
                TestHost.query("SELECT KEY, SUMMARY FROM ISSUES WHERE JQL = 'project = P'").toString());
        assertEquals("[[10000, alice, admin, 3, 1, 2, 50, 50, 10000]]", TestHost.query("SELECT ID, ASSIGNEE, REPORTER, STATUSID, TYPEID,"
                + " PRIORITYID, PROGRESS, WORKRATIO, PROJECTID FROM ISSUES WHERE KEY = 'P-1'").toString());
        assertEquals("[[Q-1, 4]]", TestHost.query("SELECT KEY, PRIORITYID FROM ISSUES WHERE ID = 10003").toString());
        assertEquals("[]", TestHost.query("SELECT KEY FROM ISSUES WHERE ID = 99999").toString());
        // The JQL is bound as a parameter, so its double quotes need no escaping inside the SQL.
        assertEquals("[[P-1], [P-3], [P-4]]", TestHost.query("SELECT KEY FROM ISSUES WHERE JQL = ?",
                "issuetype in (Bug, \"Sub-task\") AND status != Open ORDER BY key").toString());
    }

    @Test
    void jqlTablesGiveIssueObjects() throws Exception {
        List<List<Object>> rows = TestHost.query("SELECT ISSUEID, QUERY, ISSUE FROM JQL WHERE QUERY = 'project = Q'");
        // The issue column prints as placeholder text; its real class is checked on the next line.
        assertEquals("[[10003, project = Q, [Issue object]]]", rows.toString());
        assertEquals("DocumentWrapper", rows.get(0).get(2).getClass().getSimpleName());
        assertEquals("[[10001, 10003, Q-1]]", TestHost.query("SELECT FILTERID, ISSUEID, KEY(ISSUE) FROM ISSUESAVEDFILTER WHERE FILTERID = 10001").toString());
        // A condition on ISSUEID narrows the query's rows to a single issue.
        assertEquals("[[10000]]", TestHost.query("SELECT ISSUEID FROM JQL WHERE ISSUEID = 10000 AND QUERY = 'project = P'").toString());
    }

    @Test
    void scalarFunctionsGiveTheIssuesFields() throws Exception {
        // CF takes a custom field id and gives the value in that field's own form, such as the
        // number 5.0.
        assertEquals("[[P-1, alice, admin, In Progress, Bug, High, P, Phoenix, 14400, 14400, 28800, 50, 1, 2, ACME Corp, Production, 5.0]]",
                TestHost.query("SELECT KEY(ISSUE), ASSIGNEE(ISSUE), REPORTER(ISSUE), STATUSNAME(ISSUE), TYPENAME(ISSUE), PRIORITYNAME(ISSUE),"
                        + " PROJECTKEY(ISSUE), PROJECTNAME(ISSUE), SPENT(ISSUE), REMAINING(ISSUE), ESTIMATED(ISSUE), PROGRESS(ISSUE),"
                        + " VOTES(ISSUE), WATCHES(ISSUE), CF(ISSUE, 10100), CF(ISSUE, 10102), CF(ISSUE, 10101) FROM JQL WHERE QUERY = 'key = P-1'").toString());
        // For the sub-task the parent id is set, and a field the issue lacks gives null.
        assertEquals("[[10000, 10000, Done, 2024-02-20 17:00:00.0, 10000, null]]", TestHost.query("SELECT PARENTID(ISSUE), RESOLUTIONID(ISSUE),"
                + " RESOLUTIONNAME(ISSUE), RESOLVED(ISSUE), SECURITYLEVELID(ISSUE), CF(ISSUE, 10100) FROM JQL WHERE QUERY = 'key = P-3'").toString());
        String bar = (String) TestHost.query("SELECT PROGRESSBAR(ISSUE) FROM JQL WHERE QUERY = 'key = P-1'").get(0).get(0);
        // The bar's markup carries the spent and remaining times as titles.
        assertTrue(bar.contains("\"title\":\"Time spent: 4h\"") && bar.contains("\"title\":\"Remaining: 4h\""), bar);
    }

    @Test
    void badJqlIsAnSqlError() {
        // The JQL parser's message is kept in the SQL error.
        SQLException e = assertThrows(SQLException.class, () -> TestHost.query("SELECT KEY FROM ISSUES WHERE JQL = 'project = P OR project = Q'"));
        assertTrue(e.getMessage().contains("Error in the JQL Query: Expecting 'and' but got 'OR'."), e.getMessage());
        e = assertThrows(SQLException.class, () -> TestHost.query("SELECT ISSUE FROM JQL WHERE QUERY = 'colour = red'"));
        assertTrue(e.getMessage().contains("Field 'colour' does not exist"), e.getMessage());
    }

    @Test
    void searchesShowOnlyWhatTheUserMayBrowse() throws Exception {
        // P-3 has the security level Internal: developers of P (alice) and administrators only.
        assertEquals("[[P-1], [P-2], [P-4], [P-5]]", as("bob", () -> TestHost.query("SELECT KEY FROM ISSUES WHERE JQL = 'project = P'")).toString());
        // Lookups through the JQL table and by key hide P-3 from bob just as the JQL search does.
        assertEquals("[]", as("bob", () -> TestHost.query("SELECT KEY(ISSUE) FROM JQL WHERE QUERY = 'key = P-3'")).toString());
        assertEquals("[]", as("bob", () -> TestHost.query("SELECT KEY FROM ISSUES WHERE KEY = 'P-3'")).toString());
        assertEquals("[[P-3]]", as("alice", () -> TestHost.query("SELECT KEY(ISSUE) FROM JQL WHERE QUERY = 'key = P-3'")).toString());
        // currentUser() resolves to the user swapped in by as.
        assertEquals("[[P-2]]", as("bob", () -> TestHost.query("SELECT KEY FROM ISSUES WHERE JQL = 'assignee = currentUser()'")).toString());
    }

    @Test
    void cachedIssuesThroughTheApi() throws Exception {
        Object api = TestHost.HOST.getLoadedPlugin("com.cyvanex.jira.jdbc4jql").getModuleDescriptor("norlafen-jdbc4jql-api").getModule();
        Issue issue = TestHost.HOST.inRequest(() -> {
            try (Connection conn = TestHost.connect()) {
                // The lookup, reached through reflection, takes the open connection and the issue
                // key.
                return (Issue) api.getClass().getMethod("getCachedIssueByKey", Connection.class, String.class).invoke(api, conn, "P-1");
            }
        });
        assertEquals("Payment fails at checkout", issue.getSummary());
        // The lookup by id gives null for an issue the user may not browse, here P-3 for bob.
        assertNull(as("bob", () -> TestHost.HOST.inRequest(() -> {
            try (Connection conn = TestHost.connect()) {
                return api.getClass().getMethod("getCachedIssueById", Connection.class, Long.class).invoke(api, conn, 10002L);
            }
        })));
    }
}
