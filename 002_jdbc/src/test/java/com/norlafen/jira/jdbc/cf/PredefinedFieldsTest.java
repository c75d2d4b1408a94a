/*
 * Exercises the cf plug-in's predefined fields on the shared host. The stored table must match the
 * CustomFieldPredefined enum at start, and the admin page installs, recolours and removes fields.
 * The page must refuse without a licence or for a non-administrator, and a rerun of Launcher2 must
 * bring the stored rows and fields back in line. Assertions read the plug-in's Active Objects
 * table directly through TestHost.db and check fields through the host's custom field manager.
 * Tests that change the shared licence flag or the logged-in user restore both in finally blocks,
 * and each test removes the fields it installs.
 */
package com.norlafen.jira.jdbc.cf;

import static com.norlafen.jira.jdbc.cf.TestHost.PREDEFINED_TABLE;
import static com.norlafen.jira.jdbc.cf.TestHost.admin;
import static com.norlafen.jira.jdbc.cf.TestHost.db;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItemService;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.norlafen.jira.jdbc.cf.enums.CustomFieldPredefined;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.InitializingBean;

import standin.Host;
import standin.ManagedItems;
import standin.data.AuthenticationContextImpl;

/** Launcher2 keeping the predefined fields in step, and the administration page that installs them. */
class PredefinedFieldsTest {

    /**
     * Static fields initialise in textual order, so this line must stay above FIELDS.
     */
    private static final Host HOST = TestHost.HOST; // started before the host's components are looked up
    private static final CustomFieldManager FIELDS = ComponentAccessor.getCustomFieldManager();

    /**
     * Every predefined key has a row from the start, so get(0) finds one; the column is null while
     * no field is installed, and the tests use that as the removed or refused state.
     */
    private static Long installedId(long key) throws Exception {
        return (Long) db("SELECT \"CUSTOM_FIELD_ID\" FROM " + PREDEFINED_TABLE + " WHERE \"KEY\" = ?", key).get(0);
    }

    private static boolean locked(CustomField field) {
        return ((ManagedItems) ComponentAccessor.getComponent(ManagedConfigurationItemService.class)).isLocked(field);
    }

    @Test
    void atStartEveryPredefinedFieldIsStored() throws Exception {
        // The keys are sorted in Java to match ORDER BY, so a missing, extra or duplicated row
        // makes the lists differ.
        assertEquals(Arrays.stream(CustomFieldPredefined.values()).map(CustomFieldPredefined::getKey).sorted().toList(),
                db("SELECT \"KEY\" FROM " + PREDEFINED_TABLE + " ORDER BY \"KEY\""));
    }

    @Test
    void theAdminPageInstallsAFieldChangesItsColoursAndRemovesIt() throws Exception {
        assertTrue(admin("default").getContentAsString().contains("<a href=\"NorlafenSQLCFConfiguration!install.jspa?key=1\">Install</a>"));
        // Installing answers with a redirect to the screen association page for the new field,
        // with the admin page as the return address.
        String installed = admin("install", "key", "1").getRedirectedUrl();
        Long id = installedId(1);
        assertEquals("/secure/admin/AssociateFieldToScreens!default.jspa?fieldId=customfield_" + id
                + "&returnUrl=/secure/NorlafenSQLCFConfiguration!default.jspa", installed);
        CustomField field = FIELDS.getCustomFieldObject(id);
        assertEquals(CustomFieldPredefined.PROGRESS_BAR_SUBTASKS_RESOLVED.getName(), field.getName());
        assertEquals(CustomFieldPredefined.PROGRESS_BAR_SUBTASKS_RESOLVED.getSql(), field.getDescription());
        assertTrue(locked(field));
        // The field runs its predefined SQL on P-1; the view is passed as the message so a failure
        // shows the rendered HTML.
        assertTrue(TestHost.view(field, "P-1").contains(">66.66%<"), TestHost.view(field, "P-1"));

        // The colours are stored for key 1, and the next line replaces the SQL with one that reads
        // them back through ${minColour} and ${maxColour}. So the view shows both stored colours,
        // and VALUE 0.5 gives width:50.
        admin("colours", "key", "1", "minValue1", "#111111", "maxValue1", "#222222");
        FIELDS.updateCustomField(id, field.getName(), "SELECT 0.5 AS VALUE, '${minColour}' AS MINCOLOUR, '${maxColour}' AS MAXCOLOUR", null);
        String view = TestHost.view(field, "P-1");
        assertTrue(view.contains("#111111, #222222") && view.contains("width:50"), view);

        // Removal deletes the field and clears the stored id, but the key's row stays, so
        // installedId returns null rather than failing.
        admin("remove", "key", "1");
        assertNull(FIELDS.getCustomFieldObject(id));
        assertNull(installedId(1));

        for (long key : new long[] {2005, 2006}) { // the status tables, on an issue that has left a status
            // Each table field is removed before its assertion, so a failing check still leaves no
            // field installed.
            admin("install", "key", String.valueOf(key));
            String table = TestHost.view(FIELDS.getCustomFieldObject(installedId(key)), "P-1");
            admin("remove", "key", String.valueOf(key));
            assertTrue(table.contains(key == 2005 ? "<td>Alice Andersen</td>" : "<td>4d 0h 0m</td>"), table);
        }
    }

