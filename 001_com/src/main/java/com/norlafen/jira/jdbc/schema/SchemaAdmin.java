/*
 * Exposes Jira administration data (users, groups, schemes, security levels, audit log, login
 * info, permissions, plugin reads) as the tables of the ADMIN schema of an embedded H2 database.
 * create() declares each table through Schema.createTable, naming the static method that fills it,
 * and then adds indexes and foreign keys. Each filler takes the connection, the per-column filter
 * values of the current query (indexed in the order the columns are declared in create()) and an
 * empty SimpleResultSet, adds rows and returns it. Most fillers return no rows for
 * non-administrators, and several reject a query with no usable filter through
 * throwNoIndexException. The audit log and table-read fillers turn date strings into time bounds.
 */
package com.norlafen.jira.jdbc.schema;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.auditing.AssociatedItem;
import com.atlassian.jira.auditing.AuditRecord;
import com.atlassian.jira.auditing.AuditingFilter;
import com.atlassian.jira.auditing.AuditingManager;
import com.atlassian.jira.auditing.ChangedValue;
import com.atlassian.jira.auditing.Records;
import com.atlassian.jira.bc.security.login.LoginInfo;
import com.atlassian.jira.bc.security.login.LoginService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.security.IssueSecurityLevel;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.permission.GlobalPermissionType;
import com.atlassian.jira.permission.ProjectPermission;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.scheme.Scheme;
import com.atlassian.jira.scheme.SchemeEntity;
import com.atlassian.jira.scheme.SchemeManager;
import com.atlassian.jira.scheme.SchemeManagerFactory;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.norlafen.jira.jdbc.admin.HelperPluginLicenseImpl;
import com.norlafen.jira.jdbc.cache.DBCacheMgr;
import com.norlafen.jira.jdbc.enums.AuditingCategoriesAllowedForUsers;
import com.norlafen.jira.jdbc.permissions.PermissionsHelper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.h2.engine.Session;
import org.h2.jdbc.JdbcConnection;
import org.h2.tools.SimpleResultSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains methods managing the entities from the ADMIN schema
 * 
 */
public class SchemaAdmin extends Schema {

  /**
   * Schema name passed to every table and foreign-key helper in this class, so all tables created
   * here live under ADMIN.
   */
  public static final String SCHEMA_ADMIN = "ADMIN";
  private static final Logger log = LoggerFactory.getLogger(SchemaAdmin.class);

  // The following patterns are in descending specificity order so the parser can try
  // to parse decrementing the specificity
  private static final String PATTERN_DATE_HOUR_MINUTE_SECOND = "yyyy-MM-dd HH:mm:ss";
  private static final String PATTERN_DATE_HOUR_MINUTE = "yyyy-MM-dd HH:mm";
  private static final String PATTERN_DATE_HOUR = "yyyy-MM-dd HH";
  /**
   * Only this day-level pattern is used by getTableReads; getFromDate and getToDate try all four,
   * longest first.
   */
  private static final String PATTERN_DATE = "yyyy-MM-dd";

  /**
   * Convenience overload that always registers the table as cached; TABLEREADS is the one table in
   * create() that uses the four-argument form with false.
   */
  public static void createTableAdmin(String method, String table, String fields) {
    SchemaAdmin.createTableAdmin(method, table, fields, true);
  }

  /**
   * Delegates to Schema.createTable with this class as the owner of the filler method, so the
   * method name must match a public static method declared here.
   */
  public static void createTableAdmin(String method, String table, String fields, boolean cached) {
    Schema.createTable(SchemaAdmin.class, method, SCHEMA_ADMIN, table, fields, null, cached);
  }

  /**
   * Both ends of the key are inside ADMIN.
   */
  public static void createAdminForeignKey(String sourceTable, String sourceField, String targetTable, String targetField) {
    Schema.createForeignKey(SCHEMA_ADMIN, sourceTable, sourceField, SCHEMA_ADMIN, targetTable, targetField);
  }

  /**
   * Links an ADMIN column to a table in the PUBLIC schema, such as AUDITLOG.AUTHOR to
   * PUBLIC.USERS.USERNAME.
   */
  public static void createAdminPublicForeignKey(String sourceTable, String sourceField, String targetTable, String targetField) {
    Schema.createForeignKey(SCHEMA_ADMIN, sourceTable, sourceField, "PUBLIC", targetTable, targetField);
  }

