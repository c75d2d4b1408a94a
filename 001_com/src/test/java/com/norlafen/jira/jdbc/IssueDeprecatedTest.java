/*
 * Checks the DEPRECATED schema, where each custom field is a column of ISSUECUSTOMFIELDS, and the
 * field map offered by the app's API module, whose keys are the column names asserted here.
 */
package com.norlafen.jira.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/** The DEPRECATED schema: a column per custom field, values per issue, and the fields through the API. */
class IssueDeprecatedTest {

    @Test
    void customFieldValuesOfAnIssue() throws Exception {
        assertEquals("[[10000, ACME Corp, 5.0, Production]]", TestHost.query("SELECT ISSUEID, CUSTOMER, STORY_POINTS, ENVIRONMENT_TIER"
                + " FROM DEPRECATED.ISSUECUSTOMFIELDS WHERE ISSUEID = 10000").toString());
        assertEquals("[[10003, 10100, Internal], [10003, 10115, 3.0]]", TestHost.query("SELECT * FROM DEPRECATED.ISSUECUSTOMFIELDVALUES WHERE ISSUEID = 10003").toString());
        assertEquals("[[Production]]", TestHost.query("SELECT VALUE FROM DEPRECATED.ISSUECUSTOMFIELDVALUES WHERE ISSUEID = 10000 AND CUSTOMFIELDID = 10102").toString());
        // Two fields whose names would give the same column are told apart by adding the field id
        // to one name.
        assertEquals("[[5.0, null], [null, 3.0]]", TestHost.query("SELECT STORY_POINTS, STORY_POINTS_10115"
                + " FROM DEPRECATED.ISSUECUSTOMFIELDS WHERE ISSUEID IN (10000, 10003)").toString());
        Object api = TestHost.HOST.getLoadedPlugin("com.cyvanex.jira.jdbc4jql").getModuleDescriptor("norlafen-jdbc4jql-api").getModule();
        // The module is called through reflection, so the test is tied to it only by the method's
        // name.
        Map<?, ?> fields = (Map<?, ?>) api.getClass().getMethod("getCustomFields").invoke(api);
        // The TreeSet sorts the keys, so the map's own order does not matter.
        assertEquals("[APPROVER, CUSTOMER, ENVIRONMENT_TIER, GO_LIVE, PLATFORMS, REGION, RELATED_PROJECT, REVIEWERS, REVIEW_DATE, STORY_POINTS,"
                + " STORY_POINTS_10115, TAGS, TARGET_VERSIONS, TEAMS, TIME_TO_FIRST_RESPONSE, TIME_TO_RESOLUTION]", new TreeSet<>(fields.keySet()).toString());
    }
}
