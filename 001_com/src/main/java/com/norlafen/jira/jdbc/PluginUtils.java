package com.norlafen.jira.jdbc;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.core.util.DateUtils;
import com.atlassian.greenhopper.service.rapid.view.RapidViewService;
import com.atlassian.jira.application.ApplicationKeys;
import com.atlassian.jira.bc.issue.worklog.TimeTrackingConfiguration;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.DocumentIssueImpl;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.jql.util.JqlLocalDateSupport;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.project.ProjectFactory;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.servicedesk.api.queue.QueueService;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.norlafen.jira.jdbc.ao.AOUtils;
import com.norlafen.jira.jdbc.ao.DBConfig;
import com.norlafen.jira.jdbc.api.AppConf;
import com.norlafen.jira.jdbc.enums.PluginErrorEnum;
import com.norlafen.jira.jdbc.schema.Schema;
import com.norlafen.jira.jdbc.schema.SchemaPublic;
import com.norlafen.jira.jdbc.utils.ReflectionUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.java.ao.EntityManager;

import org.h2.tools.SimpleResultSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginUtils {

	
	// THIS SECTION CONTAINS PRELOADED COMPONENTS OF COMMONLY USED JIRA CLASSES
	public static final ConstantsManager constantsManager = ComponentAccessor.getConstantsManager();
	public static final FieldManager fieldManager = ComponentAccessor.getFieldManager();
	public static final IssueManager issueManager = ComponentAccessor.getIssueManager();
	public static final IssueFactory issueFactory = ComponentAccessor.getIssueFactory();
	public static final AttachmentManager attachmentManager = ComponentAccessor.getAttachmentManager();
	public static final ProjectFactory projectFactory = ComponentAccessor.getProjectFactory();
	
	protected static final JqlLocalDateSupport jqlLocalDateSupport = ComponentAccessor.getComponent(JqlLocalDateSupport.class);
	
	// MNID separator
	private static final String ID_SEPARATOR = "-";
	
	private static AppConf appConf;
	private static PluginLicenseManager licenseManager;
	/**
	 * Logs under the DBMgr category.
	 */
	private static final Logger log = LoggerFactory.getLogger(DBMgr.class);
	private static final String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
	
	public static boolean localUrlCanged = false;
	
	protected static EntityManager em;
	
	public static EntityManager getEntityManager(){
		if (em == null){
			DBConfig[] dbConfigs = AOUtils.getActiveObjects().find(DBConfig.class);
			// Uses the first DBConfig found. An empty result throws
			// ArrayIndexOutOfBoundsException. The result is cached for every later call.
			em = dbConfigs[0].getEntityManager();
		}
		return em;
		
	}
	
	public static PluginLicenseManager getLicenseManager() {
		return licenseManager;
	}


	public static void setLicenseManager(PluginLicenseManager licenseManager) {
		PluginUtils.licenseManager = licenseManager;
	}


	public static AppConf getAppConf() {
		return appConf;
	}


	public static void setAppConf(AppConf appConf) {
		PluginUtils.appConf = appConf;
	}


	public static String getJIRABaseUrl(){
		return baseUrl;
	}
	
	/**
	 * Convert an natural duration to JIRA duration. Note: input value is in milliseconds!
	 * @param ttc JIRA time tracking configuration
	 * @param natural_ms Natural duration in milliseconds
	 * @return JIRA duration in seconds
	 */
	public static Long naturalToDuration(TimeTrackingConfiguration ttc, Long natural_ms){
		if(natural_ms == null) return null;
		
		double durationHoursRatio =  ttc.getHoursPerDay().doubleValue() / 24d;
		double durationDaysRatio =   ttc.getDaysPerWeek().doubleValue() / 7d;
		
		long NATURAL_SECONDS_PER_HOUR = 3600l;
		long NATURAL_SECONDS_PER_DAY = 86400l;
		
		// Milliseconds are truncated to whole seconds before the split, so sub-second input is
		// lost.
		long natural_seconds = natural_ms / 1000l;
		long natural_days = natural_seconds / NATURAL_SECONDS_PER_DAY;
		natural_seconds = natural_seconds - (natural_days * NATURAL_SECONDS_PER_DAY);
		long natural_hours = natural_seconds / NATURAL_SECONDS_PER_HOUR;
		natural_seconds = natural_seconds - (natural_hours * NATURAL_SECONDS_PER_HOUR);
		
		// Worked example with 8 hours per day and 5 days per week: 90,000,000 ms is 90,000 s, or 1
		// day, 1 hour and 0 s. That gives 0 + 3600/3 + 86400/3*5/7, truncated to 0 + 1200 + 20571 =
		// 21,771 s. Each part is truncated toward zero on its own.
		return natural_seconds + new Double(durationHoursRatio * natural_hours * NATURAL_SECONDS_PER_HOUR).longValue() + new Double(durationHoursRatio * durationDaysRatio * natural_days * NATURAL_SECONDS_PER_DAY).longValue();
	}

	/**
	 * Convert an JIRA duration to natural duration.
	 * @param ttc JIRA time tracking configuration
	 * @param duration_s JIRA duartion in seconds
	 * @return The natural duration in milliseconds
	 */
	public static Long durationToNatural(TimeTrackingConfiguration ttc, Long duration_s){
		if(duration_s == null) return null;
		
		double durationHoursRatio =  ttc.getHoursPerDay().doubleValue() / 24d;
		double durationDaysRatio =   ttc.getDaysPerWeek().doubleValue() / 7d;
		
		long DURATION_SECONDS_PER_HOUR = BigDecimal.valueOf(DateUtils.Duration.HOUR.getSeconds()).longValue();
		// The day length here is hoursPerDay working hours, not 24 hours, truncated to whole
		// seconds. If it comes out as 0, the division below throws ArithmeticException.
		long DURATION_SECONDS_PER_DAY =	 ttc.getHoursPerDay().multiply(new BigDecimal(DURATION_SECONDS_PER_HOUR)).longValue();
		long duration_days = duration_s / DURATION_SECONDS_PER_DAY;
		duration_s = duration_s - (duration_days * DURATION_SECONDS_PER_DAY);
		long duration_hours = duration_s / DURATION_SECONDS_PER_HOUR;
		duration_s = duration_s - (duration_hours * DURATION_SECONDS_PER_HOUR);
		
		long natural_s = duration_s;
		// Dividing by the ratio stretches working hours back to clock hours. A zero hoursPerDay or
		// daysPerWeek gives an infinite double here.
		Double natural_hours_in_seconds = DURATION_SECONDS_PER_HOUR * duration_hours / durationHoursRatio;
		Double natural_days_in_seconds =  DURATION_SECONDS_PER_DAY * duration_days / durationHoursRatio / durationDaysRatio;
		
		// Worked example with 8 hours per day and 5 days per week: 32,400 s is 1 day of 28,800 s
		// plus 1 hour. That gives 3600*3 + 28800*3*7/5 = 10,800 + 120,960 = 131,760 s, returned as
		// 131,760,000 ms.
		return (natural_s + natural_hours_in_seconds.longValue() + natural_days_in_seconds.longValue()) * 1000l;
	}
	
	public static boolean checkHostNames(){
		// Always returns false.
		boolean checked = false;
		
		return checked;
	}
	
	
	// SERVICE DESK METHODS
	public static PluginErrorEnum isServiceDeskAvailable(){
		// Returns null only when every check passes. Each later failing check overwrites the
		// error, so the last failure found is the one reported.
		PluginErrorEnum error = null;
		try {
			// This must run first: if the Service Desk classes are absent it throws
			// NoClassDefFoundError, and the licence and version checks are then skipped.
			isServiceDeskInstalled();
			if (!isServiceDeskLicensed()){
				error = PluginErrorEnum.SERVICE_DESK_LICENSED;
				log.warn("Skipping SERVICEDESK schema creation: "+ error.getMsg());
			};
			try{
				if (!Schema.isServiceDeskVersionEqualOrGreater(3, 2, 0)){
					error = PluginErrorEnum.SERVICE_DESK_VERSION;
					log.warn("Skipping SERVICEDESK schema creation: "+ error.getMsg());
				};
			} catch (Exception e) {
				error = PluginErrorEnum.SERVICE_DESK_VERSION_NOT_FOUND;
				StringWriter writer =  new StringWriter();
				e.printStackTrace(new PrintWriter(writer));
				log.warn("Skipping SERVICEDESK schema creation: "+ error.getMsg());
			}
		} catch (NoClassDefFoundError ex){
			error = PluginErrorEnum.SERVICE_DESK_INSTALLED;
			log.warn("Skipping SERVICEDESK schema creation: "+ error.getMsg());
		} catch (Exception ex){
			error = PluginErrorEnum.SERVICE_DESK_OTHER;
			StringWriter writer =  new StringWriter();
			ex.printStackTrace(new PrintWriter(writer));
			log.warn("Skipping SERVICEDESK schema creation: "+ error.getMsg() +" "+ writer.toString());
		}
		return error;
	}
	
	// Throws NoClassDefFoundError when Service Desk is not available
	private static void isServiceDeskInstalled(){
		ComponentAccessor.getOSGiComponentInstanceOfType(QueueService.class);
	}
			
	private static boolean isServiceDeskLicensed(){
		boolean licensed =  ((JiraLicenseManager) ComponentAccessor.getOSGiComponentInstanceOfType(JiraLicenseManager.class)).isLicensed(ApplicationKeys.SERVICE_DESK);
		return licensed;
	}
	
	
	// JIRA SOFTWARE METHODS
	public static PluginErrorEnum isJiraSoftwareAvailable(){
		PluginErrorEnum error = null;
		try {
			// Same order as the Service Desk check: a missing class ends the method before the
			// licence and JIRA version checks run.
			isJiraSoftwareInstalled();
			if (!isJiraSoftwareLicensed()){
				error = PluginErrorEnum.SOFTWARE_LICENSED;
				log.warn("Skipping SOFTWARE and AGILE schemas creation: "+ error.getMsg());
			};
			try{
				// This tests the JIRA version, not a Software version, against 7.2.1.
				if (!Schema.isJIRAVersionEqualsOrGreaterThan(7, 2, 1)){
					error = PluginErrorEnum.SOFTWARE_VERSION;
					log.warn("Skipping SOFTWARE and AGILE schemas creation: " + error.getMsg());
				}
			} catch (Exception e){
				error = PluginErrorEnum.SOFTWARE_VERSION_NOT_FOUND;
				StringWriter writer =  new StringWriter();
				e.printStackTrace(new PrintWriter(writer));
				log.warn("Skipping SOFTWARE and AGILE schemas creation: "+ error.getMsg());
			}
		} catch (NoClassDefFoundError ex){
			error = PluginErrorEnum.SOFTWARE_INSTALLED;
			log.warn("Skipping SOFTWARE and AGILE schemas creation: "+ error.getMsg());
		} catch (Exception ex){
			error = PluginErrorEnum.SOFTWARE_OTHER;
			log.warn("Skipping SOFTWARE and AGILE schemas creation: "+ error.getMsg() +" "+ ex.getMessage());
		} 
		return error;
	}

	// Throws NoClassDefFoundError when JIRA Software is not available
	private static void isJiraSoftwareInstalled(){
		ComponentAccessor.getOSGiComponentInstanceOfType(RapidViewService.class);
	}

	private static boolean isJiraSoftwareLicensed(){
		boolean licensed =  ((JiraLicenseManager) ComponentAccessor.getOSGiComponentInstanceOfType(JiraLicenseManager.class)).isLicensed(ApplicationKeys.SOFTWARE);
		return licensed;
	}
	
	// JIRA METHODS
	public static boolean isJiraCoreLicensed(){
		boolean licensed =  ((JiraLicenseManager) ComponentAccessor.getOSGiComponentInstanceOfType(JiraLicenseManager.class)).isLicensed(ApplicationKeys.CORE);
		return licensed;
	}
	
	// SERVICE DESK
	public static String getServiceDeskLicense(){
		String details = null;
		if (isServiceDeskLicensed()){
			details = getApplicationLicense(ApplicationKeys.SERVICE_DESK);
		}
		return details;
	}
	
	// JIRA SOFTWARE
	public static String getSoftwareLicense(){
		String details = null;
		if (isJiraSoftwareLicensed()){
			details = getApplicationLicense(ApplicationKeys.SOFTWARE);
		}
		return details;
	}
	
	public static String getCoreLicense(){
		String details = null;
		if (isJiraCoreLicensed()){
			details = getApplicationLicense(ApplicationKeys.CORE);
		}
		return details;
	}

	// METHODS FOR ALL OTHER DYNAMIC PLUGINS
	private static boolean isPluginInstalled(String key){
		return null != ComponentAccessor.getPluginAccessor().getPlugin(key);
	}

	private static boolean isPluginEnabled(String key){
		try {
			return null != ComponentAccessor.getPluginAccessor().getEnabledPlugin(key);
		} catch (IllegalArgumentException e){
			return false;
		}
	}

	
	/**
	 * Create a composite id putting {@link PluginUtils#ID_SEPARATOR} between the parts. 
	 * @param ids The parts to convert.
	 * @return The converted id.
	 * @throws SQLException
	 */
	public static String toMNId(Object...ids) throws SQLException {
		// toMNId(10, "A") gives "10-A". A null part throws NullPointerException, which is rethrown
		// as SQLException.
		try {
			String mnId = "";
			for (int i = 0 ; i < ids.length; i++){
				if (i > 0) mnId += ID_SEPARATOR;
				mnId += ids[i].toString();
			}
			return mnId;
		} catch (Exception ex){
			throw new SQLException("Cannot create id from: " + ids + ". Reason= " + ex.getMessage());
		}
	}

	public static String[] fromMNId(String id) throws SQLException {
		// String.split takes a regex and drops trailing empty parts. "10-A" gives ["10", "A"], but
		// a part that itself contains "-" splits into extra parts. A null id throws
		// NullPointerException.
		return id.split(ID_SEPARATOR);
	}

	/**
	 * Extracts the values of the composite id and fill them in the corresponding position.
	 * @param cols All the columns including the already set.
	 * @param mnId The composite id.
	 * @param colNumbers Positions of the part in the column array.
	 * @return True is the values have been successfully filled, otherwise false.
	 */
	public static boolean fillColumnsFromMNId(Object[] cols, Object mnId, Integer[] colNumbers) throws SQLException {
		// A null id counts as success and leaves cols untouched.
		if (mnId == null) return true;
		String[] ids = PluginUtils.fromMNId((String)mnId);
		if (ids.length != colNumbers.length) return false; // number of parts differs
		for (int i = 0; i < colNumbers.length;i++){
			Object currentIndexValue = cols[colNumbers[i]];
			// Preset values are compared with String.equals, so a non-String value already in the
			// column, such as a Long, never matches its part. Columns filled earlier in the loop
			// stay written when a later part returns false.
			if (currentIndexValue != null && !currentIndexValue.equals(ids[i])) return false; // part not equals the corresponding column
			
			cols[colNumbers[i]] = ids[i];
		}
		return true;
	}
	
	public static void sendRedirectToMessage(ServletResponse resp, ServletRequest req, String type) throws IOException{
		HttpServletRequest r = (HttpServletRequest) req;
		((HttpServletResponse) resp).sendRedirect(r.getContextPath()  + "/plugins/servlet/norlafen/jdbc4jql/message/?type=" + type);
		
	}
	
	public static void sendRedirectToMessage(ServletResponse resp, ServletRequest req, String type, String title, String message) throws IOException{
		HttpServletRequest r = (HttpServletRequest) req;
		((HttpServletResponse) resp).sendRedirect(r.getContextPath()  + "/plugins/servlet/norlafen/jdbc4jql/message/?type=" + type + "&title=" + (title == null ? "" : URLEncoder.encode(title)) + "&message=" + (message == null ? "" : URLEncoder.encode(message)));
		
	}
	
	public static void closeConnection(Connection conn){
		try {
			if (conn != null) conn.close();
		}catch (SQLException e){
			log.warn(e.getMessage());
		}
	}
	
	public static void closeStatement(Statement st){
		try {
			// Checking isClosed first lets callers close a statement twice. Close errors are only
			// logged and never propagated.
			if (st != null && !st.isClosed()) st.close();
		}catch (SQLException e){
			log.warn(e.getMessage());
		}
	}
	
	/**
	 * This method invalidates the cached system library paths of the class loader
	 * so that they are read again.
	 * @throws SecurityException 
	 * @throws NoSuchFieldException 
	 * @throws IllegalAccessException 
	 * @throws IllegalArgumentException 
	 */
	public static void refreshSystemProperties() throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException{
		Field fieldSysPath = ClassLoader.class.getDeclaredField("sys_paths");
		fieldSysPath.setAccessible(true);
		// Nulling ClassLoader.sys_paths makes the next native library load re-read
		// java.library.path. This throws NoSuchFieldException on JVMs without that field.
		fieldSysPath.set(null, null);
	}
	
	/**
	 * Retrieves the license description of the given application via reflection.
	 * @param applicationKey Key of the application.
	 * @return The license description or null if not available.
	 */
	private static String getApplicationLicense(ApplicationKey applicationKey)
	{
		String details = null;
		final JiraLicenseManager jiraLicenseManager = (JiraLicenseManager) ComponentAccessor.getOSGiComponentInstanceOfType(JiraLicenseManager.class);
		
		try{
			// getLicense is called reflectively and returns a Fugue Option, which is unwrapped
			// below. Any failure along the way yields null.
			final Object objOptionLicense = ReflectionUtils.invokeMethod(jiraLicenseManager.getClass(), "getLicense", new Class[]{ApplicationKey.class}, jiraLicenseManager, new Object[]{applicationKey});
			if(null!=objOptionLicense){
				Object license = ReflectionUtils.extractObjectFromFugueOption(objOptionLicense);
				if(null!=license){
					details = (String) ReflectionUtils.invokeMethod(license.getClass(), "getDescription", null, license, null);
				}
			}
		} catch (Exception e){
			details = null;
		}
		
		return details;
	}
	
	/**
	 * This method can retrieve one component exposed by a plug-in and returns the neede object.
	 * @param pluginKey Key of the plug-in.
	 * @param componentName Name of the component.
	 * @return The component as a generic object.
	 * @throws SQLException
	 */
	public static Object getPluginComponent(String pluginKey, String componentName) throws SQLException{
		Plugin plugin = ComponentAccessor.getPluginAccessor().getPlugin(pluginKey);
		if (plugin == null) throw new SQLException("Plug-in " + pluginKey + " not found");
		ModuleDescriptor<?> descriptor = plugin.getModuleDescriptor(componentName);
		if (descriptor == null) throw new SQLException("Component not found: " + componentName);
		try {
			return descriptor.getModule();
		} catch (Exception ex) {
			throw new SQLException(ex.getMessage());
		}
	}
	
	/**
	 * Retrieve the issue by internal identifier or null if not found
	 * @param conn used to run queries
	 * @param issueId
	 * @return an issue instance or null
	 */
	public static Issue getCachedIssueById(Connection conn, Long issueId){
		if (issueId == null) return null;
		try {
			// Returns null both when nothing matches and when the query fails. Only the first
			// match is used.
			List<Issue> issues = getCachedIssueByJql(conn, "ID = " + issueId);
			return issues.isEmpty() ? null : issues.get(0);
		} catch (SQLException e){
			return null;
		}
	}
	
	/**
	 * Retrieve the issue by human id (KEY) or null if not found
	 * @param conn used to run queries
	 * @param key
	 * @return an issue instance or null 
	 */
	public static Issue getCachedIssueByKey(Connection conn, String key){
		if (key == null) return null;
		try {
			// The key is appended to the JQL without quoting.
			List<Issue> issues = getCachedIssueByJql(conn, "KEY = " + key);
			return issues.isEmpty() ? null : issues.get(0);
		} catch (SQLException e){
			return null;
		}
	}
	
	/**
	 * Retrieve a list of issues filtered using the passed query
	 * @param conn used to run the queries
	 * @param jql
	 * @return  List of issues (empty list if not found)
	 * @throws SQLException
	 */
	public static List<Issue> getCachedIssueByJql(Connection conn, String jql) throws SQLException{
		String sql = "SELECT ISSUE FROM JQL WHERE QUERY = ?";
		List<Issue> issues = new ArrayList<Issue>();
		PreparedStatement st = null;
		try {
			st = conn.prepareStatement(sql);
			st.setString(1, jql);
			ResultSet rs = st.executeQuery();
			while (rs.next()){
				// Column 1 of the JQL table must hold a SchemaPublic.DocumentWrapper, or the cast
				// throws ClassCastException.
				issues.add(getIssueFromDocument((SchemaPublic.DocumentWrapper) rs.getObject(1)));
			}
			rs.close();
			return issues;
		} finally {
			closeStatement(st);
		}
	}
	
	/**
	 * Retrieve the username using the passed userkey. If not found then the passed userkey is returned.
	 * @param conn
	 * @param userKey
	 * @return
	 */
	public static String getCachedUsernameByKey(Connection conn, String userKey){
		if (userKey == null) return null;
		// Single quotes are doubled to keep the key inside the SQL literal.
		String sql = "SELECT USERNAME FROM USERS WHERE KEY ='" + userKey.replace("'", "''") + "'";
		String username = userKey;
		Statement st = null;
		try {
			st = conn.createStatement();
			ResultSet rs = st.executeQuery(sql);
			if (rs.next()){
				username = rs.getString(1);
			}
			rs.close();
			return username;
		} catch (SQLException ex){
			log.error(ex.getMessage());
			// A missing row or a query error both fall back to returning the key itself.
			return userKey;
		} finally {
			closeStatement(st);
		}
	}
	
	/**
	 * Converts an JIRA document of an issue (Lucene) to the JIRA Issue.
	 * @param document
	 * @return
	 */
	public static Issue getIssueFromDocument(SchemaPublic.DocumentWrapper document){
		return new DocumentIssueImpl(document.getInstance(), constantsManager, fieldManager, issueManager, issueFactory, attachmentManager, projectFactory, jqlLocalDateSupport);

	}
	
	/**
	 * Executes the passed SQL on the JDBC repository and clones the result into an H2 specific {@link SimpleResultSet}.
	 * @param conn Connection to the repository.
	 * @param sql The SQL to execute.
	 * @param parameters The parameters for the SQL.
	 * @return The cloned result.
	 * @throws SQLException
	 */
	public static SimpleResultSet executeAndClone(Connection conn, String sql, List<Object> parameters) throws SQLException {
		 // Copying every row into memory lets the statement close before the result is returned.
		 // Column labels, meaning aliases, become the column names.
		 SimpleResultSet res = new SimpleResultSet();
		 PreparedStatement ps = null;
		 try {
			 ps = conn.prepareStatement(sql);
			 int index = 0;
			 // JDBC parameter indexes start at 1. A null list throws NullPointerException.
			 for (Object param : parameters){
				 index++;
				 ps.setObject(index, param);
			 }   
			 ResultSet rs = ps.executeQuery();
			 ResultSetMetaData m = rs.getMetaData();
			 for (int i = 1; i <= m.getColumnCount(); i++){
				 res.addColumn(m.getColumnLabel(i), m.getColumnType(i), m.getPrecision(i), m.getScale(i));
			 }
	
			 while (rs.next()){
				 Object[] row = new Object[m.getColumnCount()];
				 for (int i = 0 ; i < m.getColumnCount(); i++){
					 row[i] = rs.getObject(i+1);
				 }
				 res.addRow(row);
			 }
			 rs.close();
		 } finally {
			 closeStatement(ps);
		 }
		 return res;
	}
	
	/**
	 * Executes the passed SQL and returns the result as a list of arrays of objects.
	 * @param conn The connection to use to run the SQL.
	 * @param sql The SQl statement to run.
	 * @return
	 * @throws SQLException
	 */
	public static List<Object[]> executeQueryDetached(Connection conn, String sql) throws SQLException {
		 List<Object[]> rows = new ArrayList<Object[]>();
		 Statement st = null;
		 try {
			 st = conn.createStatement();
			 // Every row is copied into arrays, so the result stays usable after the statement
			 // closes.
			 ResultSet rs = st.executeQuery(sql);
			 ResultSetMetaData m = rs.getMetaData();
	
			 while (rs.next()){
				 Object[] row = new Object[m.getColumnCount()];
				 for (int i = 0 ; i < m.getColumnCount(); i++){
					 row[i] = rs.getObject(i+1);
				 }
				 rows.add(row);
			 }
			 rs.close();
		 } finally {
			 closeStatement(st);
		 }
		 return rows;
	}
	
	/**
	 * Retrieves the id of a project starting from its key. If the project is not found, a null value is returned.
	 * @param conn The connection to the JDBC database
	 * @param projectKey The key of the project
	 * @return The id of the project.
	 * @throws SQLException
	 */
	public static Long getCachedProjectIdByKey(Connection conn, String projectKey) throws SQLException{
		// A null key is concatenated as the text 'null', so only a project keyed "null" would
		// match. Only the first row is read.
		List<Object[]> rows = executeQueryDetached(conn, "select ID from projects where key = '" + (projectKey == null ? null : projectKey.replace("'", "''")) + "'");
		Long id = null;
		if (rows.size() > 0){
			id = new Long(rows.get(0)[0].toString());
		}
		return id;
	}
	
	/**
	 * Retrieves the project key starting from the project id. If the project is not found, null is returned.
	 * @param conn The connection to the JDBC database
	 * @param projecId The id of the project
	 * @return The key of the project
	 * @throws SQLException
	 */
	public static String getCachedProjectKeyById(Connection conn, Long projecId) throws SQLException{
		// A null id yields "id = null", which matches no row in SQL, so null is returned.
		List<Object[]> rows = executeQueryDetached(conn, "select KEY from projects where id = " + projecId);
		String key = null;
		if (rows.size() > 0){
			key = rows.get(0)[0].toString();
		}
		return key;
	}
}