  /**
   * The schema is created first and each table before the indexes and keys that name it; the
   * column order given here fixes the positions of the filter values each filler reads, e.g.
   * SCHEMES has ID at 0 and TYPE at 3.
   */
  public static void create() {
    executeAdmin("CREATE SCHEMA ADMIN");
    SchemaAdmin.createTableAdmin("getLoggedInUser", "CURRENTUSER", "JIRA VARCHAR, DB VARCHAR");
    SchemaAdmin.createTableAdmin("getGroups", "GROUPS", "NAME VARCHAR");
    SchemaAdmin.createTableAdmin("getGroupUsers", "GROUPUSERS", "USERNAME VARCHAR, GROUPNAME VARCHAR");
    executeAdmin("CREATE INDEX GROUPUSERS_USERNAME_INDEX ON ADMIN.GROUPUSERS(USERNAME)");
    executeAdmin("CREATE INDEX GROUPUSERS_GROUPNAME_INDEX ON ADMIN.GROUPUSERS(GROUPNAME)");
    SchemaAdmin.createTableAdmin("getIssueSecurityLevels", "ISSUESECURITYLEVELS", "ID BIGINT, NAME VARCHAR, SCHEMEID BIGINT, DESCRIPTION VARCHAR");
    executeAdmin("CREATE INDEX ISSUESECURITYLEVELS_ID_INDEX ON ADMIN.ISSUESECURITYLEVELS(ID)");
    SchemaAdmin.createTableAdmin("getSchemes", "SCHEMES", "ID BIGINT, NAME VARCHAR, DESCRIPTION VARCHAR, TYPE VARCHAR");
    executeAdmin("CREATE INDEX SCHEMES_ID_INDEX ON ADMIN.SCHEMES(ID)");
    executeAdmin("CREATE INDEX SCHEMES_NAME_INDEX ON ADMIN.SCHEMES(NAME)");
    SchemaAdmin.createTableAdmin("getSchemeProjects", "SCHEMEPROJECTS", "SCHEMEID BIGINT, PROJECTID BIGINT, TYPE VARCHAR");
    executeAdmin("CREATE INDEX SCHEMEPROJECTS_SCHEMEID_INDEX ON ADMIN.SCHEMEPROJECTS(SCHEMEID)");
    executeAdmin("CREATE INDEX SCHEMEPROJECTS_PROJECTID_INDEX ON ADMIN.SCHEMEPROJECTS(PROJECTID)");
    createAdminForeignKey("SCHEMEPROJECTS", "SCHEMEID", "SCHEMES", "ID");
    // Cross-schema key written out by hand; it matches what createAdminPublicForeignKey would
    // produce.
    createForeignKey("ADMIN", "SCHEMEPROJECTS", "PROJECTID", "PUBLIC", "PROJECTS", "ID");
    SchemaAdmin.createTableAdmin("getAuditLog", "AUDITLOG",
      "FILTER VARCHAR, FROMDATE VARCHAR, TODATE VARCHAR, CREATED TIMESTAMP, AUTHOR VARCHAR, CATEGORY VARCHAR, ASSOCIATEDPROJECT VARCHAR, TYPE VARCHAR, NAME VARCHAR, SUMMARY VARCHAR, DESCRIPTION VARCHAR, REMOTEADDR VARCHAR, "
          + "MODIFIEDFIELD VARCHAR, OLDVALUE VARCHAR, NEWVALUE VARCHAR");
    executeAdmin("CREATE INDEX AUDITLOG_FILTER_INDEX ON ADMIN.AUDITLOG(FILTER)");
    executeAdmin("CREATE INDEX AUDITLOG_FROMDATE_INDEX ON ADMIN.AUDITLOG(FROMDATE)");
    executeAdmin("CREATE INDEX AUDITLOG_TODATE_INDEX ON ADMIN.AUDITLOG(TODATE)");
    createAdminPublicForeignKey("AUDITLOG", "AUTHOR", "USERS", "USERNAME");
    SchemaAdmin.createTableAdmin("getUserLoginInfo", "USERLOGININFO",
      "USERNAME VARCHAR, LOGINCOUNT BIGINT, LASTLOGIN TIMESTAMP, PREVIOUSLOGIN TIMESTAMP, LASTFAILEDLOGIN TIMESTAMP, CURRENTFAILEDLOGINS BIGINT, " + " TOTALFAILEDLOGIN BIGINT, MAXAUTHENTICATIONATTEMPTSALLOWED BIGINT, SECURITYCHECKREQUIRED BOOLEAN");
    executeAdmin("CREATE INDEX USERLOGININFO_USERNAME_INDEX ON ADMIN.USERLOGININFO(USERNAME)");
    createAdminPublicForeignKey("USERLOGININFO", "USERNAME", "USERS", "USERNAME");
    SchemaAdmin.createTableAdmin("getDriverInfo", "DRIVERINFO", "VERSION VARCHAR, LICENSE VARCHAR");
    // Created uncached, unlike the other tables here.
    SchemaAdmin.createTableAdmin("getTableReads", "TABLEREADS",
      "USERNAME VARCHAR, TABLENAME VARCHAR, READON DATE, READS INT, EXEC BIGINT, CACHED BOOLEAN, RECORDS INT, FROMDATE VARCHAR, TODATE VARCHAR", false);
    executeAdmin("CREATE INDEX TABLEREADS_USERNAME_INDEX ON ADMIN.TABLEREADS(USERNAME)");
    executeAdmin("CREATE INDEX TABLEREADS_TABLENAME_INDEX ON ADMIN.TABLEREADS(TABLENAME)");
    executeAdmin("CREATE INDEX TABLEREADS_FROMDATE_INDEX ON ADMIN.TABLEREADS(FROMDATE)");
    executeAdmin("CREATE INDEX TABLEREADS_TODATE_INDEX ON ADMIN.TABLEREADS(TODATE)");
    executeAdmin("CREATE INDEX TABLEREADS_CACHED_INDEX ON ADMIN.TABLEREADS(CACHED)");
    SchemaAdmin.createTableAdmin("getPermissions", "PERMISSIONS", "KEY VARCHAR, CATEGORY VARCHAR, NAME VARCHAR, DESCRIPTION VARCHAR");
    SchemaAdmin.createTableAdmin("getGlobalPermissions", "GLOBALPERMISSIONS", "KEY VARCHAR, NAME VARCHAR, DESCRIPTION VARCHAR");
  }

