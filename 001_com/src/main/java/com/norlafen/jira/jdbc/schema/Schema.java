/*
 * Base for the plugin's schema classes, which expose Jira data as SQL tables in an embedded H2
 * database. Static fields fetch Jira managers and services once, when the class loads. createTable
 * registers each table by running admin DDL: an alias bound to a static Java method, a table
 * backed by FunctionTableWrapperEngine, and a public grant. When a query would need a full scan,
 * buildNoIndexException reparses the H2 session's current command and walks its selects and join
 * filters. From that it finds the affected table and lists its index column sets. The remaining
 * static helpers memoize version checks, convert dates and ids, and run permission-aware project
 * lookups.
 */
package com.norlafen.jira.jdbc.schema;

import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.bc.group.GroupService;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.link.IssueLinkTypeService;
import com.atlassian.jira.bc.issue.link.RemoteIssueLinkService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.bc.project.component.ProjectComponentService;
import com.atlassian.jira.bc.project.version.VersionService;
import com.atlassian.jira.bc.projectroles.ProjectRoleService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.config.PriorityManager;
import com.atlassian.jira.config.ResolutionManager;
import com.atlassian.jira.config.StatusCategoryManager;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.label.LabelManager;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.search.SearchRequestFactory;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.issue.vote.VoteManager;
import com.atlassian.jira.issue.watchers.WatcherManager;
import com.atlassian.jira.issue.worklog.WorklogManager;
import com.atlassian.jira.jql.util.JqlLocalDateSupport;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectFactory;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.security.roles.actor.UserRoleActorFactory;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.jira.util.JiraDurationUtils;
import com.atlassian.servicedesk.api.info.PublicSoftwareInfo;
import com.atlassian.servicedesk.api.info.ServiceDeskSoftwareInfoService;
import com.atlassian.servicedesk.api.info.Version;
import com.norlafen.jira.jdbc.FunctionTableWrapperEngine;
import com.norlafen.jira.jdbc.Jdbc4JqlDatasourceProvider;
import com.norlafen.jira.jdbc.PluginUtils;
import com.norlafen.jira.jdbc.cache.DBCacheMgr;
import com.norlafen.jira.jdbc.utils.ComponentAccessorHelper;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.lucene.document.Document;
import org.h2.command.Command;
import org.h2.command.Parser;
import org.h2.command.dml.Query;
import org.h2.command.dml.Select;
import org.h2.engine.Session;
import org.h2.expression.Expression;
import org.h2.expression.ParameterInterface;
import org.h2.expression.Subquery;
import org.h2.expression.condition.ConditionAndOr;
import org.h2.index.Index;
import org.h2.index.IndexCondition;
import org.h2.jdbc.JdbcConnection;
import org.h2.table.Column;
import org.h2.table.IndexColumn;
import org.h2.table.Table;
import org.h2.table.TableFilter;
import org.h2.value.Value;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every member is static, so the abstract class serves only as a holder that subclasses inherit
 * from. Its field initializers run on first use of the class, so the Jira component accessor must
 * already be usable at that point.
 */
public abstract class Schema {

    private static final Logger log = LoggerFactory.getLogger(Schema.class);

    /**
     * Each of these is looked up once, during class initialization, and shared by all subclasses
     * for the life of the class. A later change in the component container is not seen, and a
     * component that was missing at load time stays missing.
     */
    protected static final OfBizDelegator ofbizDelegator = ComponentAccessor.getOfBizDelegator();

    protected static final ConstantsManager constantsManager = ComponentAccessor.getConstantsManager();

    protected static final FieldManager fieldManager = ComponentAccessor.getFieldManager();

    protected static final IssueManager issueManager = ComponentAccessor.getIssueManager();

    protected static final IssueFactory issueFactory = ComponentAccessor.getIssueFactory();

    protected static final AttachmentManager attachmentManager = ComponentAccessor.getAttachmentManager();
    
    protected static final ProjectFactory projectFactory = ComponentAccessor.getProjectFactory();

    protected static final PriorityManager priorityManager = ComponentAccessor.getComponent(PriorityManager.class);

    protected static final ResolutionManager resolutionManager = ComponentAccessor.getComponent(ResolutionManager.class);

    protected static final JqlLocalDateSupport jqlLocalDateSupport = ComponentAccessor.getComponent(JqlLocalDateSupport.class);

