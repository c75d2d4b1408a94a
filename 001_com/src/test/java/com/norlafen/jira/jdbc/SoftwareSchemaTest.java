package com.norlafen.jira.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.plugin.PluginAccessor;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.data.LicensedApplicationData;

/** The agile app's boards as SOFTWARE tables, and the checks that decide whether the host's apps get their schemas. */
class SoftwareSchemaTest {

    @Test
    void boardsTheirSprintsAndIssues() throws Exception {
        assertEquals("[[1, Phoenix scrum, SCRUM, 10000], [2, Quartz kanban, KANBAN, 10001]]",
                TestHost.query("SELECT ID, NAME, TYPE, SAVEDFILTERID FROM SOFTWARE.BOARDS ORDER BY ID").toString());
        assertEquals("[[1, CLOSED], [2, ACTIVE], [3, FUTURE]]",
                TestHost.query("SELECT ID, STATE FROM SOFTWARE.BOARDSPRINTS WHERE BOARDID = 1 ORDER BY ID").toString());
        // P-1 is in the epic P-2; its sub-task P-3 shows under its parent's epic
        assertEquals("[[10000, 10001], [10001, null], [10002, 10001]]",
                TestHost.query("SELECT ISSUEID, EPICID FROM SOFTWARE.BOARDISSUES WHERE BOARDID = 1 ORDER BY ISSUEID").toString());
    }

    @Test
    void boardSprintsNeedTheBoardOrTheSprint() {
        TestHost.assertRefused("FULL SCAN", "SELECT * FROM SOFTWARE.BOARDSPRINTS");
    }

    @Test
    void appsMissingOrUnlicensedAreSkipped() throws Exception {
        assertNull(availability("isJiraSoftwareAvailable"));
        assertNull(availability("isServiceDeskAvailable"));
        withoutApp("com.pyxis.greenhopper.jira", () -> assertEquals("SOFTWARE_INSTALLED", availability("isJiraSoftwareAvailable")));
        withoutApp("com.atlassian.servicedesk", () -> assertEquals("SERVICE_DESK_INSTALLED", availability("isServiceDeskAvailable")));
        withoutLicence("jira-software", () -> assertEquals("SOFTWARE_LICENSED", availability("isJiraSoftwareAvailable")));
        withoutLicence("jira-servicedesk", () -> assertEquals("SERVICE_DESK_LICENSED", availability("isServiceDeskAvailable")));
    }

    /** The error that the plug-in's check of an app gives (DBMgr skips the app's schemas unless null). */
    private static String availability(String check) throws Exception {
        Class<?> utils = TestHost.HOST.getLoadedPlugin("com.cyvanex.jira.jdbc4jql").getClassLoader().loadClass(PluginUtils.class.getName());
        Object error = utils.getMethod(check).invoke(null);
        return error == null ? null : error.toString();
    }

    /** Runs the check on a host that does not have the app of this plug-in key. */
    private static void withoutApp(String key, TestHost.Check check) throws Exception {
        PluginAccessor host = ComponentAccessor.getPluginAccessor();
        ComponentAccessor.register(PluginAccessor.class, (PluginAccessor) Proxy.newProxyInstance(PluginAccessor.class.getClassLoader(),
                new Class<?>[] {PluginAccessor.class}, (proxy, method, args) -> key.equals(args[0])
                        ? (method.getReturnType() == boolean.class ? (Object) false : null) : method.invoke(host, args)));
        try {
            check.run();
        } finally {
            ComponentAccessor.register(PluginAccessor.class, host);
        }
    }

    /** Runs the check while the host has no licence of this application. */
    private static void withoutLicence(String application, TestHost.Check check) throws Exception {
        List<LicensedApplicationData> licences = TestHost.HOST.getData().licensedApplications;
        List<LicensedApplicationData> all = new ArrayList<>(licences);
        licences.removeIf(l -> l.key.equals(application));
        try {
            check.run();
        } finally {
            licences.clear();
            licences.addAll(all);
        }
    }
}
