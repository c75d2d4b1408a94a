/*
 * Creates global SQL fields of each type through TestHost.field and checks the HTML each one
 * renders for issue P-1. Every field made here goes into a list that the after-each hook removes
 * from the host, so later tests on the shared host do not see them. The licence test turns the
 * shared paid flag off and restores it in finally.
 */
package com.norlafen.jira.jdbc.cf;

import static com.norlafen.jira.jdbc.cf.TestHost.field;
import static com.norlafen.jira.jdbc.cf.TestHost.view;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.fields.CustomField;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The value, table and progress field types: the SQL in the field description, run for the shown issue. */
class SqlFieldsTest {

    /**
     * JUnit 5 creates a new test instance for each test by default, so this list holds only the
     * current test's fields.
     */
    private final List<CustomField> fields = new ArrayList<>();

    @AfterEach
    void removeFields() throws Exception {
        for (CustomField field : fields) {
            ComponentAccessor.getCustomFieldManager().removeCustomField(field);
        }
    }

    private CustomField make(String type, String sql) throws Exception {
        CustomField field = field(type, sql);
        fields.add(field);
        return field;
    }

    @Test
    void eachTypeShowsWhatItsSqlComputesForTheIssue() throws Exception {
        // The issue id is looked up for the logged-in user inside a request and is needed to build
        // the expected ${id} text.
        String id = TestHost.HOST.inRequest(() -> ComponentAccessor.getIssueService()
                .getIssue(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(), "P-1").getIssue().getId().toString());
        // For P-1, ${key} expands to P-1 and ${project} to P, which also selects Phoenix, followed
        // by the issue id.
        String value = view(make("value", "SELECT NAME || ' ${key} ${project} ${id}' FROM PROJECTS WHERE KEY = '${project}'"), "P-1");
        assertTrue(value.contains("Phoenix P-1 P " + id), value);

        // Headers take the column labels as given: the quoted alias keeps Key in mixed case, while
        // NAME stays upper case.
        String table = view(make("table", "SELECT KEY AS \"Key\", NAME FROM PROJECTS WHERE KEY IN ('${project}', 'Q') ORDER BY KEY"), "P-1");
        assertTrue(table.contains("<th>Key</th><th>NAME</th>") && table.contains("<tr><td>P</td><td>Phoenix</td></tr>")
                && table.contains("<tr><td>Q</td><td>Quartz</td></tr>"), table);

        // VALUE 0.25 renders as width:25, and the colours and the expanded label appear in the
        // HTML.
        String progress = view(make("progress", "SELECT 0.25 AS VALUE, '${key} done' AS LABEL, 'red' AS MINCOLOUR, 'blue' AS MAXCOLOUR"), "P-1");
        assertTrue(progress.contains("width:25") && progress.contains("red, blue") && progress.contains("P-1 done"), progress);
    }

    @Test
    void aBadSqlShowsItsErrorInPlaceOfTheValue() throws Exception {
        String sql = "SELECT * FROM NO_SUCH_TABLE";
        for (String type : List.of("value", "table", "progress")) {
            String html = view(make(type, sql), "P-1");
            // For every type the error text names the missing table, and no progress bar is drawn.
            assertTrue(html.contains("NO_SUCH_TABLE") && !html.contains("sqlcf-progress\""), html);
        }
        // fields.get(1) is the table field from the loop, whose error appears under an Error
        // header.
        assertTrue(view(fields.get(1), "P-1").contains("<th>Error</th>"));
    }

    @Test
    void withoutALicenceTheFieldsShowTheLicenceError() throws Exception {
        CustomField field = make("value", "SELECT 1");
        // paid is static and shared, so finally restores it before other tests run.
        TestHost.paid = false;
        try {
            String html = view(field, "P-1");
            assertTrue(html.contains("class=\"error\">") && html.contains("No license"), html);
        } finally {
            TestHost.paid = true;
        }
    }
}