  /**
   * Returns a single row: the Jira username of the current user (null when nobody is logged in)
   * and the H2 session user name. The cast requires the connection to be an H2 JdbcConnection.
   */
  public static ResultSet getLoggedInUser(Connection conn, Object[] columFilterValues, SimpleResultSet rs) throws SQLException {
    ApplicationUser user = getLoggedInUser();
    JdbcConnection jdbcConn = (JdbcConnection) conn;
    Session session = (Session) jdbcConn.getSession();
    rs.addRow(new Object[] { (user == null ? null : user.getUsername()), session.getUser().getName() });
    return rs;
  }

  /**
   * Filters are USERNAME at index 0 and GROUPNAME at index 1. With both set, one row is returned
   * if the caller is an admin or that user and the membership exists. With only USERNAME, an admin
   * or the user themself gets every group of that user. With only GROUPNAME, an admin gets every
   * member, while anyone else gets at most their own row if they belong to the group. The map keys
   * drop duplicate pairs before the rows are added.
   */
  public static ResultSet getGroupUsers(Connection conn, Object[] columFilterValues, SimpleResultSet rs) throws SQLException {
    String userId = (String) columFilterValues[0];
    String groupName = (String) columFilterValues[1];
    Map<String, Pair<String, String>> usersGroups = new HashMap<String, Pair<String, String>>();

    if ((userId != null) && (groupName != null)) {
      if ((isAdmin() || (userId.equals(getLoggedInUser().getUsername()))) && groupManager.isUserInGroup(userId, groupName)) {
        usersGroups.put(groupName, new ImmutablePair<String, String>(userId, groupName));
      }
    } else if (userId != null) {
      if (isAdmin() || (userId.equals(getLoggedInUser().getUsername()))) {
        Collection<String> userGroupNames = groupManager.getGroupNamesForUser(userId);
        for (String userGroupName : userGroupNames) {
          Pair<String, String> pair = new ImmutablePair<String, String>(userId, userGroupName);
          usersGroups.put(pair.toString(), pair);
        }
      }
    } else if (groupName != null) {
      if (isAdmin()) {
        Collection<String> groupUserNames = groupManager.getUserNamesInGroup(groupName);
        for (String groupUserName : groupUserNames) {
          Pair<String, String> pair = new ImmutablePair<String, String>(groupUserName, groupName);
          usersGroups.put(pair.toString(), pair);
        }
      } else if (groupManager.isUserInGroup(getLoggedInUser(), groupName)) {
        usersGroups.put(groupName, new ImmutablePair<String, String>(getLoggedInUser().getUsername(), groupName));
      }
    } else {
      // With no filter the query is handed to throwNoIndexException; even if that returned, the
      // map would be empty and no rows would be added.
      throwNoIndexException("ADMIN.GROUPUSERS", conn);
    }
    for (Pair<String, String> pair : usersGroups.values()) {
      rs.addRow(new Object[] { pair.getLeft(), pair.getRight() });
    }
    return rs;
  }

  /**
   * Returns a scheme object from an id, using the specified managers
   * 
   * @param sms
   *          Scheme managers to traverse
   * @param id
   *          id
   * @return scheme or null if not found
   */
  private static Scheme getSchemeFromId(List<SchemeManager> sms, Long id) {
    // Managers are asked in list order and the first non-null scheme wins, so the order built by
    // getAllSchemeManagers decides which scheme is returned when ids repeat across scheme types.
    if (id == null) {
      return null;
    }
    for (SchemeManager sm : sms) {
      Scheme s = sm.getSchemeObject(id);
      if (s != null) {
        return s;
      }
    }
    return null;
  }