    protected static final ProjectComponentManager projectComponentManager = ComponentAccessor.getProjectComponentManager();

    protected static final IssueTypeManager issueTypeManager = ComponentAccessor.getComponent(IssueTypeManager.class);

    protected static final StatusCategoryManager statusCategoryManager = ComponentAccessor.getComponent(StatusCategoryManager.class);

    protected static final StatusManager statusManager = ComponentAccessor.getComponent(StatusManager.class);

    protected static final CustomFieldManager customFieldManager = ComponentAccessor.getCustomFieldManager();

    protected static final ChangeHistoryManager changeHistoryManager = ComponentAccessor.getChangeHistoryManager();

    protected static final CommentManager commentManager = ComponentAccessor.getCommentManager();

    protected static final IssueTypeSchemeManager issueTypeSchemeManager = ComponentAccessor.getIssueTypeSchemeManager();

    protected static final LabelManager labelManager = ComponentAccessor.getComponent(LabelManager.class);

    protected static final IssueLinkManager issueLinkManager = ComponentAccessor.getIssueLinkManager();

    protected static final VoteManager voteManager = ComponentAccessor.getVoteManager();

    protected static final WatcherManager watcherManager = ComponentAccessor.getWatcherManager();

    protected static final WorklogManager worklogManager = ComponentAccessor.getWorklogManager();

    protected static final VersionManager versionManager = ComponentAccessor.getVersionManager();

    protected static final VersionService versionService = ComponentAccessor.getComponent(VersionService.class);

    protected static final PermissionManager permissionManager = ComponentAccessor.getPermissionManager();

    protected static final GroupManager groupManager = ComponentAccessor.getGroupManager();

    protected static final ProjectRoleManager projectRoleManager = ComponentAccessor.getComponent(ProjectRoleManager.class);

    protected static final ProjectRoleService projectRoleService = ComponentAccessor.getComponent(ProjectRoleService.class);

    protected static final AvatarService avatarService = ComponentAccessor.getAvatarService();

    protected static final IssueLinkTypeService issueLinkTypeService = ComponentAccessor.getComponent(IssueLinkTypeService.class);

    protected static final RemoteIssueLinkService remoteIssueLinkService = ComponentAccessor.getComponent(RemoteIssueLinkService.class);

    protected static final SearchService searchService = ComponentAccessor.getComponent(SearchService.class);

    /**
     * This one comes through ComponentAccessorHelper rather than ComponentAccessor, so its result
     * has to be cast to the service type.
     */
    protected static final ProjectComponentService projectComponentService = (ProjectComponentService) ComponentAccessorHelper.getInstance().getService(ProjectComponentService.class);

    protected static final UserRoleActorFactory userRoleActorFactory = ComponentAccessor.getComponent(UserRoleActorFactory.class);

    protected static final SearchRequestFactory searchRequestFactory = ComponentAccessor.getComponent(SearchRequestFactory.class);

    protected static final GlobalPermissionManager globalPermissionManager = ComponentAccessor.getGlobalPermissionManager();

    protected static final OptionsManager optionsManager = ComponentAccessor.getOptionsManager();

    protected static final SearchRequestManager searchRequestManager = ComponentAccessor.getComponent(SearchRequestManager.class);

    protected static final ProjectService projectService = ComponentAccessor.getComponent(ProjectService.class);

    protected static final JiraAuthenticationContext jiraAuthenticationContext = ComponentAccessor.getJiraAuthenticationContext();

    /**
     * Memo of JIRA version checks, keyed by the requested version as "major-minor-fix", for
     * example "8-5-0". A concurrent map lets parallel queries read and write it. Two threads
     * racing on the same key both compute the same answer, so the extra put is harmless.
     */
    private static final Map<String, Boolean> checkedJiraVersions = new ConcurrentHashMap<>();

    /**
     * Same memo for the service desk version checks, with the same key format.
     */
    private static final Map<String, Boolean> checkedServiceDeskVersions = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    protected static <T> T getService(Class<T> c) {
        return (T) ComponentAccessorHelper.getInstance().getService(c);
    }

    /**
     * Casts instead of calling toString, so any non-String argument throws ClassCastException.
     * Compare xToLong, which parses the argument's string form.
     */
    public static String xToString(Object x) {
        if (x == null) {
            return null;
        }
        return (String) x;
    }

