package com.norlafen.jira.jdbc.cf;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.context.GlobalIssueContext;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.springframework.mock.web.MockHttpServletResponse;

import standin.Host;
import standin.HostPlugin;
import standin.ao.HsqlActiveObjects;
import standin.data.Data;
import standin.fields.FieldTypes;

/**
 * The stand-in host with the 001 plug-in loaded from its build's classes and this plug-in from its
 * own classes on top of it, as the host loads them, and a paid licence for the 001 plug-in handed in
 * by the tests. One host serves every test of the run.
 */
final class TestHost {

    static final String TYPES = "com.norlafen.jira.jdbc.cf.sql-custom-fields:norlafen-cf-sql-";
    static final String PREDEFINED_TABLE = "\"AO_" + HsqlActiveObjects.tagFor("com.norlafen.jira.jdbc.cf.sql-custom-fields") + "_KINTOSOFTCF\"";
    static boolean paid = true;
    static HostPlugin cfPlugin;
    static final Host HOST = start();

    private TestHost() {
    }

    private static Host start() {
        try (Reader reader = new InputStreamReader(Host.class.getResourceAsStream("/standin/sample-data.json"), StandardCharsets.UTF_8)) {
            Host host = new Host(Data.read(reader));
            host.register(PluginLicenseManager.class, TestHost::licence);
            host.start();
            HostPlugin sql = host.load(Paths.get(System.getProperty("sqlPluginClasses")), null);
            cfPlugin = host.load(Paths.get(TestHost.class.getProtectionDomain().getCodeSource().getLocation().toURI()).resolveSibling("classes"), sql);
            host.enableAll();
            return host;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Option<PluginLicense> licence() {
        return !paid ? Option.none() : Option.some(new PluginLicense() {
            @Override
            public boolean isValid() {
                return true;
            }

            @Override
            public Option<LicenseError> getError() {
                return Option.none();
            }

            @Override
            public String getDescription() {
                return "Paid licence of the tests";
            }
        });
    }

    /** A new global field of one of this plug-in's types ("value", "table", "progress") with the SQL as its description. */
    static CustomField field(String type, String sql) throws Exception {
        return ComponentAccessor.getCustomFieldManager().createCustomField("SQL " + type, sql,
                ComponentAccessor.getCustomFieldManager().getCustomFieldType(TYPES + type), null,
                List.of(GlobalIssueContext.getInstance()), List.of());
    }

    /** The field's view on the page of the issue, as the logged-in user sees it. */
    static String view(CustomField field, String issueKey) throws Exception {
        return HOST.inRequest(() -> {
            Issue issue = ComponentAccessor.getIssueService().getIssue(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(), issueKey).getIssue();
            return FieldTypes.viewHtml(field, issue);
        });
    }

    /** A request of the administration page (a form post of name, value, ... pairs). */
    static MockHttpServletResponse admin(String command, String... params) throws Exception {
        return HOST.getWeb().post("/secure/NorlafenSQLCFConfiguration!" + command + ".jspa", params);
    }

    /** Runs SQL on the host's own database (where the plug-in's entities are); the first column of the rows it gives. */
    static List<Object> db(String sql, Object... params) throws Exception {
        try (Connection conn = HOST.getDatabase().getConnection(); PreparedStatement st = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                st.setObject(i + 1, params[i]);
            }
            List<Object> values = new ArrayList<>();
            if (st.execute()) {
                try (ResultSet rs = st.getResultSet()) {
                    while (rs.next()) {
                        values.add(rs.getObject(1));
                    }
                }
            }
            return values;
        }
    }
}