  /**
   * Non-admins get an empty result. TYPE (index 3) narrows the managers searched, and then ID
   * takes precedence over NAME, which takes precedence over listing all schemes. For example, NAME
   * 'X' with TYPE 'PermissionScheme' asks only the permission scheme manager. An unknown TYPE
   * yields no managers and so no rows, and a non-numeric ID makes the Long constructor throw
   * NumberFormatException.
   */
  public static ResultSet getSchemes(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
    if (!isAdmin())
      return rs;

    List<SchemeManager> sms = getOptimizedSchemeManagers(cols[3] == null ? null : cols[3].toString());
    List<Scheme> res = new ArrayList<Scheme>();
    if (cols[0] != null) {
      Long id = new Long(cols[0].toString());
      log.debug("Getting Scheme for id: " + id);
      Scheme s = getSchemeFromId(sms, id);
      if (s == null) {
        return rs;
      }
      res.add(s);
    } else if (cols[1] != null) {
      log.debug("Getting Scheme for name: " + cols[1].toString());
      // Stops at the first manager that knows the name, so at most one scheme is returned for a
      // name lookup.
      for (SchemeManager sm : sms) {
        Scheme s = sm.getSchemeObject(cols[1].toString());
        if (s == null) {
          continue;
        }
        res.add(s);
        break;
      }
    } else {
      log.debug("Getting all the schemes");
      for (SchemeManager sm : sms) {
        res.addAll(sm.getSchemeObjects());
      }
    }
    for (Scheme s : res) {
      if (s == null) {
        continue;
      }
      rs.addRow(new Object[] { s.getId(), s.getName(), s.getDescription(), s.getType() });
    }
    return rs;
  }

  /**
   * Non-admins get nothing. Filters are SCHEMEID (0), PROJECTID (1) and TYPE (2). A scheme id
   * lists every project using that scheme. A project id, resolved through
   * getProjectByIdForCurrentUser, returns only the first matching scheme among the managers and
   * exits at once. With neither set, every scheme of the selected managers is expanded into its
   * projects.
   */
  public static ResultSet getSchemeProjects(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
    if (!isAdmin()) {
      return rs;
    }
    List<Scheme> res = new ArrayList<Scheme>();
    List<SchemeManager> sms = getOptimizedSchemeManagers((cols[2] == null ? null : cols[2].toString()));
    if (cols[0] != null) {
      Long id = new Long(cols[0].toString());
      Scheme s = getSchemeFromId(sms, id);
      if (s == null) {
        return rs;
      }
      res.add(s);
    } else if (cols[1] != null) {
      Project p = getProjectByIdForCurrentUser(new Long(cols[1].toString()));
      if (p == null) {
        return rs;
      }
      for (SchemeManager sm : sms) {
        Scheme s = sm.getSchemeFor(p);
        if (s != null) {
          rs.addRow(new Object[] { s.getId(), p.getId(), s.getType() });
          return rs;
        }
      }
    } else {
      for (SchemeManager sm : sms) {
        for (Scheme s : sm.getSchemeObjects()) {
          res.add(s);
        }
      }
    }
    // Projects are fetched from the manager matching each scheme's own type, not from the filtered
    // list, because a scheme found via the id path could belong to any manager.
    SchemeManagerFactory smf = ComponentAccessor.getComponent(SchemeManagerFactory.class);
    for (Scheme s : res) {
      SchemeManager sm = smf.getSchemeManager(s.getType());
      for (Project p : sm.getProjects(s)) {
        rs.addRow(new Object[] { s.getId(), p.getId(), s.getType() });
      }
    }
    return rs;
  }

  /**
   * Reads the scheme id from index 1; if it is missing, or matches nothing so the method returns
   * early, no id filter applies. With no id filter, the schemes of all four managers are
   * collected. Each entity of each scheme becomes a row of id, scheme id, type and parameter.
   */
  public static ResultSet getSchemeEntities(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
    SchemeManagerFactory smf = ComponentAccessor.getComponent(SchemeManagerFactory.class);
    List<SchemeManager> sms = getAllSchemeManagers(smf);
    List<Scheme> res = new ArrayList<Scheme>();

    if (cols[1] != null) {
      Scheme s = getSchemeFromId(sms, new Long(cols[1].toString()));
      if (s == null) {
        return rs;
      }
      res.add(s);
    } else if (cols[2] != null) {
    }
    if (res.isEmpty()) {
      for (SchemeManager sm : sms) {
        res.addAll(sm.getSchemeObjects());
      }
    }
    for (Scheme s : res) {
      for (SchemeEntity e : s.getEntities()) {
        rs.addRow(new Object[] { e.getId(), e.getSchemeId(), e.getType(), e.getParameter() });
      }
    }
    return rs;
  }

  /**
   * Returns an optimized list of schemes to iterate: if a type is specified, it returns the exact scheme manager
   * otherwise all of them...
   * 
   * @param type
   *          which type: IssueSecurityScheme, NotificationScheme, PermissionScheme, WorkflowScheme...
   * @return list of scheme managers
   */
  private static List<SchemeManager> getOptimizedSchemeManagers(String type) {
    // A null type gives all four managers. A type the factory rejects gives an empty list, because
    // getSchemeManagerFromType turns the failure into null, so callers then add no rows.
    log.debug("getting optimized scheme managers for type: " + type);
    SchemeManagerFactory smf = ComponentAccessor.getComponent(SchemeManagerFactory.class);
    List<SchemeManager> res = new ArrayList<SchemeManager>();
    if (type != null) {
      SchemeManager sm = getSchemeManagerFromType(smf, type);
      if (sm != null) {
        res.add(sm);
      }
    } else {
      res.addAll(getAllSchemeManagers(smf));
    }
    return res;
  }