    /**
     * Identifiers are trimmed and upper-cased, but fields and params go into the DDL verbatim. For
     * example, scheme " public " with table "issue" becomes PUBLIC.ISSUE. The alias and the table
     * share that name. The statements run in order: alias, table, grant, then cache registration.
     * executeAdmin only logs failures, so a failed step does not stop the later ones.
     */
    public static void createTable(Class<?> c, String method, String scheme, String table, String fields, String params, boolean cached) {
        scheme = scheme.trim().toUpperCase();
        table = table.trim().toUpperCase();
        executeAdmin("CREATE ALIAS " + scheme + "." + table + " FOR \"" + c.getName() + "." + method + "\"");
        // The WITH list hands the bare table name to FunctionTableWrapperEngine first, then params
        // after a comma when present. With params "A,B" it reads "WITH ISSUE,A,B".
        executeAdmin("CREATE TABLE " + scheme + "." + table + "(" + fields + ") ENGINE \"" + FunctionTableWrapperEngine.class.getName() + "\" WITH "+table+(params == null ? "" : ","+params));
        executeAdmin("GRANT SELECT ON " + scheme + "." + table + " TO PUBLIC");
        // Cached tables are registered with their column definitions. The others are recorded as
        // excluded from the cache.
        if (cached) {
            DBCacheMgr.getInstance().createTableCached(scheme, table, fields);
        } else {
            DBCacheMgr.getInstance().ignoreTableCache(scheme, table);
        }
    }

    /**
     * Convenience overload that always registers the table as cached.
     */
    public static void createTable(Class<?> c, String method, String scheme, String table, String fields, String params) {
        createTable(c, method, scheme, table, fields, params, true);
    }

    /**
     * Each call opens its own admin connection and commits right after the one statement. A
     * SQLException is logged by message only and never rethrown, so callers cannot tell success
     * from failure. The finally block closes whatever was obtained, and either handle may still be
     * null there.
     */
    public static void executeAdmin(String sql) {
        Connection conn = null;
        Statement st = null;
        try {
            conn = Jdbc4JqlDatasourceProvider.getInstance().getAdminConnection();
            st = conn.createStatement();
            st.execute(sql);
            conn.commit();
        } catch (SQLException ex) {
            log.error(ex.getMessage());
        } finally {
            PluginUtils.closeStatement(st);
            PluginUtils.closeConnection(conn);
        }
    }

    /**
     * Links a column of a table in the AGILE schema to a column of a table in the PUBLIC schema.
     */
    public static void createAgilePublicForeignKey(String sourceTable, String sourceField, String targetTable, String targetField) {
        createForeignKey("AGILE", sourceTable, sourceField, "PUBLIC", targetTable, targetField);
    }

    public static void createForeignKey(String sourceSchema, String sourceTable, String sourceField, String targetSchema, String targetTable, String targetField) {
        // Identifiers are inserted unquoted, so H2 applies its normal case rules for unquoted
        // names.
        executeAdmin("alter table " + sourceSchema + "." + sourceTable + " add foreign key (" + sourceField + ") references " + targetSchema + "." + targetTable + " (" + targetField + ")");
    }

    /**
     * Compares the running version with the target as the tuple (major, minor, fix), in that order
     * of priority. With Jira at 8.13.2, a request for (8,5,0) returns true because 13 > 5. A
     * request for (8,13,3) returns false because the minor parts match and 2 < 3. The result is
     * memoized, which assumes the running version does not change while the class is loaded.
     */
    public static boolean isJIRAVersionEqualsOrGreaterThan(int major, int minor, int fix) {
        String targetVersion = major + "-" + minor + "-" + fix;
        Boolean cachedResult = checkedJiraVersions.get(targetVersion);
        if (cachedResult != null) {
            return cachedResult.booleanValue();
        }
        BuildUtilsInfo info = ComponentAccessor.getComponent(BuildUtilsInfo.class);
        // The array must hold at least three numbers, since indexes 0 to 2 are read.
        int[] version = info.getVersionNumbers();
        boolean res = false;
        if (version[0] > major) {
            res = true;
        } else if (version[0] == major) {
            if (version[1] == minor) {
                res = version[2] >= fix;
            } else if (version[1] > minor) {
                res = true;
            }
        }
        checkedJiraVersions.put(targetVersion, Boolean.valueOf(res));
        return res;
    }

