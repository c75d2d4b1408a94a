/*
 * Queries the PUBLIC tables through TestHost.query and compares the rows, as lists of column
 * values, with the host's data. As bob, USERS shows only bob. A child table queried without its
 * key is refused with a FULL SCAN error.
 */
package com.norlafen.jira.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The host's people, projects and constants as PUBLIC tables. */
class PublicSchemaTest {

    @Test
    void usersAndTheirGroups() throws Exception {
        assertEquals(List.of(List.of("admin"), List.of("alice"), List.of("bob")),
                TestHost.query("SELECT USERNAME FROM USERS ORDER BY USERNAME"));
        // Of the two names, only jira-administrators comes back, so no group named developers
        // exists.
        assertEquals(List.of(List.of("jira-administrators")),
                TestHost.query("SELECT GROUPNAME FROM USERGROUPS WHERE GROUPNAME IN ('jira-administrators', 'developers')"));
    }

    @Test
    void usersSeenByAUserWithoutTheUserPicker() throws Exception {
        // bob lacks the user picker, so USERS lists only himself.
        TestHost.as("bob", () -> assertEquals(List.of(List.of("bob")), TestHost.query("SELECT USERNAME FROM USERS")));
    }

    @Test
    void projectsWithTheirComponentsAndVersions() throws Exception {
        assertEquals(List.of(List.of("P", "alice"), List.of("Q", "admin")),
                TestHost.query("SELECT KEY, LEAD FROM PROJECTS ORDER BY KEY"));
        // Only checks that rows exist; this query is allowed because it gives PROJECTKEY.
        List<List<Object>> components = TestHost.query("SELECT NAME FROM PROJECTCOMPONENTS WHERE PROJECTKEY = 'P' ORDER BY NAME");
        assertTrue(components.size() > 0, components.toString());
        // Versions are reached by project key through a join of PROJECTID with PROJECTS.ID.
        List<List<Object>> versions = TestHost.query("SELECT V.NAME FROM PROJECTS P, PROJECTVERSIONS V WHERE V.PROJECTID = P.ID AND P.KEY = 'Q'");
        assertTrue(versions.size() > 0, versions.toString());
    }

    @Test
    void constants() throws Exception {
        assertEquals(List.of(List.of("Bug", false), List.of("Sub-task", true)),
                TestHost.query("SELECT NAME, ISSUBTASK FROM ISSUETYPEDEFINITIONS WHERE NAME IN ('Bug', 'Sub-task') ORDER BY NAME"));
        // Each of the 4 statuses joins exactly one category.
        assertEquals(4, TestHost.query("SELECT S.NAME, C.NAME FROM ISSUESTATUSDEFINITIONS S, ISSUESTATUSCATEGORYDEFINITIONS C WHERE S.CATEGORYID = C.ID").size());
    }

    @Test
    void childTablesNeedTheirKey() throws Exception {
        // The same table answered above once PROJECTKEY was given.
        TestHost.assertRefused("FULL SCAN", "SELECT * FROM PROJECTCOMPONENTS");
    }
}
