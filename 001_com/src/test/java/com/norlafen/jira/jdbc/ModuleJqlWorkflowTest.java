/*
 * Drives the JQL function "sql" and the SQL workflow condition and validator through the host's
 * JqlFunctions and Workflows helpers. The JQL tests save queries with ModuleApiTest.saveQuery,
 * pass the saved id as the function argument (with an optional JQL text bound to a "?"), and
 * delete the queries in a finally block. The workflow tests build descriptor arguments from
 * form-style String[] values, then overwrite "Query" in the same map to cover a pass, an SQL error
 * and an empty or null query. The condition answers false on failure, while the validator throws
 * InvalidInputException.
 */
package com.norlafen.jira.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.util.MessageSet;
import com.opensymphony.workflow.InvalidInputException;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import standin.web.JqlFunctions;
import standin.web.Workflows;

/** The JQL function sql and the SQL workflow condition and validator, as the host calls them. */
class ModuleJqlWorkflowTest {

    /**
     * Module keys of the condition and the validator, passed to every Workflows call.
     */
    private static final String CONDITION = "jdbc4jql-sql-condition";
    private static final String VALIDATOR = "jdbc4jql-sql-validator";

    @Test
    void sqlFunctionGivesTheIssuesTheQuerySelects() throws Exception {
        // The first query fixes its JQL in the SQL and yields the issue ids of project P. The
        // second binds "?" to the function's extra argument "project = Q", so it yields only Q-1's
        // key. Both are ordered by ID, which fixes the order of the literals.
        int ids = ModuleApiTest.saveQuery("SELECT ID FROM ISSUES WHERE JQL = 'project = P' ORDER BY ID", "ids");
        int keys = ModuleApiTest.saveQuery("SELECT KEY FROM ISSUES WHERE JQL = ? ORDER BY ID", "keys");
        try {
            assertEquals("[10000, 10001, 10002, 10004, 10005]", values(JqlFunctions.values(TestHost.HOST, "sql", String.valueOf(ids))));
            assertEquals("[Q-1]", values(JqlFunctions.values(TestHost.HOST, "sql", String.valueOf(keys), "project = Q")));
            assertFalse(JqlFunctions.validate(TestHost.HOST, "sql", String.valueOf(ids)).hasAnyErrors());
        } finally {
            ModuleApiTest.deleteQuery(ids);
            ModuleApiTest.deleteQuery(keys);
        }
    }

    @Test
    void sqlFunctionRefusesBadCalls() throws Exception {
        // A non-numeric argument and an unknown id each give exactly one error.
        assertEquals("[Expected a SQL+JQL saved query ID as input. Current Input Value= \"x\"]", errors("x"));
        assertEquals("[No saved SQL+JQL query found for the id: 999999]", errors("999999"));
        int id = ModuleApiTest.saveQuery("SELECT NOSUCHCOLUMN FROM USERS", "broken");
        try {
            // A saved query whose SQL fails still reports its name in the error text, and values
            // then returns an empty list instead of throwing.
            assertTrue(errors(String.valueOf(id)).contains("--- Query name: \"broken\""), errors(String.valueOf(id)));
            assertEquals("[]", values(JqlFunctions.values(TestHost.HOST, "sql", String.valueOf(id))));
        } finally {
            ModuleApiTest.deleteQuery(id);
        }
    }

    @Test
    void conditionPassesAndFailsOnItsSql() throws Exception {
        // descriptorParams turns request-style String[] values into descriptor arguments, and the
        // form has no Description, so none is stored. P-1 passes and P-2 fails, so %issueid% takes
        // the issue's id, which is 10000 for P-1.
        Map<String, Object> args = Workflows.descriptorParams(TestHost.HOST, CONDITION,
                Map.of("Name", new String[] {"First issue"}, "Query", new String[] {"SELECT %issueid% = 10000"}));
        assertEquals(null, args.get("Description"));
        assertTrue(Workflows.passesCondition(TestHost.HOST, CONDITION, issue("P-1"), args));
        assertFalse(Workflows.passesCondition(TestHost.HOST, CONDITION, issue("P-2"), args));
        // Failing SQL and an empty query both make the condition false rather than throwing.
        args.put("Query", "SELECT NOSUCHCOLUMN FROM USERS");
        assertFalse(Workflows.passesCondition(TestHost.HOST, CONDITION, issue("P-1"), args));
        args.put("Query", "");
        assertFalse(Workflows.passesCondition(TestHost.HOST, CONDITION, issue("P-1"), args));
        // The input page pre-fills the name "My Name", and the edit page puts the query in the
        // textarea. With no Name given, the view shows the description in both places.
        assertTrue(Workflows.render(TestHost.HOST, CONDITION, "input-parameters", Map.of()).contains("value=\"My Name\""));
        assertTrue(Workflows.render(TestHost.HOST, CONDITION, "edit-parameters", Map.of("Query", "SELECT 1")).contains(">SELECT 1</textarea>"));
        assertTrue(Workflows.render(TestHost.HOST, CONDITION, "view", Map.of("Description", "Only P-1", "Query", "SELECT 1"))
                .contains("<strong>Only P-1</strong>: Only P-1"));
    }

    @Test
    void validatorRefusesATransitionWithItsDescription() throws Exception {
        // P-1 passes without an exception. A refusal carries the Description in single quotes, an
        // SQL error carries the database's text, and a null Query gives a fixed message.
        Map<String, Object> args = Workflows.descriptorParams(TestHost.HOST, VALIDATOR, Map.of("Name", new String[] {"Only P-1"},
                "Description", new String[] {"Only the first issue"}, "Query", new String[] {"SELECT %issueid% = 10000"}));
        Workflows.validate(TestHost.HOST, VALIDATOR, issue("P-1"), args);
        assertEquals("'Only the first issue'", refusal(issue("P-2"), args));
        args.put("Query", "SELECT NOSUCHCOLUMN FROM USERS");
        assertTrue(refusal(issue("P-1"), args).contains("NOSUCHCOLUMN"));
        args.put("Query", null);
        assertEquals("'The Query field is empty.'", refusal(issue("P-1"), args));
        assertTrue(Workflows.render(TestHost.HOST, VALIDATOR, "view", args).contains("<strong>Only P-1</strong>: Only the first issue"));
    }

    private static String refusal(Issue issue, Map<String, Object> args) {
        // Fails the test unless validate throws InvalidInputException, and returns that
        // exception's message.
        return assertThrows(InvalidInputException.class, () -> Workflows.validate(TestHost.HOST, VALIDATOR, issue, args)).getMessage();
    }

    private static Issue issue(String key) {
        return ComponentAccessor.getIssueManager().getIssueObject(key);
    }

    private static String values(List<QueryLiteral> literals) {
        // Prints each literal and then the list, for example "[Q-1]".
        return literals.stream().map(QueryLiteral::toString).collect(Collectors.toList()).toString();
    }

    private static String errors(String... args) throws Exception {
        // Error messages of validate printed as a list; "[]" means the arguments were accepted.
        MessageSet messages = JqlFunctions.validate(TestHost.HOST, "sql", args);
        return messages.getErrorMessages().toString();
    }
}