    /**
     * Same lexicographic comparison as the Jira check, using major, minor and bug-fix numbers. The
     * service is fetched from OSGi and asked on behalf of the logged-in user, so the first call
     * for a given target needs that service to be present.
     */
    public static boolean isServiceDeskVersionEqualOrGreater(int major, int minor, int fix) {
        String targetVersion = major + "-" + minor + "-" + fix;
        Boolean cachedResult = checkedServiceDeskVersions.get(targetVersion);
        if (cachedResult != null) {
            return cachedResult.booleanValue();
        }
        ServiceDeskSoftwareInfoService serviceDeskSoftwareInfoService = ComponentAccessor.getOSGiComponentInstanceOfType(ServiceDeskSoftwareInfoService.class);
        PublicSoftwareInfo publicSoftwareInfo = serviceDeskSoftwareInfoService.getSoftwareInfo(jiraAuthenticationContext.getLoggedInUser());
        Version version = publicSoftwareInfo.getVersion();
        boolean res = false;
        if (version.getMajorVersion() > major) {
            res = true;
        } else if (version.getMajorVersion() == major) {
            if (version.getMinorVersion() == minor) {
                res = version.getBugFixVersion() >= fix;
            } else if (version.getMinorVersion() > minor) {
                res = true;
            }
        }
        checkedServiceDeskVersions.put(targetVersion, Boolean.valueOf(res));
        return res;
    }

    /**
     * Null in gives null out. Otherwise the same epoch milliseconds are kept.
     */
    public static Timestamp date2Timestamp(Date date) {
        if (date == null) {
            return null;
        }
        return new Timestamp(date.getTime());
    }

    /**
     * Null in gives null out. The java.sql.Date constructor keeps the full millisecond value, so
     * the time of day is not cut off here.
     */
    public static java.sql.Date date2Date(Date date) {
        if (date == null) {
            return null;
        }
        return new java.sql.Date(date.getTime());
    }

    /**
     * Null maps to the sentinel -1, which long2date maps back to null. As a result, a real instant
     * of -1 ms also comes back as null. It takes a java.util.Date or any subclass of it (a SQL
     * TIMESTAMP, DATE or TIME value among them).
     */
    public static long date2long(java.util.Date d) throws SQLException {
        if (d == null) {
            return -1L;
        }
        if (d instanceof Timestamp) {
            return ((Timestamp) d).getTime();
        }
        if (d instanceof java.util.Date) {
            return d.getTime();
        }
        throw new SQLException("Unsupported date type:" + d.getClass());
    }

    /**
     * Inverse of date2long. It always yields a Timestamp, even for a value that came from a plain
     * date.
     */
    public static Timestamp long2date(long value) {
        if (value == -1L) {
            return null;
        }
        return new Timestamp(value);
    }