  /**
   * Any exception from the factory, for example for an unrecognised type string, is swallowed and
   * reported as null.
   */
  private static SchemeManager getSchemeManagerFromType(SchemeManagerFactory smf, String type) {
    log.debug("getting scheme manager for type: " + type);
    if (type == null) {
      return null;
    }
    try {
      return smf.getSchemeManager(type);
    } catch (Exception ex) {
      return null;
    }
  }

  /**
   * Fixed order: issue security, notification, permission, then workflow schemes. This order is
   * the search order in getSchemeFromId and in getSchemes' name lookup.
   */
  private static List<SchemeManager> getAllSchemeManagers(SchemeManagerFactory smf) {
    log.debug("getting all the Scheme managers");
    List<SchemeManager> sms = new ArrayList<SchemeManager>();
    sms.add(smf.getSchemeManager("IssueSecurityScheme"));
    sms.add(smf.getSchemeManager("NotificationScheme"));
    sms.add(smf.getSchemeManager("PermissionScheme"));
    sms.add(smf.getSchemeManager("WorkflowScheme"));
    return sms;
  }

  /**
   * Admin-only. An ID filter returns that one level or nothing; otherwise every level is listed
   * with its scheme id.
   */
  public static ResultSet getIssueSecurityLevels(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
    if (!isAdmin()) {
      return rs;
    }
    IssueSecurityLevelManager islm = ComponentAccessor.getIssueSecurityLevelManager();
    List<IssueSecurityLevel> res = new ArrayList<IssueSecurityLevel>();
    if (cols[0] != null) {
      IssueSecurityLevel level = islm.getSecurityLevel(new Long(cols[0].toString()));
      if (level == null) {
        return rs;
      }
      res.add(level);
    } else {
      res.addAll(islm.getAllIssueSecurityLevels());
    }
    for (IssueSecurityLevel l : res) {
      rs.addRow(new Object[] { l.getId(), l.getName(), l.getSchemeId(), l.getDescription() });
    }
    return rs;
  }

  /**
   * Validates that a filter column is present, builds the Jira auditing filter and rejects an
   * inverted range. It then reads every matching record (limit Integer.MAX_VALUE) and keeps only
   * those whose category the current user may see. For example, FROMDATE and TODATE set to the
   * same day span 00:00:00.000 to 23:59:59.999 of that day and pass, while a FROMDATE one day
   * after TODATE throws.
   */
  @SuppressWarnings("deprecation")
  public static ResultSet getAuditLog(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {

    validateAuditLogQuery(conn, cols);
    AuditingFilter filter = createAuditingFilter(cols);

    if (null != filter.getFromTimestamp() && null != filter.getToTimestamp()
        && filter.getFromTimestamp() > filter.getToTimestamp()) {
      throw new SQLException("FROMDATE should be less than or equal to TODATE.");
    }

    AuditingManager auditingManager = getService(AuditingManager.class);
    @SuppressWarnings("deprecation")
    Records records = auditingManager.getRecords(null, null, Integer.MAX_VALUE, null, filter);
    if (null != records) {
      for (AuditRecord record : records.getResults()) {
        if (AuditingCategoriesAllowedForUsers.isAllowedCategoryForCurrentUser(record)) {
          addRowAuditLog(cols, filter, record, rs);
        }
      }
    }
    return rs;
  }

  /**
   * At least one of FILTER, FROMDATE or TODATE must be non-empty, otherwise the whole audit log
   * would have to be scanned.
   */
  private static void validateAuditLogQuery(Connection conn, Object[] cols) throws SQLException {
    if (StringUtils.isEmpty((String) cols[0]) && StringUtils.isEmpty((String) cols[1])
        && StringUtils.isEmpty((String) cols[2])) {
      throwNoIndexException("ADMIN.AUDITLOG", conn);
    }
  }

  /**
   * Null columns leave the corresponding builder setting untouched, so a missing date leaves that
   * end of the range open.
   */
  private static AuditingFilter createAuditingFilter(Object[] cols) throws SQLException {
    AuditingFilter.Builder builder = AuditingFilter.builder();
    if (null != cols[0]) {
      builder.filter((String) cols[0]);
    }
    if (null != cols[1]) {
      builder.fromTimestamp(getFromDate((String) cols[1]));
    }
    if (null != cols[2]) {
      builder.toTimestamp(getToDate((String) cols[2]));
    }
    return builder.build();
  }

  /**
   * Tries the patterns from most to least specific and zeroes every field the matched pattern did
   * not supply, so the result is the start of the given second, minute, hour or day. An input with
   * a date and hour '18' gives 18:00:00.000. Parsing uses SimpleDateFormat's default, the JVM time
   * zone. Input matching no pattern raises an SQLException describing the accepted formats.
   */
  private static Long getFromDate(String fromDate) throws SQLException {
    SimpleDateFormat dateFormat = null;
    Calendar date = Calendar.getInstance();
    try {
      dateFormat = new SimpleDateFormat(PATTERN_DATE_HOUR_MINUTE_SECOND);
      date.setTime(dateFormat.parse(fromDate));
      date.set(Calendar.MILLISECOND, 0);
    } catch (ParseException e1) {
      try {
        dateFormat = new SimpleDateFormat(PATTERN_DATE_HOUR_MINUTE);
        date.setTime(dateFormat.parse(fromDate));
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);
      } catch (ParseException e2) {
        try {
          dateFormat = new SimpleDateFormat(PATTERN_DATE_HOUR);
          date.setTime(dateFormat.parse(fromDate));
          date.set(Calendar.MINUTE, 0);
          date.set(Calendar.SECOND, 0);
          date.set(Calendar.MILLISECOND, 0);
        } catch (ParseException e3) {
          try {
            dateFormat = new SimpleDateFormat(PATTERN_DATE);
            date.setTime(dateFormat.parse(fromDate));
            date.set(Calendar.HOUR_OF_DAY, 0);
            date.set(Calendar.MINUTE, 0);
            date.set(Calendar.SECOND, 0);
            date.set(Calendar.MILLISECOND, 0);
          } catch (ParseException e4) {
            throw new SQLException("The format for FROMDATE should be 'yyyy-MM-dd [HH[:mm[:ss]]]' where [..] is "
                + "optional {'2017-02-12', '2017-02-12 18', '2017-02-12 18:33' or '2017-02-12 18:33:45' are valid.}");
          }
        }
      }
    }
    return date.getTime().getTime();
  }

