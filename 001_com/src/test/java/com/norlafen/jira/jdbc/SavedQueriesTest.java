/*
 * Gets the SQLService module from the loaded plug-in and calls its methods by reflection, then
 * checks the rows in AUX.SAVEDQUERIES. Each saved query is deleted in a finally block, and its
 * absence is checked afterwards.
 */
package com.norlafen.jira.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Saved queries: SQLService as the plug-in registers it, and AUX.SAVEDQUERIES. */
class SavedQueriesTest {

    private static Object sqlService() {
        return TestHost.HOST.getLoadedPlugin("com.cyvanex.jira.jdbc4jql").getModuleDescriptor("sqlService").getModule();
    }

    /**
     * Picks the first public method with this name and argument count, ignoring parameter types.
     * Reflection unboxes arguments such as the int id. Throws NoSuchMethodException if none
     * matches.
     */
    private static Object call(String method, Object... args) throws Exception {
        for (java.lang.reflect.Method m : sqlService().getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                return m.invoke(sqlService(), args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    @Test
    void aSavedQueryIsListedUntilDeleted() throws Exception {
        int id = (Integer) call("save", "SELECT KEY FROM PROJECTS", "keys", "admin", "Project keys");
        try {
            assertEquals(List.of(List.of("keys", "admin", "SELECT KEY FROM PROJECTS")),
                    TestHost.query("SELECT NAME, AUTHOR, QUERY FROM AUX.SAVEDQUERIES WHERE ID = ?", id));
            // Saving again with the same name and author returns the same id, so the admin still
            // has exactly one query.
            assertEquals(id, (Integer) call("save", "SELECT ID FROM PROJECTS", "keys", "admin", "Saved again"));
            assertEquals(1, ((List<?>) call("getByUsername", "admin")).size());
        } finally {
            call("delete", id);
        }
        assertEquals(List.of(), TestHost.query("SELECT * FROM AUX.SAVEDQUERIES WHERE ID = ?", id));
    }
}