    /**
     * An anonymous request counts as non-admin without consulting the permission manager.
     * Otherwise the user needs the global ADMINISTER permission.
     */
    public static boolean isAdmin() {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        if (user == null) {
            return false;
        }
        return globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, user);
    }

    /**
     * Throws an exception with instructions on how to solve the no index
     * problem.
     */
    public static void throwNoIndexException(String fullTableName, Connection conn) throws SQLException {
        // The connection must be an H2 JdbcConnection, because the message builder inspects its
        // session.
        throw new SQLException(buildNoIndexException(fullTableName, conn));
    }

    /**
     * fullTableName must be "SCHEMA.TABLE", the form compared against each table filter. The
     * method first looks for that table in the session's current command. If it is absent, it
     * takes the first table whose chosen index is not fully bound. If neither is found, the
     * message blames null values bound to indexed columns instead of listing index sets.
     */
    public static String buildNoIndexException(String fullTableName, Connection conn) {
        StringBuilder sb = new StringBuilder();
        sb.append("FULL SCAN on " + fullTableName);
        sb.append("\n\nYour query is syntactically correct, but it requires performing a FULL SCAN on potentially a large table in order to answer it, therefore we have aborted it to avoid compromising the reliability of Jira and forcing to rewrite it in a more optimized way by using the provided column indexes.");
        // Looking the table up by name comes first, because the caller already knows which table
        // refused the scan.
        Table table = searchforTableName(conn, fullTableName);
        if (table == null) {
            table = missingIndex(conn);
        }
        if (table == null) {
            sb.append("\n\nProbable reason: You are passing null values to an indexed column (via outer join conditions?). Please use the nvl() function to replace them with a non-null value.");
        } else {
            sb.append("\n\nPlease, provide all the values for one (at least) of the index column sets below:");
            addIndexedColumnSets(table, sb);
        }
        return sb.toString();
    }

    /**
     * The session's cache of prepared commands, which H2 keeps private.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Command> getQueryCache(Session session) {
        // Reads H2's private field named queryCache by reflection and returns the session's live
        // map itself, not a copy. If the field is renamed in H2, every lookup that needs it fails
        // with IllegalStateException.
        try {
            java.lang.reflect.Field field = Session.class.getDeclaredField("queryCache");
            field.setAccessible(true);
            return (Map<String, Command>) field.get(session);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * When the query cannot be analysed, because there is no command or the text does not parse to
     * a Subquery, the answer defaults to true. Otherwise it is true only if the named table
     * appears in a select that has more than one table filter.
     */
    public static boolean isInJoin(String tableName, Connection conn) {
        JdbcConnection jdbcConnection = (JdbcConnection) conn;
        Session session = (Session) jdbcConnection.getSession();
        Command current = session.getCurrentCommand();
        if (current == null) {
            // With no command running, the first entry of the query cache stands in for it. Which
            // entry comes first depends on the map's iteration order.
            current = getQueryCache(session).values().stream().findFirst().orElse(null);
            if (current == null) {
                return true;
            }
        }
        Parser parser = new Parser(session);
        // The command's SQL text is parsed again as an expression. This yields a fresh query tree
        // that can be prepared and walked independently of the running command.
        Object o = parser.parseExpression(current.toString());
        if (!(o instanceof Subquery)) {
            return true;
        }

        Subquery sql = (Subquery) o;

        Query query = sql.getQuery();
        List<Boolean> res = new ArrayList<>();
        isInJoin(query, tableName, res);
        return !res.isEmpty();
    }

    /**
     * res works as a found flag shared across the recursion. Once it is non-empty, every remaining
     * branch returns at once. Both sides of a UNION are searched.
     */
    static void isInJoin(Query query, String tableName, List<Boolean> res) {
        if (!res.isEmpty()) {
            return;
        }
        if (query instanceof org.h2.command.dml.SelectUnion) {
            org.h2.command.dml.SelectUnion union = (org.h2.command.dml.SelectUnion) query;
            isInJoin(union.getLeft(), tableName, res);
            isInJoin(union.getRight(), tableName, res);
            return;
        }

        List<Select> selects = new ArrayList<>();
        collectSingleSelectsFromQuery(query, selects);
        boolean found = false;
        for (Select s : selects) {
            // prepare() runs H2's planning, which builds the top table filter and its join chain
            // read below.
            s.prepare();
            TableFilter filter = s.getTopTableFilter();
            int count = 0;
            if (filter != null) {
                // Walks the join chain from the top filter, counting filters. For SELECT ... FROM
                // A JOIN B with target A, count reaches 2 and A matches, so true is recorded.
                do {
                    Table table = filter.getTable();
                    String thisTable = table.getSchema().getName() + "." + table.getName();
                    if (thisTable.equals(tableName)) {
                        found = true;
                    }
                    count++;
                    filter = filter.getJoin();
                } while (filter != null);
            }
            if (found && count > 1) {
                res.add(true);
                return;
            }
        }
    }

    /**
     * Takes the same path as isInJoin, but returns null instead of true when the command is
     * unavailable or not a subquery. Otherwise it returns the first table found whose planned
     * index lacks bound values.
     */
    public static Table missingIndex(Connection conn) {
        JdbcConnection jdbcConnection = (JdbcConnection) conn;
        Session session = (Session) jdbcConnection.getSession();
        Command current = session.getCurrentCommand();
        if (current == null) {
            current = getQueryCache(session).values().stream().findFirst().orElse(null);
            if (current == null) {
                return null;
            }
        }
        Parser parser = new Parser(session);
        Object o = parser.parseExpression(current.toString());
        if (!(o instanceof Subquery)) {
            return null;
        }

        Subquery sql = (Subquery) o;
        Query query = sql.getQuery();
        List<Table> found = new ArrayList<>();
        missingIndex(query, current, found);
        if (found.isEmpty()) {
            return null;
        }
        return found.get(0);
    }

    /**
     * Resolves "SCHEMA.TABLE" to the H2 Table object used by the current command. It returns null
     * when there is no command, when the text is not a subquery, or when no select references the
     * table.
     */
    public static Table searchforTableName(Connection conn, String targetName) {
        JdbcConnection jdbcConnection = (JdbcConnection) conn;
        Session session = (Session) jdbcConnection.getSession();
        Command current = session.getCurrentCommand();
        if (current == null) {
            current = getQueryCache(session).values().stream().findFirst().orElse(null);
            if (current == null) {
                return null;
            }
        }
        Parser parser = new Parser(session);
        Object o = parser.parseExpression(current.toString());
        if (!(o instanceof Subquery)) {
            return null;
        }

        Subquery sql = (Subquery) o;
        Query query = sql.getQuery();
        List<Table> found = new ArrayList<>();
        searchforTableName(query, current, found, targetName);
        if (found.isEmpty()) {
            return null;
        }
        return found.get(0);
    }

    /**
     * Depth-first over UNION branches and then over each select's join chain. It stops at the
     * first table whose schema-qualified name matches.
     */
    static void searchforTableName(Query query, Command current, List<Table> found, String targetName) {
        if (!found.isEmpty()) {
            return;
        }
        if (query instanceof org.h2.command.dml.SelectUnion) {
            org.h2.command.dml.SelectUnion union = (org.h2.command.dml.SelectUnion) query;
            searchforTableName(union.getLeft(), current, found, targetName);
            searchforTableName(union.getRight(), current, found, targetName);
            return;
        }

        List<Select> selects = new ArrayList<>();
        collectSingleSelectsFromQuery(query, selects);
        for (Select s : selects) {
            s.prepare();
            TableFilter filter = s.getTopTableFilter();
            if (filter != null) {
                do {
                    Table table = filter.getTable();
                    String fullTableName = table.getSchema().getName() + "." + table.getName();
                    if (fullTableName.equals(targetName)) {
                        found.add(table);
                        return;
                    }
                    filter = filter.getJoin();
                } while (filter != null);
            }
        }
    }

    /**
     * For each filter that has a planned index, the method maps every column of that index, by
     * name, to the index conditions on it. It then asks chekIndexUsage whether some index is fully
     * bound. The first table that fails is recorded and the search ends.
     */
    static void missingIndex(Query query, Command current, List<Table> found) {
        if (!found.isEmpty()) {
            return;
        }
        if (query instanceof org.h2.command.dml.SelectUnion) {
            org.h2.command.dml.SelectUnion union = (org.h2.command.dml.SelectUnion) query;
            missingIndex(union.getLeft(), current, found);
            missingIndex(union.getRight(), current, found);
            return;
        }

        List<Select> selects = new ArrayList<>();
        collectSingleSelectsFromQuery(query, selects);
        for (Select s : selects) {
            s.prepare();
            TableFilter filter = s.getTopTableFilter();
            if (filter != null) {
                do {
                    Table table = filter.getTable();
                    Index index = filter.getIndex();
                    if (index != null) {
                        Column[] indexColumns = index.getColumns();
                        Map<String, List<IndexCondition>> indexedColumns = new HashMap<>();
                        for (int i = 0; i < indexColumns.length; i++) {
                            ArrayList<IndexCondition> conditions = new ArrayList<>();
                            for (IndexCondition condition : filter.getIndexConditions()) {
                                // Compared by identity, because conditions refer to the same
                                // Column instances the table owns.
                                if (condition.getColumn() == indexColumns[i]) {
                                    conditions.add(condition);
                                }
                            }
                            // Columns without a condition still get an empty list. chekIndexUsage
                            // counts such a column as unbound.
                            indexedColumns.put(indexColumns[i].getName(), conditions);
                        }
                        // The command's parameters are passed along so that values bound to "?"
                        // placeholders can be checked for null.
                        if (!chekIndexUsage(table, indexedColumns, current.getParameters())) {
                            found.add(table);
                            return;
                        }
                        filter = filter.getJoin();
                    } else {
                        filter = filter.getJoin();
                    }
                } while (filter != null);
            }
        }
    }

    /**
     * Writes one bullet line per index, with its column names in index order. An index on
     * (PROJECT, KEY) prints "  * PROJECT, KEY". Indexes named with the CONSTRAINT_INDEX_ prefix
     * are left out, the same set chekIndexUsage skips.
     */
    private static void addIndexedColumnSets(Table table, StringBuilder sb) {
        sb.append("\n----------\n");
        for (Index ix : table.getIndexes()) {
            if (ix.getName().startsWith("CONSTRAINT_INDEX_")) {
                continue;
            }
            IndexColumn[] ixCols = ix.getIndexColumns();
            for (int i = 0; i < ixCols.length; i++) {
                if (i == 0) {
                    sb.append("  * ");
                } else {
                    sb.append(", ");
                }
                sb.append(ixCols[i].columnName);
            }
            sb.append("\n");
        }
        sb.append("----------\n");
    }

    /**
     * A table with no indexes passes at once. Otherwise it passes when some index, ignoring the
     * CONSTRAINT_INDEX_ ones, has a condition on every one of its columns. For index (A,B) with
     * conditions only on A, the count is 1 of 2, so the next index is tried. A table whose only
     * indexes are skipped ones ends in false.
     */
    private static boolean chekIndexUsage(Table table, Map<String, List<IndexCondition>> indexedColumns, ArrayList<? extends ParameterInterface> parameters) {
        if (table.getIndexes().isEmpty()) {
            return true;
        }
        for (Index ix : table.getIndexes()) {
            if (ix.getName().startsWith("CONSTRAINT_INDEX_")) {
                continue;
            }
            int usedIndexes = 0;
            IndexColumn[] ixCols = ix.getIndexColumns();
            for (int i = 0; i < ixCols.length; i++) {
                List<IndexCondition> ics = indexedColumns.get(ixCols[i].columnName);
                if (ics != null && !ics.isEmpty()) {
                    for (IndexCondition ic : ics) {
                        String s = ic.getExpression().toString();
                        for (ParameterInterface pi : parameters) {
                            // Conditions are matched to parameters by their string forms. When a
                            // matching parameter's bound value contains null, the check fails at
                            // once, whatever the other indexes would allow.
                            if (pi.toString().equals(s)) {
                                Value v = pi.getParamValue();
                                if (v.containsNull()) {
                                    return false;
                                }
                            }
                        }
                    }
                    usedIndexes++;
                }
            }
            if (usedIndexes == ixCols.length) {
                return true;
            }
        }
        return false;
    }

    /**
     * Joins the SQL of every condition in the map with " and ". The order follows HashMap
     * iteration, so it is not stable between runs. Two conditions produce "c1 and c2", and an
     * empty map produces an empty string.
     */
    private static String getWhere(Map<String, List<IndexCondition>> indexedColumns) {
        String where = "";
        for (Map.Entry<String, List<IndexCondition>> ics : indexedColumns.entrySet()) {
            if (ics.getValue().isEmpty()) {
                continue;
            }
            for (IndexCondition ic : ics.getValue()) {
                where += (where.isEmpty() ? "" : " and ") + ic.getSQL(false);
            }
        }
        return where;
    }

    private static String getWhereJQL(Map<String, List<IndexCondition>> indexedColumns) {
        // Turns every single quote into a double quote, so a literal written as 'X' comes out as
        // "X".
        return getWhere(indexedColumns).replaceAll("'", "\"");
    }

    /**
     * Flattens a tree of AND and OR nodes into its leaf conditions, left side before right. Both
     * operators are flattened alike, so the result no longer shows which one joined the leaves. A
     * null expression adds nothing.
     */
    private static void collectConditions(Expression exp, List<Expression> res) {
        if (exp == null) {
            return;
        }
        if (exp instanceof ConditionAndOr) {
            ConditionAndOr composed = (ConditionAndOr) exp;
            collectConditions(composed.getSubexpression(0), res);
            collectConditions(composed.getSubexpression(1), res);
        } else {
            res.add(exp);
        }
    }

    /**
     * Any Query that is not a Select is cast to SelectUnion. A query of any other kind therefore
     * throws ClassCastException here.
     */
    private static void collectSingleSelectsFromQuery(Query q, List<Select> res) {
        if (q instanceof org.h2.command.dml.Select) {
            res.add((org.h2.command.dml.Select) q);
        } else {
            org.h2.command.dml.SelectUnion u = (org.h2.command.dml.SelectUnion) q;
            collectSingleSelectsFromQuery(u.getLeft(), res);
            collectSingleSelectsFromQuery(u.getRight(), res);
        }
    }

    /**
     * Reads a field named "document" declared directly on the issue's concrete class.
     * getDeclaredField does not search superclasses. Any failure, including an issue class without
     * that field, yields null instead of an exception.
     */
    static SchemaPublic.DocumentWrapper getDocumentFromIssue(Issue i) {
        if (i == null) {
            return null;
        }
        try {
            Field f = i.getClass().getDeclaredField("document");
            f.setAccessible(true);
            return new SchemaPublic.DocumentWrapper((Document) f.get(i));
        } catch (Exception e) {
            return null;
        }
    }

    protected static ApplicationUser getLoggedInUser() {
        return jiraAuthenticationContext.getLoggedInUser();
    }

    /**
     * The index name is derived from its parts. Schema "JIRA", table "ISSUE" and columns [PROJECT,
     * KEY] give INDEX_JIRA_ISSUE_PROJECT_KEY on JIRA.ISSUE(PROJECT,KEY). Running it again for the
     * same columns hits the existing name, and executeAdmin only logs that error.
     */
    public static void createIndex(String schemaName, String tableName, List<String> columnNames) {
        executeAdmin("CREATE INDEX INDEX_" + schemaName + "_" + tableName + "_" + String.join("_", columnNames) + " ON " + schemaName + "." + tableName + "(" + String.join(",", columnNames) + ")");
    }

    /**
     * Parses the argument's string form. An Integer 5 or the String "42" work, but a Double 4.0
     * prints as "4.0" and throws NumberFormatException, as does any non-numeric text.
     */
    public static Long xToLong(Object x) {
        if (x == null) {
            return null;
        }
        return Long.parseLong(x.toString());
    }

    /**
     * The lookup runs with the logged-in user's rights. It returns null when the service is
     * missing, when the result is null, or when the result is not valid, for example an unknown id
     * or a project the user may not browse.
     */
    public static Project getProjectByIdForCurrentUser(Long projectId) {
        if (null != projectService) {
            ProjectService.GetProjectResult getProjectResult = projectService.getProjectById(jiraAuthenticationContext.getLoggedInUser(), projectId);
            if (null != getProjectResult && getProjectResult.isValid()) {
                return getProjectResult.getProject();
            }
        }

        return null;
    }
    
    /**
     * Same rules as the id lookup, keyed by project key.
     */
    public static Project getProjectByKeyForCurrentUser(String projectKey) {
        if (null != projectService) {
            ProjectService.GetProjectResult getProjectResult = projectService.getProjectByKey(jiraAuthenticationContext.getLoggedInUser(), projectKey);
            if (null != getProjectResult && getProjectResult.isValid()) {
                return getProjectResult.getProject();
            }
        }

        return null;
    }

    /**
     * Returns a fresh empty list instead of null when the service or its outcome is unavailable,
     * so callers can iterate the result directly.
     */
    public static List<Project> getAllProjectsByCurrentUser() {
        if (null != projectService) {
            ServiceOutcome<List<Project>> lProjects = projectService.getAllProjects(jiraAuthenticationContext.getLoggedInUser());
            if (null != lProjects && lProjects.isValid()) {
                return lProjects.get();
            }
        }
        return new ArrayList<>();
    }

    /**
     * Null-safe. A missing user gives a null username.
     */
    public static String getUsername(ApplicationUser user) {
        if (user == null) {
            return null;
        }
        return user.getUsername();
    }

    /**
     * These fields are declared last but still run during the same class initialization, in
     * textual order after the earlier ones. userManager is not final, so it can be reassigned.
     */
    protected static final JiraDurationUtils jiraDurationUtils = ComponentAccessor.getComponent(JiraDurationUtils.class);

    protected static UserManager userManager = ComponentAccessor.getUserManager();

    protected static final UserPropertyManager userPropertyManager = ComponentAccessor.getUserPropertyManager();

    protected static final IssueService issueService = (IssueService) ComponentAccessorHelper.getInstance().getService(IssueService.class);

    protected static final GroupService groupService = ComponentAccessor.getComponent(GroupService.class);

}