  /**
   * Mirror of getFromDate that fills the missing fields with their maximum, giving an inclusive
   * upper bound. A date with hour '09' becomes 09:59:59.999, and a bare date becomes 23:59:59.999.
   */
  private static Long getToDate(String toDate) throws SQLException {
    SimpleDateFormat dateFormat = null;
    Calendar date = Calendar.getInstance();
    try {
      dateFormat = new SimpleDateFormat(PATTERN_DATE_HOUR_MINUTE_SECOND);
      date.setTime(dateFormat.parse(toDate));
      date.set(Calendar.MILLISECOND, 999);
    } catch (ParseException e1) {
      try {
        dateFormat = new SimpleDateFormat(PATTERN_DATE_HOUR_MINUTE);
        date.setTime(dateFormat.parse(toDate));
        date.set(Calendar.SECOND, 59);
        date.set(Calendar.MILLISECOND, 999);
      } catch (ParseException e2) {
        try {
          dateFormat = new SimpleDateFormat(PATTERN_DATE_HOUR);
          date.setTime(dateFormat.parse(toDate));
          date.set(Calendar.MINUTE, 59);
          date.set(Calendar.SECOND, 59);
          date.set(Calendar.MILLISECOND, 999);
        } catch (ParseException e3) {
          try {
            dateFormat = new SimpleDateFormat(PATTERN_DATE);
            date.setTime(dateFormat.parse(toDate));
            date.set(Calendar.HOUR_OF_DAY, 23);
            date.set(Calendar.MINUTE, 59);
            date.set(Calendar.SECOND, 59);
            date.set(Calendar.MILLISECOND, 999);
          } catch (ParseException e4) {
            throw new SQLException("The format for TODATE should be 'yyyy-MM-dd [HH[:mm[:ss]]]' where [..] is "
                + "optional {'2017-12-23', '2017-12-23 09', '2017-12-23 09:30' or '2017-12-23 09:30:50' are valid.}");
          }
        }
      }
    }
    return date.getTime().getTime();
  }

