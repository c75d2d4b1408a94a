/*
 * Creates SQL custom fields of each type through the host's field manager, saves their SQL by
 * posting the configuration form, and checks what the configuration screen and an issue's view
 * show. Each field it creates is recorded in a list, so the cleanup after each test removes both
 * the field and the row that stores its SQL, keeping tests independent. view renders inside a
 * request, so the logged-in user is known when the issue is fetched and its SQL runs.
 */
package com.norlafen.jira.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.context.GlobalIssueContext;
import com.atlassian.jira.issue.fields.CustomField;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.ao.HsqlActiveObjects;
import standin.fields.FieldTypes;

/** The SQL field types: SQL kept per field (SqlConfigItem, ConfigItemAction), shown for an issue. */
class CustomFieldCalculatedTest {

    private static final Host HOST = TestHost.HOST; // started before the host's components are looked up
    private static final CustomFieldManager FIELDS = ComponentAccessor.getCustomFieldManager();

    /**
     * Filled by field and emptied only through removeFields; JUnit builds a new instance for each
     * test, so the list holds only that test's fields.
     */
    private final List<CustomField> fields = new ArrayList<>();

    @AfterEach
    void removeFields() throws Exception {
        for (CustomField field : fields) {
            FIELDS.removeCustomField(field);
            // Removing the field alone leaves its saved SQL behind; the stored row is found by the
            // field's id in the app's table, whose name is built from the tag of the app key.
            try (Connection conn = HOST.getDatabase().getConnection(); PreparedStatement st = conn.prepareStatement("DELETE FROM \"AO_"
                    + HsqlActiveObjects.tagFor("com.cyvanex.jira.jdbc4jql") + "_NORLAFEN_CF_ITEM\" WHERE \"CUSTOM_FIELD_ID\" = ?")) {
                st.setLong(1, field.getIdAsLong());
                st.executeUpdate();
            }
        }
    }

    /** A field of the type with its SQL saved through ConfigItemAction, as its configuration screen posts it. */
    private CustomField field(String type, String sql) throws Exception {
        CustomField field = FIELDS.createCustomField("SQL " + type, "", FIELDS.getCustomFieldType("com.cyvanex.jira.jdbc4jql:cf-sql-" + type),
                null, List.of(GlobalIssueContext.getInstance()), List.of());
        // The field is recorded before the save is asserted, so a failed save still leaves it for
        // cleanup.
        fields.add(field);
        // A successful save answers with a redirect back to the field's configuration page.
        assertEquals("/secure/admin/ConfigureCustomField!default.jspa?customFieldId=" + field.getIdAsLong(), save(field, sql));
        return field;
    }

    /** ConfigItemAction!save as the configuration screen's form posts it; the redirect it answers. */
    private static String save(CustomField field, String sql) throws Exception {
        return HOST.getWeb().post("/secure/ConfigItemAction!save.jspa", "cf-sql", sql, "customFieldId", field.getIdAsLong().toString())
                .getRedirectedUrl();
    }

    private static String view(CustomField field, String issueKey) throws Exception {
        return HOST.inRequest(() -> {
            Issue issue = ComponentAccessor.getIssueService().getIssue(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(), issueKey).getIssue();
            return FieldTypes.viewHtml(field, issue);
        });
    }

    @Test
    void theConfigurationScreenShowsTheSavedSqlAndASaveReplacesIt() throws Exception {
        CustomField field = field("value", "  SELECT 1  ");
        // The saved SQL is shown trimmed of its outer spaces.
        assertTrue(FieldTypes.configurationHtml(field).contains("name=\"cf-sql\" rows=\"8\" cols=\"80\">SELECT 1</textarea>"));
        save(field, "SELECT 2");
        String html = FieldTypes.configurationHtml(field);
        assertTrue(html.contains(">SELECT 2</textarea>") && html.contains("value=\"" + field.getIdAsLong() + "\""), html);
        // With no logged-in user the save is refused, so the next check still finds the earlier
        // SQL.
        TestHost.as(null, () -> save(field, "SELECT 3")); // only administrators may save
        assertTrue(FieldTypes.configurationHtml(field).contains(">SELECT 2</textarea>"));
    }

    @Test
    void eachTypeShowsWhatItsSqlComputesForTheIssue() throws Exception {
        String id = HOST.inRequest(() -> ComponentAccessor.getIssueService()
                .getIssue(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(), "P-1").getIssue().getId().toString());
        // The placeholders take the issue's key, its project key and its id, so one SQL text
        // serves any issue.
        String value = view(field("value", "SELECT NAME || ' ${key} ${project} ${id}' FROM PROJECTS WHERE KEY = '${project}'"), "P-1");
        assertTrue(value.contains("Phoenix P-1 P " + id), value);

        // The header comes from each column's label: the quoted alias keeps its case, while the
        // unquoted NAME stays in upper case.
        String table = view(field("table", "SELECT KEY AS \"Key\", NAME FROM PROJECTS WHERE KEY IN ('${project}', 'Q') ORDER BY KEY"), "P-1");
        assertTrue(table.contains("<th>Key</th><th>NAME</th>") && table.contains("<tr><td>P</td><td>Phoenix</td></tr>")
                && table.contains("<tr><td>Q</td><td>Quartz</td></tr>"), table);

        String progress = view(field("progress", "SELECT 0.25 AS VALUE, '${key} done' AS LABEL, 'red' AS MINCOLOUR, 'blue' AS MAXCOLOUR"), "P-1");
        // A VALUE of 0.25 is drawn as a bar 25 wide, between the two given colours, with the label
        // text beside it.
        assertTrue(progress.contains("width:25") && progress.contains("red, blue") && progress.contains("P-1 done"), progress);
    }

    @Test
    void aBadSqlShowsItsErrorInPlaceOfTheValue() throws Exception {
        for (String type : List.of("value", "table", "progress")) {
            String html = view(field(type, "SELECT * FROM NO_SUCH_TABLE"), "P-1");
            // The error names the missing table, and the progress type draws no bar for it.
            assertTrue(html.contains("NO_SUCH_TABLE") && !html.contains("sqlcf-progress\""), html);
        }
        // The second field the loop makes is of the table type, which shows the error under an
        // Error header.
        assertTrue(view(fields.get(1), "P-1").contains("<th>Error</th>"));
    }
}
