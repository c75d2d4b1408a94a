/*
 * Checks that the SQL driver plugin this add-on depends on is present and usable, and probes which
 * of its schemas exist. isSQLDriverAvailable runs the checks in a fixed order (installed, enabled,
 * a test query, then version) and returns the first failure message, or null. Each JDBC helper
 * loads the driver class, connects to the jdbc:jira: URL, runs one statement, and closes the
 * statement and connection in a finally block. The remaining methods ask Jira's plugin accessor
 * whether a plugin key is installed or enabled.
 */
package com.norlafen.jira.jdbc.cf.utils;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.norlafen.jira.jdbc.cf.enums.ApplicationType;
import com.norlafen.jira.jdbc.cf.enums.CustomFieldPredefined;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UtilDependencies {

	private final static Logger log = LoggerFactory.getLogger(UtilDependencies.class);

	/**
	 * Key under which the driver plugin is looked up for the install, enable and version checks.
	 */
	public static final String PLUGIN_SQL_DRIVER_KEY = "com.cyvanex.jira.jdbc4jql";

	public static String isSQLDriverAvailable() {
		String error = null;

		// Check if SQL+JQL Driver is installed
		if (!UtilDependencies.isSQLDriverInstalled()) {
			error = "SQL+JQL Driver is required.";
			return error;
		}

		// Check if SQL+JQL Driver is enabled
		if (!UtilDependencies.isSqlDriverEnabled()) {
			error = "SQL+JQL Driver found but not enabled.";
			return error;
		}
		// Check that a query through the driver succeeds.
		error =  UtilDependencies.getLicenseError();
		if (null != error) {
			return error;
		}

		// Check if SQL+JQL Driver version is correct
		if (!UtilDependencies.isSQLDriverVersionCorrect()) {
			error = "SQL+JQL Driver 5.2.1 or above required";
			return error;
		}

		return error;
	}

	/**
	 * Returns null once the test query has run. Any exception from loading the class, connecting
	 * or querying is logged, and its message is returned as the error text.
	 */
	public static String getLicenseError() {
		try {
			Class.forName("com.norlafen.jira.jdbc.Driver");
			Connection conn = null;
			Statement st = null;
			try {
				conn = DriverManager.getConnection("jdbc:jira:");
				st = conn.createStatement();
				st.executeQuery("select * from users where username=''");
			} finally {
				if (st != null) {
					st.close();
				}
				if (conn != null) {
					conn.close();
				}
			}
			if (conn != null) {
				return null;
			}
			return "SQL+JQL Driver cannot be found";
		} catch (Exception e) {
			log.error(e.getMessage());

			return e.getMessage();
		}
	}


	/**
	 * Reads the first column of the first row of the driver's info table. A failure anywhere is
	 * logged and its message returned in place of the license; null comes back when no row exists.
	 */
	public static String getLicenseSQLDriver() {
		String license = null;
		Connection conn = null;
		Statement st = null;
		try {
			Class.forName("com.norlafen.jira.jdbc.Driver");
			try {
				conn = DriverManager.getConnection("jdbc:jira:");
				st = conn.createStatement();
				ResultSet rs = st.executeQuery("SELECT LICENSE FROM ADMIN.DRIVERINFO;");
				if (null != rs && rs.next()) {
					license = rs.getString(1);
				}
			} catch (Exception e) {
				log.error(e.getMessage());
				return e.getMessage();
			} finally {
				if (st != null) {
					st.close();
				}
				if (conn != null) {
					conn.close();
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage());
			return e.getMessage();
		}
		return license;
	}

	public static boolean isSQLDriverInstalled() {
		PluginAccessor pluginAccessor = ComponentAccessor.getPluginAccessor();
		Plugin plugin = pluginAccessor.getPlugin(PLUGIN_SQL_DRIVER_KEY);
		if (null != plugin) {
			return true;
		}
		return false;
	}

	public static boolean isSqlDriverEnabled() {
		try {
			PluginAccessor pluginAccessor = ComponentAccessor.getPluginAccessor();
			// A null plugin and an IllegalArgumentException from the accessor both count as not
			// enabled.
			Plugin plugin = pluginAccessor.getEnabledPlugin(PLUGIN_SQL_DRIVER_KEY);
			if (null != plugin) {
				return true;
			}
		} catch (IllegalArgumentException e) {
			return false;
		}
		return false;
	}

	public static boolean isSQLDriverVersionCorrect() {
		return isSQLDriverVersionEqualOrGreater(5, 2, 1);
	}

	/**
	 * The first digits.digits.digits run found in the version string is compared part by part.
	 * Against 5.2.1, "6.0.0" passes on major, "5.3.0" passes on minor, "5.2.0" fails on fix and
	 * "5.1.9" fails; a version with no such run gives false.
	 */
	private static boolean isSQLDriverVersionEqualOrGreater(int major, int minor, int fix) {
		boolean res = false;
		String version;

		// getPlugin gives null when the driver is absent, and this chained call then throws, so
		// the install check has to come first.
		version = ComponentAccessor.getPluginAccessor().getPlugin(PLUGIN_SQL_DRIVER_KEY).getPluginInformation()
				.getVersion();
		if (!Utils.isStringEmpty(version)) {
			Pattern pattern = Pattern.compile("[0-9]+\\.[0-9]+\\.[0-9]+");
			Matcher matcher = pattern.matcher(version);
			if (matcher.find()) {
				String[] versions = matcher.group(0).split("\\.");
				if (Integer.valueOf(versions[0]) > major) {
					res = true;
				} else if (Integer.valueOf(versions[0]) == major) {
					if (Integer.valueOf(versions[1]) == minor) {
						res = Integer.valueOf(versions[2]) >= fix;
					} else if (Integer.valueOf(versions[1]) > minor) {
						res = true;
					}
				}
			}
		}
		return res;
	}

	/**
	 * Whether what the field's application needs is there: CORE always, SOFTWARE and SERVICEDESK
	 * when their schema exists. Each answer is kept in schemasCreated for the rest of the launch.
	 */
	public static boolean isValidCustomFieldPredefined(CustomFieldPredefined customFieldPredefined, Map<Integer, Boolean> schemasCreated) {
		Integer type = customFieldPredefined.getApplicationType();
		if (!schemasCreated.containsKey(type)) {
			// Only SOFTWARE and SERVICEDESK trigger a query; every other application type is
			// stored as valid.
			boolean valid = true;
			if (ApplicationType.SOFTWARE.getType().equals(type)) {
				valid = isSchemeSoftwareAvailable();
			} else if (ApplicationType.SERVICEDESK.getType().equals(type)) {
				valid = isSchemeServiceDeskAvailable();
			}
			schemasCreated.put(type, valid);
		}
		return schemasCreated.get(type);
	}

	@SuppressWarnings("unused")
	private static boolean isSchemeSoftwareAvailable() {
		boolean installed = false;
		try {
			Class.forName("com.norlafen.jira.jdbc.Driver");
			Connection conn = null;
			Statement st = null;
			try {
				conn = DriverManager.getConnection("jdbc:jira:");
				st = conn.createStatement();
				ResultSet rs = st.executeQuery(
						"SELECT * FROM INFORMATION_SCHEMA.SCHEMATA WHERE CATALOG_NAME = 'JDBC4JQL' AND SCHEMA_NAME = 'SOFTWARE'");
				if (rs.next()) {
					installed = true;
				}
			} finally {
				if (st != null) {
					st.close();
				}
				if (conn != null) {
					conn.close();
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		return installed;
	}

	@SuppressWarnings("unused")
	private static boolean isSchemeServiceDeskAvailable() {
		boolean installed = false;
		try {
			Class.forName("com.norlafen.jira.jdbc.Driver");
			Connection conn = null;
			Statement st = null;
			try {
				conn = DriverManager.getConnection("jdbc:jira:");
				st = conn.createStatement();
				ResultSet rs = st.executeQuery(
						"SELECT * FROM INFORMATION_SCHEMA.SCHEMATA WHERE CATALOG_NAME = 'JDBC4JQL' AND SCHEMA_NAME = 'SERVICEDESK'");
				if (rs.next()) {
					installed = true;
				}
			} finally {
				if (st != null) {
					st.close();
				}
				if (conn != null) {
					conn.close();
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		return installed;
	}

	/**
	 * Same rule as isSqlDriverEnabled, applied to any plugin key.
	 */
	public static boolean isPluginEnabled(String pluginKey) {
		try {
			Plugin plugin = ComponentAccessor.getPluginAccessor().getEnabledPlugin(pluginKey);

			if (null != plugin) {
				return true;
			}
		} catch (IllegalArgumentException e) {
			return false;
		}
		return false;
	}

	public static boolean isBBBGitEnabled() {
		return isPluginEnabled("com.xiplink.jira.git.jira_git_plugin");
	}

	public static boolean isZephyrEnabled() {
		return isPluginEnabled("com.thed.zephyr.je");
	}

}
