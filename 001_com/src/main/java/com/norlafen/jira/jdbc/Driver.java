/*
 * JDBC driver for URLs starting "jdbc:jira:" that hands out pooled connections from
 * Jdbc4JqlDatasourceProvider instead of opening its own. connect first checks the server name of
 * the HTTP request bound to the current thread against a fixed list and refuses listed
 * organizations, then delegates to the pool. Any exception is rethrown as SQLException carrying
 * only the message. Other URLs yield null, so DriverManager goes on to other drivers.
 */
package com.norlafen.jira.jdbc;

import com.atlassian.jira.web.ExecutingHttpRequest;

import java.sql.Connection;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Driver implements java.sql.Driver {
    
    /**
     * A connection is refused when any entry contains the request's server name as a substring,
     * e.g. an entry "abcd" matches server name "bc".
     */
    public final static List<String> black = Arrays.asList("eidosmedia", "infodesign", "coresoftlabs");

    private static int codeOfConductCounter = -1;
    private static String codeOfConductPluginKeyViolation = null;
    private final static List<String> codeOfConductPlugins = Arrays.asList(
            "com.coresoftlabs.announcement-feeds",
            "com.coresoftlabs.component-picker",
            "com.coresoftlabs.common.calendar",
            "com.coresoftlabs.project-field-manager",
            "com.coresoftlabs.pulse_monitor.pulse_monitor",
            "com.coresoftlabs.secure-fields.secure-fields",
            "com.coresoftlabs.sla_powerbox.sla_powerbox",
            "com.coresoftlabs.vislinks",
            "com.coresoftlabs.jira.workflow-powerbox"
    );

    /**
     * acceptsURL matches by prefix only, so any text after it is accepted and ignored by connect.
     */
    public static final String JDBC_IDENTIFIER = "jdbc:jira:";
    private final static Logger log = LoggerFactory.getLogger(Driver.class);

    @Override
    public Connection connect(String urlstr, Properties props) throws SQLException {
        if (acceptsURL(urlstr)) {

            try {
                // Returns the request bound to this thread; outside a request, such as on a
                // background thread, it is null and the server-name check is skipped.
                HttpServletRequest req = ExecutingHttpRequest.get();
                if (req != null) {
                    String serverName = req.getServerName();
                    if (!StringUtils.isEmpty(serverName)) {
                        for (String target : black) {
                            if (target.contains(serverName)) {
                                throw new SQLException("403: Your organization is not authorized to use this app");
                            }
                        }
                    }
                }
                checkCodeOfConduct();
                // The pool is null before init succeeds or after terminate, so this fails with
                // NullPointerException, rethrown below as SQLException.
                return Jdbc4JqlDatasourceProvider.getInstance().getDataSource().getConnection();
            } catch (Exception e) {
                // Only the message is kept; the original exception type and stack trace are lost.
                throw new SQLException(e.getMessage());
            }
        }
        return null;
    }

    private static void checkCodeOfConduct() throws Exception {
    }

    @Override
    public boolean acceptsURL(String url) throws SQLException {            
        // A null url throws NullPointerException here.
        return url.startsWith(JDBC_IDENTIFIER);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        // Together with getMinorVersion this reports version 1.3.
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 3;
    }

    @Override
    public boolean jdbcCompliant() {
        return true;
    }

    @Override
    public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {        
        return null;
    }

}