  /**
   * Writes one row per changed value, carrying its field name, old and new value, or a single row
   * with those three columns null when the record changed nothing. FILTER, FROMDATE and TODATE are
   * copied from the query so every row repeats the filter values supplied. A missing author key is
   * shown as 'JIRA', and a missing object item leaves TYPE and NAME null.
   */
  private static void addRowAuditLog(Object[] cols, AuditingFilter filter, AuditRecord record, SimpleResultSet rs) {
    List<ChangedValue> changedValues = extractChangedValues(record);

    if (changedValues.isEmpty()) {
      rs.addRow(new Object[] { filter.getFilter(), (null != cols[1] ? (String) cols[1] : null),
        (null != cols[2] ? (String) cols[2] : null), record.getCreated(),
        (null != record.getAuthorKey() ? record.getAuthorKey() : "JIRA"), record.getCategory().name(),
        getProjectAssociated(record), (null != record.getObjectItem() ?
        (null != record.getObjectItem().getObjectType() ? record.getObjectItem().getObjectType().name() : null) : null),
        (null != record.getObjectItem() ? record.getObjectItem().getObjectName() : null), record.getSummary(), record.getDescription(),
        record.getRemoteAddr(), null, null, null });
    } else {
      for (ChangedValue changedValue : changedValues) {
        rs.addRow(new Object[] { filter.getFilter(), (null != cols[1] ? (String) cols[1] : null),
          (null != cols[2] ? (String) cols[2] : null), record.getCreated(),
          (null != record.getAuthorKey() ? record.getAuthorKey() : "JIRA"), record.getCategory().name(),
          getProjectAssociated(record), (null != record.getObjectItem() ? (null != record.getObjectItem().getObjectType() ? record.getObjectItem().getObjectType().name() : null) : null),
          (null != record.getObjectItem() ? record.getObjectItem().getObjectName() : null), record.getSummary(), record.getDescription(),
          record.getRemoteAddr(), changedValue.getName(), changedValue.getFrom(), changedValue.getTo() });
      }
    }
  }

  /**
   * Copies the record's values into a list so the caller can test for emptiness before choosing
   * between one row and one row per value.
   */
  private static List<ChangedValue> extractChangedValues(AuditRecord record) {
    List<ChangedValue> changedValues = new ArrayList<>();
    for (ChangedValue cv : record.getValues()) {
      changedValues.add(cv);
    }
    return changedValues;
  }

  /**
   * Returns the name of the first associated item whose type is PROJECT (compared by enum
   * ordinal), or null when none is associated.
   */
  private static String getProjectAssociated(AuditRecord record) {
    Iterator<AssociatedItem> it = record.getAssociatedItems().iterator();
    while (it.hasNext()) {
      AssociatedItem associatedItem = it.next();
      if (associatedItem.getObjectType().ordinal() == AssociatedItem.Type.PROJECT.ordinal()) {
        return associatedItem.getObjectName();
      }
    }
    return null;
  }
  
  /**
   * USERNAME is mandatory. Only Jira administrators get a row; other callers get an empty result
   * without an error. The name is trimmed before lookup. Missing counts become 0, missing times
   * become null timestamps, and any exception from the login service is rethrown wrapped in an
   * SQLException.
   */
  public static ResultSet getUserLoginInfo(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
    if (StringUtils.isEmpty((String) cols[0])) {
      throwNoIndexException("ADMIN.USERLOGININFO", conn);
    }
    if (PermissionsHelper.isCurrentUserJiraAdministrator() == false) {
      return rs;
    }

    try {
      LoginInfo loginInfo = getService(LoginService.class).getLoginInfo(((String) cols[0]).trim());
      if (null != loginInfo) {
        rs.addRow(new Object[] { ((String) cols[0]).trim(),
          (null != loginInfo.getLoginCount() ? loginInfo.getLoginCount() : 0L),
          (null != loginInfo.getLastLoginTime() ? new Timestamp(loginInfo.getLastLoginTime()) : null),
          (null != loginInfo.getPreviousLoginTime() ? new Timestamp(loginInfo.getPreviousLoginTime()) : null),
          (null != loginInfo.getLastFailedLoginTime() ? new Timestamp(loginInfo.getLastFailedLoginTime()) : null),
          (null != loginInfo.getCurrentFailedLoginCount() ? loginInfo.getCurrentFailedLoginCount() : 0L),
          (null != loginInfo.getTotalFailedLoginCount() ? loginInfo.getTotalFailedLoginCount() : 0L),
          loginInfo.getMaxAuthenticationAttemptsAllowed(), loginInfo.isElevatedSecurityCheckRequired() });
      }
    } catch (Exception e) {
      throw new SQLException(e);
    }
    return rs;
  }
  
  /**
   * Single row: the installed version of the plugin looked up by its key, and the license
   * description, or null when no license is present.
   */
  public static ResultSet getDriverInfo(Connection conn, Object[] columFilterValues, SimpleResultSet rs) throws SQLException {
    String version = ComponentAccessor.getPluginAccessor().getPlugin("com.cyvanex.jira.jdbc4jql").getPluginInformation().getVersion();
    PluginLicense pluginLicense = HelperPluginLicenseImpl.getInstance().getLicense();
    rs.addRow(new Object[] { version, (null != pluginLicense ? pluginLicense.getDescription() : null) });
    return rs;
  }

