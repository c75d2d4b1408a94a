/*
 * Requests the plug-in's pages through the host's Web helper and checks them by substring or by
 * regex captures. The console tests read a session id from frame.jsp and reuse it for query.do.
 * connectionsInUse and localUrl scrape numbers and fields from the configuration pages.
 * configurationPageAndLocalUrl changes the saved URL with the form's XSRF token and always
 * restores it in a finally block.
 */
package com.norlafen.jira.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;

import standin.web.Web;

/** The SQL console, the H2 web console, the message pages and the configuration pages, as the host serves them. */
class ModuleWebTest {

    private static final Web WEB = TestHost.HOST.getWeb();
    private static final String CONSOLE = "/plugins/servlet/norlafen/jdbc4jql/console/";
    /**
     * message(null) cuts this at '?' to request the page with no type at all.
     */
    private static final String MESSAGE = "/plugins/servlet/norlafen/jdbc4jql/message/?type=";

    /**
     * The default user and alice see the console link, and bob does not. The jql passed to the
     * console page comes back in the issues link re-encoded, with "project%20%3D%20P" becoming
     * "project+%3D+P".
     */
    @Test
    void consolePageIsShownToAdministratorsAndConsoleUsers() throws Exception {
        assertTrue(WEB.isShown(Launcher.PLUGIN_KEY, "jdbc4jql-console-link"));
        TestHost.as("alice", () -> assertTrue(WEB.isShown(Launcher.PLUGIN_KEY, "jdbc4jql-console-link")));
        TestHost.as("bob", () -> assertFalse(WEB.isShown(Launcher.PLUGIN_KEY, "jdbc4jql-console-link")));
        String page = WEB.get("/secure/JDBC4JQLConsole!default.jspa?jql=project%20%3D%20P").getContentAsString();
        assertTrue(page.contains("/rest/jdbc4jql/1.0/sql/runQuery") && page.contains("href=\"" + CONSOLE + "\""), page);
        assertTrue(page.contains("/issues/?jql=project+%3D+P") && page.contains("JDBC4JQLConfiguration.jspa"), page);
    }

    @Test
    void h2ConsoleRunsQueriesOnAJiraSession() throws Exception {
        // The id is taken from the frame page so that query.do runs inside that same console
        // session.
        Matcher session = Pattern.compile("jsessionid=(\\w+)").matcher(WEB.get(CONSOLE + "frame.jsp").getContentAsString());
        assertTrue(session.find());
        String query = CONSOLE + "query.do?jsessionid=" + session.group(1);
        // Counted before the two queries and compared after them, so an equal count shows that no
        // extra pool connection was taken.
        String inUse = connectionsInUse();
        assertTrue(WEB.post(query, "sql", "SELECT USERNAME FROM USERS WHERE USERNAME = 'alice'").getContentAsString().contains("<td>alice</td>"));
        // The session belongs to the default user, so CURRENTUSER gives admin.
        assertTrue(WEB.post(query, "sql", "SELECT JIRA FROM AUX.CURRENTUSER").getContentAsString().contains("<td>admin</td>"));
        assertEquals(inUse, connectionsInUse()); // the requests of a console session use its connection
        // Without autologin the page sends the browser to login.jsp by script, keeping the session
        // id in the URL.
        assertTrue(WEB.get(CONSOLE + "?autologin=false").getContentAsString().contains("location.href = 'login.jsp?jsessionid="));
    }

    private static String connectionsInUse() throws Exception {
        // Reads N from "N of M connections in use"; for "2 of 10 connections in use" it returns
        // "2".
        Matcher pool = Pattern.compile("(\\d+) of \\d+ connections in use").matcher(WEB.get("/secure/JDBC4JQLConfiguration.jspa").getContentAsString());
        assertTrue(pool.find());
        return pool.group(1);
    }

    @Test
    void messagePages() throws Exception {
        // The type "LOGIN" still picks the login page, here as an anonymous user. The message
        // parameter is HTML-escaped, so "<connection>" shows as "&lt;connection&gt;", and the
        // autologin page has no decorator. With no type, the generic message is shown.
        assertTrue(message("login").contains("You are logged in JIRA: admin. Open the <a href='/plugins/servlet/norlafen/jdbc4jql/console/'>Database Web Console</a>"));
        TestHost.as(null, () -> assertTrue(message("LOGIN").contains("Access denied!. You are not logged in JIRA.")));
        assertTrue(message("License").contains("The license is valid"));
        assertTrue(message("emptySchema").contains("logout from Jira"));
        String autologin = message("autologin&title=Console%20session&message=No%20%3Cconnection%3E");
        assertTrue(autologin.contains("Error: No &lt;connection&gt;") && !autologin.contains("decorator"), autologin);
        assertTrue(message("error").contains("<strong>Error</strong>"));
        assertTrue(message(null).contains("aui-message-generic"));
    }

    @Test
    void configurationPageAndLocalUrl() throws Exception {
        // Read first so the finally block can restore it and the last assertion can compare
        // against it.
        String before = localUrl();
        assertTrue(WEB.get("/secure/JDBC4JQLConfiguration.jspa").getContentAsString().contains("Valid: Paid licence of the tests"));
        String form = WEB.get("/secure/JDBC4JQLEditUrl!default.jspa").getContentAsString();
        Matcher token = Pattern.compile("name=\"atl_token\" value=\"(\\w+)\"").matcher(form);
        assertTrue(token.find(), form);
        try {
            // A forged token is refused and the URL stays unchanged. The real token saves the URL,
            // redirects to the configuration page and makes that page ask for the app to be
            // re-enabled.
            String refused = WEB.post("/secure/JDBC4JQLEditUrl!save.jspa", "url", "http://localhost:1/jira", "atl_token", "forged").getContentAsString();
            assertTrue(refused.contains("Invalid XSRF tocken"));
            assertEquals(before, localUrl());
            MockHttpServletResponse saved = WEB.post("/secure/JDBC4JQLEditUrl!save.jspa", "url", "http://localhost:1/jira", "atl_token", token.group(1));
            assertEquals("JDBC4JQLConfiguration!default.jspa", saved.getRedirectedUrl());
            assertEquals("http://localhost:1/jira", localUrl());
            assertTrue(WEB.get("/secure/JDBC4JQLConfiguration!default.jspa").getContentAsString().contains("The app must be renabled"));
        } finally {
            // Reuses the token captured from the form, so the restore goes through the same XSRF
            // check.
            WEB.post("/secure/JDBC4JQLEditUrl!save.jspa", "url", before, "atl_token", token.group(1));
        }
        assertEquals(before, localUrl());
        // alice is refused the configuration page with 403.
        TestHost.as("alice", () -> assertEquals(403, WEB.get("/secure/JDBC4JQLConfiguration.jspa").getStatus()));
    }

    private static String localUrl() throws Exception {
        // [^"]* also matches an empty value, so an unset URL reads as "".
        Matcher url = Pattern.compile("name=\"url\" value=\"([^\"]*)\"").matcher(WEB.get("/secure/JDBC4JQLEditUrl!default.jspa").getContentAsString());
        assertTrue(url.find());
        return url.group(1);
    }

    private static String message(String type) throws Exception {
        return WEB.get(type == null ? MESSAGE.substring(0, MESSAGE.indexOf('?')) : MESSAGE + type).getContentAsString();
    }
}
