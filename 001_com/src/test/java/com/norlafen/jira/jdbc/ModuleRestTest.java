/*
 * Calls the /sql REST endpoints through the host's Web helper and checks each mock response's body
 * and status. runQueryId and csv run a saved query, binding param1 to its "?". list maps saved ids
 * to names, and runQuery runs SQL posted in the parameter "sql". TestHost.as switches the current
 * user to cover the permission checks.
 */
package com.norlafen.jira.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;

import standin.web.Web;

/** The REST resource /sql, as the host serves it. */
class ModuleRestTest {

    private static final Web WEB = TestHost.HOST.getWeb();
    /**
     * Base path; each test appends the endpoint name and its query string.
     */
    private static final String SQL = "/rest/jdbc4jql/1.0/sql/";

    @Test
    void savedQueryAnswersAsJsonAndCsv() throws Exception {
        // The JSON answer is an array of rows with the column names first. The CSV quotes every
        // value and ends each row with a newline, for example "USERNAME", then "alice".
        int id = ModuleApiTest.saveQuery("SELECT USERNAME FROM USERS WHERE USERNAME = ?", "one user");
        try {
            assertAnswer(200, "[[\"USERNAME\"],[\"alice\"]]", WEB.get(SQL + "runQueryId?sqlId=" + id + "&param1=alice"));
            assertAnswer(200, "\"USERNAME\"\n\"alice\"\n", WEB.get(SQL + "csv?sqlId=" + id + "&param1=alice"));
            assertTrue(WEB.get(SQL + "list").getContentAsString().contains("{\"" + id + "\":\"one user\"}"));
            assertAnswer(200, "[[\"USERNAME\"],[\"bob\"]]", WEB.post(SQL + "runQuery", "sql", "SELECT USERNAME FROM USERS WHERE USERNAME = 'bob'"));
        } finally {
            ModuleApiTest.deleteQuery(id);
        }
    }

    @Test
    void parameterErrorsAndRefusals() throws Exception {
        // Bad parameters give 400 with plain text; runQueryId and csv word the non-integer error
        // differently.
        assertAnswer(400, "Missing sqlId parameter.", WEB.get(SQL + "runQueryId"));
        assertAnswer(400, "SqlId parameter is not an integer: x", WEB.get(SQL + "runQueryId?sqlId=x"));
        assertAnswer(400, "Missing sqlId parameter.", WEB.get(SQL + "csv"));
        assertAnswer(400, "SqlId parameter is not an integer =x", WEB.get(SQL + "csv?sqlId=x"));
        assertAnswer(400, "No query found for the id = 999999", WEB.get(SQL + "csv?sqlId=999999"));
        assertAnswer(400, "Missing sql parameter.", WEB.post(SQL + "runQuery"));
        int id = ModuleApiTest.saveQuery("SELECT NOSUCHCOLUMN FROM USERS", "broken");
        try {
            // Failing SQL gives 500, with the database's message and the query's name in the body.
            MockHttpServletResponse broken = WEB.get(SQL + "runQueryId?sqlId=" + id);
            assertEquals(500, broken.getStatus());
            assertTrue(broken.getContentAsString().contains("NOSUCHCOLUMN") && broken.getContentAsString().contains("Quey name = \"broken\""));
        } finally {
            ModuleApiTest.deleteQuery(id);
        }
        // alice may run raw SQL and bob gets 401. An anonymous request gets 401 from runQuery but
        // 500 from list. In the JSON, the header "1" is a string while the value 1 is a number.
        TestHost.as("alice", () -> assertAnswer(200, "[[\"1\"],[1]]", WEB.post(SQL + "runQuery", "sql", "SELECT 1")));
        TestHost.as("bob", () -> assertAnswer(401, "Missing permissions to run raw queries.", WEB.post(SQL + "runQuery", "sql", "SELECT 1")));
        TestHost.as(null, () -> assertAnswer(401, "No logged in Jira.", WEB.post(SQL + "runQuery", "sql", "SELECT 1")));
        TestHost.as(null, () -> assertAnswer(500, "Anonymous access is not allowed.", WEB.get(SQL + "list")));
    }

    private static void assertAnswer(int status, String body, MockHttpServletResponse response) throws Exception {
        // The body is compared first, so a failing status shows the unexpected body.
        assertEquals(body, response.getContentAsString());
        assertEquals(status, response.getStatus());
    }
}