  /**
   * Builds a parameterised WHERE clause over the STATS table, adding each condition and its values
   * in the same order so the placeholders line up. For example, USERNAME 'u1' with TABLENAME
   * 'PUBLIC.ISSUES' gives 'USERNAME = ? AND SCHEMANAME = ? AND TABLENAME = ?' with values u1,
   * PUBLIC, ISSUES. Each (user, creation time, table, cached) group becomes one row with its read
   * count and summed execution time and records.
   */
  public static ResultSet getTableReads(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
    String where = "";
    List<Object> parameters = new ArrayList<Object>();
    if (cols[0] != null) {
      parameters.add(cols[0].toString());
      where += "USERNAME = ?";
    }
    if (cols[1] != null) {
      // TABLENAME must split on the dot into exactly two parts; 'ISSUES' or 'A.B.C' are rejected.
      String[] parts = cols[1].toString().split("\\.");
      if (parts.length != 2) {
        throw new SQLException("Invalid table name. It must have the: schema dot table format");
      }
      parameters.add(parts[0]);
      parameters.add(parts[1]);
      where += (where.length() == 0 ? "" : " AND ");
      where += "SCHEMANAME = ? AND TABLENAME = ?";
    }
    Object cached = cols[5];
    if (cached != null) {
      parameters.add(cached);
      where += (where.length() == 0 ? "" : " AND ");
      where += "CACHED = ?";
    }
    // The date is parsed only to check it has the yyyy-MM-dd form; the original string is what
    // gets bound to the query.
    Object fromDate = cols[7];
    if (fromDate != null) {
      Calendar date = Calendar.getInstance();
      SimpleDateFormat dateFormat = new SimpleDateFormat(PATTERN_DATE);
      try {
        date.setTime(dateFormat.parse(fromDate.toString()));
      } catch (ParseException e) {
        throw new SQLException(e.getMessage());
      }
      parameters.add(fromDate.toString());
      where += (where.length() == 0 ? "" : " AND ");
      where += "CREATED >= ?";
    }

    Object toDate = cols[8];
    if (toDate != null) {
      Calendar date = Calendar.getInstance();
      SimpleDateFormat dateFormat = new SimpleDateFormat(PATTERN_DATE);
      try {
        date.setTime(dateFormat.parse(toDate.toString()));
      } catch (ParseException e) {
        throw new SQLException(e.getMessage());
      }

      // Casting CREATED to a date makes the bound inclusive of the whole TODATE day, whereas
      // FROMDATE compares the full timestamp.
      parameters.add(toDate.toString());
      where += (where.length() == 0 ? "" : " AND ");
      where += "CAST(CREATED AS DATE) <= ?";
    }

    // With no condition at all the query is refused, which also prevents the SQL from ending in a
    // bare WHERE.
    if (where.length() == 0) {
      throwNoIndexException("ADMIN.TABLEREADS", conn);
    }
    String sql = "SELECT USERNAME, SCHEMANAME || '.' || TABLENAME AS \"TABLENAME\", CAST(CREATED AS DATE) AS \"CREATED\", COUNT(*) AS \"READS\", SUM(EXEC) AS \"EXEC\", CACHED, SUM(RECORDS) AS \"RECORDS\" FROM MARKETEXPERT.STATS WHERE "
        + where + " GROUP BY USERNAME, CREATED, TABLENAME, CACHED";
    ResultSet ars = DBCacheMgr.getInstance().executeAuditQuery(sql, parameters);
    // FROMDATE and TODATE are echoed into every row so the returned rows carry the filter values
    // the query supplied.
    while (ars.next()) {
      rs.addRow(new Object[] { ars.getString(1), ars.getString(2), ars.getDate(3), ars.getInt(4), ars.getLong(5),
        ars.getBoolean(6), ars.getInt(7), fromDate, toDate });
    }
    return rs;
  }

  /**
   * Admin-only list of project permissions, with name and description translated through the
   * current user's I18nHelper.
   */
  public static ResultSet getPermissions(Connection conn, Object[] columFilterValues, SimpleResultSet rs) {
    if (!isAdmin())
      return rs;
    Collection<ProjectPermission> permissions = permissionManager.getAllProjectPermissions();
    I18nHelper lang = jiraAuthenticationContext.getI18nHelper();
    for (ProjectPermission p : permissions) {
      rs.addRow(
          new Object[] { p.getKey(), p.getCategory().toString(), lang.getText(p.getNameI18nKey()), lang.getText(p.getDescriptionI18nKey())});
    }
    return rs;
  }

  /**
   * Admin-only list of global permissions, translated the same way as in getPermissions.
   */
  public static ResultSet getGlobalPermissions(Connection conn, Object[] columFilterValues, SimpleResultSet rs) {
    if (!isAdmin())
      return rs;
    Collection<GlobalPermissionType> permissions = globalPermissionManager.getAllGlobalPermissions();
    I18nHelper lang = jiraAuthenticationContext.getI18nHelper();
    for (GlobalPermissionType p : permissions) {
      rs.addRow(new Object[] { p.getKey(), lang.getText(p.getNameI18nKey()), lang.getText(p.getDescriptionI18nKey()) });
    }
    return rs;
  }

  /**
   * Admin-only; returns every group name with no filtering.
   */
  public static ResultSet getGroups(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
    if (!isAdmin()) {
      return rs;
    }
    Collection<Group> groups = groupManager.getAllGroups();
    for (Group g : groups) {
      rs.addRow(new Object[] { g.getName() });
    }
    return rs;
  }
}