    @Test
    void theAdminPageInstallsNothingWithoutTheLicenceOrForANonAdministrator() throws Exception {
        // paid is read by the licence supplier that TestHost registered, so every licence check on
        // the host fails until finally sets it back.
        TestHost.paid = false;
        try {
            String html = admin("default").getContentAsString();
            assertTrue(html.contains("No license") && html.contains("needs a valid licence") && !html.contains("Install</a>"), html);
            // A direct install request must store nothing while the licence is missing.
            admin("install", "key", "3000");
            assertNull(installedId(3000));
        } finally {
            TestHost.paid = true;
        }
        AuthenticationContextImpl context = (AuthenticationContextImpl) ComponentAccessor.getJiraAuthenticationContext();
        // As bob the install request must answer 403; finally resets the user to admin.
        context.setLoggedInUser("bob");
        try {
            assertEquals(403, admin("install", "key", "3000").getStatus());
            assertNull(installedId(3000));
        } finally {
            context.setLoggedInUser("admin");
        }
    }

    @Test
    void aNewStartRefreshesTheStoredFieldsAndRemovesThoseNoLongerPredefined() throws Exception {
        admin("install", "key", "3000");
        Long id = installedId(3000);
        CustomField field = FIELDS.getCustomFieldObject(id);
        try {
            // The stored row and the field are both made stale, and the field's managed item is
            // removed so it is no longer locked; the rerun must restore all three.
            db("UPDATE " + PREDEFINED_TABLE + " SET \"NAME\" = 'Old', \"SQL\" = 'SELECT 0' WHERE \"KEY\" = 3000");
            FIELDS.updateCustomField(id, "Old", "SELECT 0", null);
            ManagedConfigurationItemService items = ComponentAccessor.getComponent(ManagedConfigurationItemService.class);
            items.removeManagedConfigurationItem(items.getManagedCustomField(field));
            // A real field stored under key 99 stands for a predefined field that was dropped: the
            // rerun must delete both the row and the field.
            CustomField dropped = TestHost.field("value", "SELECT 1");
            db("INSERT INTO " + PREDEFINED_TABLE + " (\"KEY\", \"TYPE_KEY\", \"NAME\", \"DESCRIPTION\", \"SQL\", \"VALID\","
                    + " \"APPLICATION_TYPE\", \"CUSTOM_FIELD_ID\") VALUES (99, 3000, 'Dropped', 'Gone', 'SELECT 1', TRUE, 1, ?)", dropped.getIdAsLong());

            // A fresh Launcher2 is created through the plug-in's class loader and driven through
            // its Spring and SAL start callbacks, then the plug-in enabled event is published from
            // inside the plug-in.
            Object launcher = TestHost.cfPlugin.create(TestHost.cfPlugin.getClassLoader().loadClass("com.norlafen.jira.jdbc.cf.lifecycle.Launcher2"));
            ((InitializingBean) launcher).afterPropertiesSet();
            ((LifecycleAware) launcher).onStart();
            TestHost.cfPlugin.run(() -> HOST.getEvents().publish(new PluginEnabledEvent(TestHost.cfPlugin)));

            CustomFieldPredefined lastComment = CustomFieldPredefined.VALUE_LAST_COMMENT;
            assertEquals(List.of(lastComment.getName()), db("SELECT \"NAME\" FROM " + PREDEFINED_TABLE + " WHERE \"KEY\" = 3000"));
            assertEquals(lastComment.getName(), field.getName());
            assertEquals(lastComment.getSql(), field.getDescription());
            assertTrue(locked(field));
            assertEquals(List.of(), db("SELECT \"KEY\" FROM " + PREDEFINED_TABLE + " WHERE \"KEY\" = 99"));
            assertNull(FIELDS.getCustomFieldObject(dropped.getIdAsLong()));
        } finally {
            // Runs even when a check fails, so key 3000 is never left installed.
            admin("remove", "key", "3000");
        }
    }
}
