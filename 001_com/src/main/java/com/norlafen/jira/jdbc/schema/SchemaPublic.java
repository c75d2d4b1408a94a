/*
 * Exposes Jira data to SQL through the embedded H2 database. create() registers tables in the
 * PUBLIC schema, each backed by a static method of this class, together with their indexes,
 * foreign keys and SQL function aliases. Each table method receives the connection, an array of
 * filter values in the table's declared column order, and an empty SimpleResultSet. It picks a
 * lookup path from whichever filter slots are non-null, asks Jira managers and services for the
 * data as the logged-in user, and appends rows in that same column order. Issue lookups go through
 * PluginUtils cache helpers, and an issue that comes back null is left out. The function aliases
 * take a DocumentWrapper and read one field of its issue, and buildProgressBar renders time
 * tracking as HTML.
 */
package com.norlafen.jira.jdbc.schema;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarsDisabledException;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.bc.issue.link.RemoteIssueLinkService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.CascadingSelectCFType;
import com.atlassian.jira.issue.customfields.impl.DateCFType;
import com.atlassian.jira.issue.customfields.impl.DateTimeCFType;
import com.atlassian.jira.issue.customfields.impl.MultiSelectCFType;
import com.atlassian.jira.issue.customfields.impl.NumberCFType;
import com.atlassian.jira.issue.customfields.option.LazyLoadedOption;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutItem;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutItemImpl;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.LinkCollection;
import com.atlassian.jira.issue.link.RemoteIssueLink;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.status.category.StatusCategory;
import com.atlassian.jira.issue.worklog.WorkRatio;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleActors;
import com.atlassian.jira.security.roles.RoleActor;
import com.atlassian.jira.sharing.SharedEntityColumn;
import com.atlassian.jira.sharing.search.SharedEntitySearchContext;
import com.atlassian.jira.sharing.search.SharedEntitySearchParameters;
import com.atlassian.jira.sharing.search.SharedEntitySearchParametersBuilder;
import com.atlassian.jira.sharing.search.SharedEntitySearchResult;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserUtils;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.jira.web.bean.PagerFilter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.norlafen.jira.jdbc.DBMgr;
import com.norlafen.jira.jdbc.PluginUtils;
import com.norlafen.jira.jdbc.beans.ExpertChangeItemBean;
import com.norlafen.jira.jdbc.beans.ValueOptionBean;
import com.norlafen.jira.jdbc.cache.DBCacheMgr;
import com.norlafen.jira.jdbc.multibar.BarValue;
import com.norlafen.jira.jdbc.multibar.MultiBarConfig;
import com.norlafen.jira.jdbc.permissions.PermissionsHelper;
import com.norlafen.jira.jdbc.utils.ReflectionUtils;
import com.opensymphony.module.propertyset.PropertySet;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.net.URI;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

import net.htmlparser.jericho.Source;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.lucene.document.Document;
import org.h2.engine.Session;
import org.h2.jdbc.JdbcConnection;
import org.h2.tools.SimpleResultSet;
import org.ofbiz.core.entity.GenericValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All members are static. Managers such as userManager, projectService and customFieldManager, and
 * helpers such as createTable, throwNoIndexException, xToLong, xToString, date2Timestamp and
 * getLoggedInUser, are not declared here and come from Schema or its supertypes, so their
 * behaviour lives outside this class.
 */
public class SchemaPublic extends Schema {
    /**
     * Schema name passed to every createTable, createIndex and createForeignKey call in this
     * class, so all of these tables, and both ends of every foreign key, sit in the same H2
     * schema.
     */
    public final static String SCHEMA_PUBLIC = "PUBLIC";
    private final static Logger log = LoggerFactory.getLogger(SchemaPublic.class);

    /**
     * One formatter shared by every caller of getIssueField. SimpleDateFormat keeps mutable state
     * while formatting, so each use below is wrapped in synchronized (sdf). The pattern gives text
     * such as year-month-day followed by a 24-hour time.
     */
    private final static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * These strings equal the function alias names registered in create() and the NAME values
     * listed by getIssueFieldDefs. For example, FIELD_SPENT and FIELD_LOGGED name the two aliases
     * that are both bound to getIssueSpent.
     */
    static final String FIELD_KEY = "key";
    static final String FIELD_ASSIGNEE = "assignee";
    static final String FIELD_CREATED = "created";
    static final String FIELD_ESTIMATED = "estimated";
    static final String FIELD_SPENT = "spent";
    static final String FIELD_LOGGED = "logged";
    static final String FIELD_REMAINING = "remaining";
    static final String FIELD_DESCRIPTION = "description";
    static final String FIELD_DUE = "due";
    static final String FIELD_ENVIRONMENT = "environment";
    static final String FIELD_PRIORITYID = "priorityid";
    static final String FIELD_PRIORITYNAME = "priorityname";
    static final String FIELD_PRIORITYURL = "priorityurl";
    static final String FIELD_PROGRESS = "progress";
    static final String FIELD_PROJECTID = "projectid";
    static final String FIELD_PROJECTNAME = "projectname";
    static final String FIELD_PROJECTKEY = "projectkey";
    static final String FIELD_REPORTER = "reporter";
    static final String FIELD_RESOLUTIONID = "resolutionId";
    static final String FIELD_RESOLUTIONNAME = "resolutionName";
    static final String FIELD_RESOLVED = "resolved";
    static final String FIELD_SECURITYLEVELID = "securitylevelid";
    static final String FIELD_STATUSID = "statusid";
    static final String FIELD_STATUSNAME = "statusName";
    static final String FIELD_SUMMARY = "summary";
    static final String FIELD_TYPEID = "typeid";
    static final String FIELD_TYPENAME = "typename";
    static final String FIELD_TYPEURL = "typeurl";
    static final String FIELD_UPDATED = "updated";
    static final String FIELD_VOTES = "votes";
    static final String FIELD_WATCHES = "watches";
    static final String FIELD_ARCHIVED = "archived";
    static final String FIELD_PARENTID = "parentid";
    /**
     * Name of the cf alias. It takes an issue, a custom field id and an optional separator for
     * fields that hold several values.
     */
    static final String CUSTOMFIELD = "cf";

    static {
        sdf.setLenient(false);
    }

    /**
     * Wraps a Lucene Document as a Serializable object. It is the Java parameter type of every
     * issue field function, such as key(ISSUE) or cf(ISSUE, id). The ISSUE columns of JQL and
     * ISSUESAVEDFILTER are filled with getDocumentFromIssue(i), and
     * PluginUtils.getIssueFromDocument turns a wrapper back into an Issue.
     */
    public static class DocumentWrapper implements Serializable {
        final private Document instance;

        public DocumentWrapper(Document instance) {
            this.instance = instance;
        }

        public Document getInstance() {
            return instance;
        }

        /**
         * Returns the same short label for every issue, so a query that selects an ISSUE column
         * shows a readable marker instead of the whole document.
         */
        @Override
        public final String toString() {
            return "[Issue object]";
        }
    }

    /**
     * method names the static method of this class that supplies the table's rows, for example
     * getUsers for USERS. fields is the column list. Its order fixes the position of each column
     * in the cols array that method receives, which is why the table methods index cols by number.
     */
    public static void createTablePublic(String method, String table, String fields) {
        createTable(SchemaPublic.class, method, SCHEMA_PUBLIC, table, fields, null);
    }

    /**
     * Both ends of the key are in PUBLIC. create() adds each key only after both of its tables
     * have been created.
     */
    public static void createPublicForeignKey(String sourceTable, String sourceField, String targetTable, String targetField) {
        createForeignKey(SCHEMA_PUBLIC, sourceTable, sourceField, SCHEMA_PUBLIC, targetTable, targetField);
    }

    /**
     * Builds the whole PUBLIC schema in dependency order. Referenced tables come first: PROJECTS
     * before PROJECTCOMPONENTS, the definition tables before ISSUES, and ISSUES before every
     * per-issue table. The foreign keys to them follow, then the function aliases. Indexes cover
     * the columns the table methods accept as lookups, such as ID, KEY and ISSUEID.
     */
    public static void create() {
        // USERNAME and KEY each get an index because getUsers serves lookups by either column,
        // reading them from cols[0] and cols[3].
        createTablePublic("getUsers", "USERS", "USERNAME VARCHAR, FULLNAME VARCHAR, EMAIL VARCHAR, KEY VARCHAR");
        executeAdmin("CREATE INDEX USERS_USERNAME_INDEX ON USERS(USERNAME)");
        executeAdmin("CREATE INDEX USERS_KEY_INDEX ON USERS(KEY)");
        createTablePublic("getUserGroups", "USERGROUPS", "GROUPNAME VARCHAR");
        createIndex(SCHEMA_PUBLIC, "USERGROUPS", Arrays.asList("GROUPNAME"));

        // The three permission tables hold no stored rows. A query supplies the permission key,
        // plus the project or issue id, and the backing method returns that same row only when the
        // logged-in user holds the permission.
        createTablePublic("hasGlobalPermission", "USERGLOBALPERMISSIONS", "PERMISSIONKEY VARCHAR");
        createIndex(SCHEMA_PUBLIC, "USERGLOBALPERMISSIONS", Arrays.asList("PERMISSIONKEY"));

        createTablePublic("hasProjectPermission", "USERPROJECTPERMISSIONS", "PERMISSIONKEY VARCHAR, PROJECTID BIGINT");
        createIndex(SCHEMA_PUBLIC, "USERPROJECTPERMISSIONS", Arrays.asList("PERMISSIONKEY", "PROJECTID"));
        createTablePublic("hasIssuePermission", "USERISSUEPERMISSIONS", "PERMISSIONKEY VARCHAR, ISSUEID BIGINT");
        createIndex(SCHEMA_PUBLIC, "USERISSUEPERMISSIONS", Arrays.asList("PERMISSIONKEY", "ISSUEID"));

        // ISARCHIVED, ARCHIVEDBY and ARCHIVEDON are filled by getProjects through reflection, and
        // only on Jira 7.10.0 or later.
        createTablePublic("getProjects", "PROJECTS", "ID BIGINT, KEY VARCHAR, NAME VARCHAR, TYPE VARCHAR, DESCRIPTION VARCHAR, CATEGORY VARCHAR, LEAD VARCHAR, URL VARCHAR, ISARCHIVED BOOLEAN, ARCHIVEDBY VARCHAR, ARCHIVEDON TIMESTAMP");
        executeAdmin("CREATE INDEX PROJECTS_ID_INDEX ON PROJECTS(ID)");
        executeAdmin("CREATE INDEX PROJECTS_KEY_INDEX ON PROJECTS(KEY)");
        executeAdmin("CREATE INDEX PROJECTS_NAME_INDEX ON PROJECTS(NAME)");
        createTablePublic("getProjectComponents", "PROJECTCOMPONENTS", "PROJECTID BIGINT, PROJECTKEY VARCHAR, ID BIGINT, NAME VARCHAR, DESCRIPTION VARCHAR, LEAD VARCHAR");
        executeAdmin("CREATE INDEX PROJECTCOMPONENTS_ID_INDEX ON PROJECTCOMPONENTS(ID)");
        executeAdmin("CREATE INDEX PROJECTCOMPONENTS_PROJECTID_INDEX ON PROJECTCOMPONENTS(PROJECTID)");
        executeAdmin("CREATE INDEX PROJECTCOMPONENTS_PROJECTKEY_INDEX ON PROJECTCOMPONENTS(PROJECTKEY)");
        createPublicForeignKey("PROJECTCOMPONENTS", "PROJECTID", "PROJECTS", "ID");
        // START and RELEASE are DATE columns. getProjectVersions passes the version dates through
        // date2Date to fill them.
        createTablePublic("getProjectVersions", "PROJECTVERSIONS", "PROJECTID BIGINT, PROJECTKEY VARCHAR, ID BIGINT, NAME VARCHAR, ARCHIVED BOOLEAN, RELEASED BOOLEAN, DESCRIPTION VARCHAR, START DATE, RELEASE DATE");
        executeAdmin("CREATE INDEX PROJECTVERSIONS_ID_INDEX ON PROJECTVERSIONS(ID)");
        executeAdmin("CREATE INDEX PROJECTVERSIONS_PROJECTID_INDEX ON PROJECTVERSIONS(PROJECTID)");
        executeAdmin("CREATE INDEX PROJECTVERSIONS_PROJECTKEY_INDEX ON PROJECTVERSIONS(PROJECTKEY)");
        createPublicForeignKey("PROJECTVERSIONS", "PROJECTID", "PROJECTS", "ID");
        createTablePublic("getIssuePriorities", "ISSUEPRIORITYDEFINITIONS", "ID VARCHAR, NAME VARCHAR, DESCRIPTION VARCHAR, URL VARCHAR, DEFAULT BOOLEAN");
        executeAdmin("CREATE INDEX ISSUEPRIORITYDEFINITIONS_ID_INDEX ON ISSUEPRIORITYDEFINITIONS(ID)");
        createTablePublic("getIssueResolutions", "ISSUERESOLUTIONDEFINITIONS", "ID VARCHAR, NAME VARCHAR, DESCRIPTION VARCHAR, SEQUENCE BIGINT");
        executeAdmin("CREATE INDEX ISSUERESOLUTIONDEFINITIONS_ID_INDEX ON ISSUERESOLUTIONDEFINITIONS(ID)");
        createTablePublic("getIssueTypes", "ISSUETYPEDEFINITIONS", "ID VARCHAR, NAME VARCHAR, DESCRIPTION VARCHAR, URL VARCHAR, SEQUENCE BIGINT, ISSUBTASK BOOLEAN");
        executeAdmin("CREATE INDEX ISSUETYPEDEFINITIONS_ID_INDEX ON ISSUETYPEDEFINITIONS(ID)");
        createTablePublic("getIssueStatuses", "ISSUESTATUSDEFINITIONS", "ID BIGINT, NAME VARCHAR, DESCRIPTION VARCHAR, SEQUENCE BIGINT, CATEGORYID BIGINT");
        executeAdmin("CREATE INDEX ISSUESTATUSDEFINITIONS_ID_INDEX ON ISSUESTATUSDEFINITIONS(ID)");

        // Rows come from getStatusCategoryDefinitions. That method can look up by ID, KEY or NAME,
        // so each of those columns is indexed.
        createTablePublic("getStatusCategoryDefinitions", "ISSUESTATUSCATEGORYDEFINITIONS", "ID LONG, KEY VARCHAR, NAME VARCHAR, ALIAS VARCHAR, COLORNAME VARCHAR");
        executeAdmin("CREATE INDEX ISSUESTATUSCATEGORYDEFINITIONS_ID_INDEX ON ISSUESTATUSCATEGORYDEFINITIONS(ID)");
        executeAdmin("CREATE INDEX ISSUESTATUSCATEGORYDEFINITIONS_KEY_INDEX ON ISSUESTATUSCATEGORYDEFINITIONS(KEY)");
        executeAdmin("CREATE INDEX ISSUESTATUSCATEGORYDEFINITIONS_NAME_INDEX ON ISSUESTATUSCATEGORYDEFINITIONS(NAME)");

        // ISSUES is built by createIssueTable because its column list is long. Its JQL column,
        // indexed below, is filled by getIssues with the query text that produced each row.
        createIssueTable();
        executeAdmin("CREATE INDEX ISSUES_ID_INDEX ON ISSUES(ID)");
        executeAdmin("CREATE INDEX ISSUES_KEY_INDEX ON ISSUES(KEY)");
        executeAdmin("CREATE INDEX ISSUES_JQL_INDEX ON ISSUES(JQL)");
        createPublicForeignKey("ISSUES", "PROJECTID", "PROJECTS", "ID");
        createPublicForeignKey("ISSUES", "TYPEID", "ISSUETYPEDEFINITIONS", "ID");
        createPublicForeignKey("ISSUES", "STATUSID", "ISSUESTATUSDEFINITIONS", "ID");
        createPublicForeignKey("ISSUES", "PRIORITYID", "ISSUEPRIORITYDEFINITIONS", "ID");
        createPublicForeignKey("ISSUES", "RESOLUTIONID", "ISSUERESOLUTIONDEFINITIONS", "ID");
        // TYPE holds the custom field type's display name and DESCRIPTION is filled only for
        // administrators, as getCustomFieldDefinitions decides.
        createTablePublic("getCustomFieldDefinitions", "ISSUECUSTOMFIELDDEFINITIONS", "ID BIGINT, NAME VARCHAR, TYPE VARCHAR, DESCRIPTION VARCHAR");
        executeAdmin("CREATE INDEX ISSUECUSTOMFIELDDEFINITIONS_ID_INDEX ON ISSUECUSTOMFIELDDEFINITIONS(ID)");
        executeAdmin("CREATE INDEX ISSUECUSTOMFIELDDEFINITIONS_NAME_INDEX ON ISSUECUSTOMFIELDDEFINITIONS(NAME)");
        createTablePublic("getIssueAttachments", "ISSUEATTACHMENTS", "ID BIGINT, ISSUEID BIGINT, AUTHOR VARCHAR, CREATED TIMESTAMP, FILENAME VARCHAR, FILESIZE BIGINT, MIMETYPE VARCHAR");
        executeAdmin("CREATE INDEX ISSUEATTACHMENTS_ID_INDEX ON ISSUEATTACHMENTS(ID)");
        executeAdmin("CREATE INDEX ISSUEATTACHMENTS_ISSUEID_INDEX ON ISSUEATTACHMENTS(ISSUEID)");
        createPublicForeignKey("ISSUEATTACHMENTS", "ISSUEID", "ISSUES", "ID");
        // PROJECTROLEID is the comment's role level. getIssueComments uses it to hide
        // role-restricted comments from users outside the role.
        createTablePublic("getIssueComments", "ISSUECOMMENTS", "ID BIGINT, ISSUEID BIGINT, AUTHOR VARCHAR, CREATED TIMESTAMP, UPDATER VARCHAR, UPDATED TIMESTAMP, BODY VARCHAR, PROJECTROLEID BIGINT");
        executeAdmin("CREATE INDEX ISSUECOMMENTS_ID_INDEX ON ISSUECOMMENTS(ID)");
        executeAdmin("CREATE INDEX ISSUECOMMENTS_ISSUEID_INDEX ON ISSUECOMMENTS(ISSUEID)");
        createPublicForeignKey("ISSUECOMMENTS", "ISSUEID", "ISSUES", "ID");
        createTablePublic("getIssueVoters", "ISSUEVOTERS", "ISSUEID BIGINT, USERNAME VARCHAR");
        executeAdmin("CREATE INDEX ISSUEVOTERS_ISSUEID_INDEX ON ISSUEVOTERS(ISSUEID)");
        createPublicForeignKey("ISSUEVOTERS", "ISSUEID", "ISSUES", "ID");
        createTablePublic("getIssueWatchers", "ISSUEWATCHERS", "ISSUEID BIGINT, USERNAME VARCHAR");
        executeAdmin("CREATE INDEX ISSUEWATCHERS_ISSUEID_INDEX ON ISSUEWATCHERS(ISSUEID)");
        createPublicForeignKey("ISSUEWATCHERS", "ISSUEID", "ISSUES", "ID");
        createTablePublic("getIssueLabels", "ISSUELABELS", "ISSUEID BIGINT, LABEL VARCHAR");
        executeAdmin("CREATE INDEX ISSUELABELS_ISSUEID_INDEX ON ISSUELABELS(ISSUEID)");
        createPublicForeignKey("ISSUELABELS", "ISSUEID", "ISSUES", "ID");
        // RELATION is AFFECTS or FIXES, as written by getIssueVersions, and the same word is
        // accepted there as a filter in any letter case.
        createTablePublic("getIssueVersions", "ISSUEVERSIONS", "ISSUEID BIGINT, VERSIONID BIGINT, RELATION VARCHAR");
        executeAdmin("CREATE INDEX ISSUEVERSIONS_ISSUEID_INDEX ON ISSUEVERSIONS(ISSUEID)");
        executeAdmin("CREATE INDEX ISSUEVERSIONS_VERSIONID_INDEX ON ISSUEVERSIONS(VERSIONID)");
        createPublicForeignKey("ISSUEVERSIONS", "ISSUEID", "ISSUES", "ID");
        createPublicForeignKey("ISSUEVERSIONS", "VERSIONID", "PROJECTVERSIONS", "ID");
        createTablePublic("getProjectIssueTypes", "PROJECTISSUETYPES", "PROJECTID BIGINT, ISSUETYPEID VARCHAR");
        executeAdmin("CREATE INDEX PROJECTISSUETYPES_PROJECTID_INDEX ON PROJECTISSUETYPES(PROJECTID)");
        createPublicForeignKey("PROJECTISSUETYPES", "PROJECTID", "PROJECTS", "ID");
        createPublicForeignKey("PROJECTISSUETYPES", "ISSUETYPEID", "ISSUETYPEDEFINITIONS", "ID");
        createTablePublic("getProjectRoleDefinitions", "PROJECTROLEDEFINITIONS", "ID BIGINT, NAME VARCHAR, DESCRIPTION VARCHAR");
        executeAdmin("CREATE INDEX PROJECTROLEDEFINITIONS_ID_INDEX ON PROJECTROLEDEFINITIONS(ID)");
        executeAdmin("CREATE INDEX PROJECTROLEDEFINITIONS_NAME_INDEX ON PROJECTROLEDEFINITIONS(NAME)");
        createTablePublic("getProjectRoles", "PROJECTROLES", "PROJECTID BIGINT, ROLEID BIGINT");
        executeAdmin("CREATE INDEX PROJECTROLES_PROJECTID_INDEX ON PROJECTROLES(PROJECTID)");
        createPublicForeignKey("PROJECTROLES", "ROLEID", "PROJECTROLEDEFINITIONS", "ID");
        createPublicForeignKey("PROJECTROLES", "PROJECTID", "PROJECTS", "ID");
        // ROLENAME repeats the role's name in each row, and TYPE is the USER or GROUP string
        // produced by getActorType.
        createTablePublic("getProjectRoleActors", "PROJECTROLEACTORS", "PROJECTID BIGINT, ROLEID BIGINT, ROLENAME VARCHAR, ID BIGINT, PARAMETER VARCHAR, TYPE VARCHAR");
        executeAdmin("CREATE INDEX PROJECTROLEACTORS_PROJECTID_ROLEID_INDEX ON PROJECTROLEACTORS(PROJECTID, ROLEID)");
        createPublicForeignKey("PROJECTROLEACTORS", "PROJECTID", "PROJECTS", "ID");
        createPublicForeignKey("PROJECTROLEACTORS", "ROLEID", "PROJECTROLES", "ROLEID");
        createTablePublic("getIssueComponents", "ISSUECOMPONENTS", "ISSUEID BIGINT, PROJECTCOMPONENTID BIGINT");
        executeAdmin("CREATE INDEX ISSUECOMPONENTS_ISSUEID_INDEX ON ISSUECOMPONENTS(ISSUEID)");
        executeAdmin("CREATE INDEX ISSUECOMPONENTS_PROJECTCOMPONENTID_INDEX ON ISSUECOMPONENTS(PROJECTCOMPONENTID)");
        createPublicForeignKey("ISSUECOMPONENTS", "ISSUEID", "ISSUES", "ID");
        createPublicForeignKey("ISSUECOMPONENTS", "PROJECTCOMPONENTID", "PROJECTCOMPONENTS", "ID");
        // UPDATEDFROM is not a worklog attribute. getIssueWorkLogs copies the queried lower bound
        // into every row, so the column serves as a filter input for worklogs changed since a
        // given time.
        createTablePublic("getIssueWorkLogs", "ISSUEWORKLOGS", "ISSUEID BIGINT, ID BIGINT, AUTHOR VARCHAR, CREATED TIMESTAMP, TIMESPENT BIGINT, COMMENT VARCHAR, PROJECTROLEID BIGINT, START TIMESTAMP, UPDATEDON TIMESTAMP, UPDATEDBY VARCHAR, UPDATEDFROM TIMESTAMP");
        executeAdmin("CREATE INDEX ISSUEWORKLOGS_ISSUEID_INDEX ON ISSUEWORKLOGS(ISSUEID)");
        executeAdmin("CREATE INDEX ISSUEWORKLOGS_ID_INDEX ON ISSUEWORKLOGS(ID)");
        executeAdmin("CREATE INDEX ISSUEWORKLOGS_UPDATEDFROM_INDEX ON ISSUEWORKLOGS(UPDATEDFROM)");
        createPublicForeignKey("ISSUEWORKLOGS", "ISSUEID", "ISSUES", "ID");
        createPublicForeignKey("ISSUEWORKLOGS", "PROJECTROLEID", "PROJECTROLEDEFINITIONS", "ID");
        // ISSUEID, USERNAME and FIELD are the three filters that getIssueChanges turns into ofbiz
        // conditions, and each of them is indexed.
        createTablePublic("getIssueChanges", "ISSUECHANGES", "ISSUEID BIGINT, ID BIGINT, USERNAME VARCHAR, FIELD VARCHAR, CREATED TIMESTAMP, FROMVALUE VARCHAR, TOVALUE VARCHAR, FROMSTRING VARCHAR, TOSTRING VARCHAR");
        executeAdmin("CREATE INDEX ISSUECHANGES_ISSUEID_INDEX ON ISSUECHANGES(ISSUEID)");
        executeAdmin("CREATE INDEX ISSUECHANGES_USERNAME_INDEX ON ISSUECHANGES(USERNAME)");
        executeAdmin("CREATE INDEX ISSUECHANGES_FIELD_INDEX ON ISSUECHANGES(FIELD)");
        createPublicForeignKey("ISSUECHANGES", "ISSUEID", "ISSUES", "ID");
        createTablePublic("getIssueLinkDefinitions", "ISSUELINKDEFINITIONS", "ID BIGINT, NAME VARCHAR, OUTWARDDESCRIPTION VARCHAR, INWARDDESCRIPTION VARCHAR");
        // DIRECTION is inward or outward. CHILDISSUEID is the issue at the other end of the link.
        createTablePublic("getIssueLinks", "ISSUELINKS", "ISSUEID BIGINT, DIRECTION VARCHAR, ISSUELINKTYPEID BIGINT, CHILDISSUEID BIGINT");
        executeAdmin("CREATE INDEX ISSUELINKS_ISSUEID_INDEX ON ISSUELINKS(ISSUEID)");
        createPublicForeignKey("ISSUELINKS", "ISSUEID", "ISSUES", "ID");
        createPublicForeignKey("ISSUELINKS", "ISSUELINKTYPEID", "ISSUELINKDEFINITIONS", "ID");
        createTablePublic("getIssueSubtasks", "ISSUESUBTASKS", "PARENTID BIGINT, SUBTASKID BIGINT");
        executeAdmin("CREATE INDEX ISSUESUBTASKS_PARENTID_INDEX ON ISSUESUBTASKS(PARENTID)");
        executeAdmin("CREATE INDEX ISSUESUBTASKS_SUBTASKID_INDEX ON ISSUESUBTASKS(SUBTASKID)");
        createPublicForeignKey("ISSUESUBTASKS", "PARENTID", "ISSUES", "ID");
        createPublicForeignKey("ISSUESUBTASKS", "SUBTASKID", "ISSUES", "ID");
        // ISSUEMOVED maps a former issue key to the issue's current id. getMovedIssue requires
        // OLDKEY.
        createTablePublic("getMovedIssue", "ISSUEMOVED", "OLDKEY VARCHAR,  ISSUEID BIGINT");
        executeAdmin("CREATE INDEX ISSUEMOVED_OLDKEY ON ISSUEMOVED(OLDKEY)");
        createPublicForeignKey("ISSUEMOVED", "ISSUEID", "ISSUES", "ID");
        createTablePublic("getProjectAvatars", "PROJECTAVATARS", "PROJECTID BIGINT,  AVATARID BIGINT");
        executeAdmin("CREATE INDEX PROJECTAVATARS_PROJECTID ON PROJECTAVATARS(PROJECTID)");
        createPublicForeignKey("PROJECTAVATARS", "PROJECTID", "PROJECTS", "ID");
        createTablePublic("getUserAvatars", "USERAVATARS", "USERNAME VARCHAR,  URL VARCHAR");
        executeAdmin("CREATE INDEX USERAVATARS_USERNAME ON USERAVATARS(USERNAME)");
        createPublicForeignKey("USERAVATARS", "USERNAME", "USERS", "USERNAME");
        // Every column is copied from a RemoteIssueLink returned by remoteIssueLinkService for the
        // current user.
        createTablePublic("getIssueRemoteLinks", "ISSUEREMOTELINKS", "ID BIGINT, ISSUEID BIGINT, GLOBALID VARCHAR, TITLE VARCHAR, SUMMARY VARCHAR, URL VARCHAR, RELATIONSHIP VARCHAR, ICONURL VARCHAR, ICONTITLE VARCHAR, APPLICATIONNAME VARCHAR, APPLICATIONTYPE VARCHAR, STATUSICONLINK VARCHAR, STATUSICONURL VARCHAR, STATUSICONTITLE VARCHAR, RESOLVED BOOLEAN");
        executeAdmin("CREATE INDEX ISSUEREMOTELINKS_ID ON ISSUEREMOTELINKS(ID)");
        executeAdmin("CREATE INDEX ISSUEREMOTELINKS_ISSUEID ON ISSUEREMOTELINKS(ISSUEID)");
        createPublicForeignKey("ISSUEREMOTELINKS", "ISSUEID", "ISSUES", "ID");
        // Rows come from getIssueTimeInStatus: one per status change plus a closing row for the
        // current status, with INTERVALTIME in milliseconds.
        createTablePublic("getIssueTimeInStatus", "ISSUESTATUSTRANSITIONS", "ISSUEID BIGINT, ID BIGINT, PERFORMER VARCHAR, PERFORMEDON TIMESTAMP, FROMSTATUSID BIGINT, TOSTATUSID BIGINT, INTERVALTIME BIGINT, FROMSTATUS VARCHAR, TOSTATUS VARCHAR");
        executeAdmin("CREATE INDEX ISSUESTATUSTRANSITIONS_ISSUEID_INDEX ON ISSUESTATUSTRANSITIONS(ISSUEID)");
        createPublicForeignKey("ISSUESTATUSTRANSITIONS", "ISSUEID", "ISSUES", "ID");
        createPublicForeignKey("ISSUESTATUSTRANSITIONS", "PERFORMER", "USERS", "USERNAME");
        // One row per option and sub-option pair. An option without sub-options gets a single row
        // whose four sub-option and parent columns are null.
        createTablePublic("getCustomFieldOptions", "ISSUECUSTOMFIELDOPTIONS", "CUSTOMFIELDID BIGINT, OPTIONID BIGINT, OPTIONDISABLED BOOLEAN, OPTIONVALUE VARCHAR, SUBOPTIONID BIGINT, SUBOPTIONDISABLED BOOLEAN, PARENTOPTIONID BIGINT, SUBOPTIONVALUE VARCHAR");
        executeAdmin("CREATE INDEX ISSUECUSTOMFIELDOPTIONS_CUSTOMFIELDID_INDEX ON ISSUECUSTOMFIELDOPTIONS(CUSTOMFIELDID)");
        createPublicForeignKey("ISSUECUSTOMFIELDOPTIONS", "CUSTOMFIELDID", "ISSUECUSTOMFIELDDEFINITIONS", "ID");
        // VALUE holds the field's text form. OPTIONID and SUBOPTIONID are set only for
        // select-style fields whose values carry option ids.
        createTablePublic("getCustomFieldIssueValues", "ISSUECUSTOMFIELDVALUES", "ISSUEID BIGINT, CUSTOMFIELDID BIGINT, VALUE VARCHAR, OPTIONID BIGINT, SUBOPTIONID BIGINT");
        executeAdmin("CREATE INDEX ISSUECUSTOMFIELDVALUES_ISSUEID_INDEX ON ISSUECUSTOMFIELDVALUES(ISSUEID)");
        executeAdmin("CREATE INDEX ISSUECUSTOMFIELDVALUES_ISSUEID_CUSTOMFIELDID_INDEX ON ISSUECUSTOMFIELDVALUES(ISSUEID, CUSTOMFIELDID)");
        createPublicForeignKey("ISSUECUSTOMFIELDVALUES", "CUSTOMFIELDID", "ISSUECUSTOMFIELDDEFINITIONS", "ID");
        createPublicForeignKey("ISSUECUSTOMFIELDVALUES", "ISSUEID", "ISSUES", "ID");
        createPublicForeignKey("ISSUECUSTOMFIELDVALUES", "OPTIONID", "ISSUECUSTOMFIELDOPTIONS", "OPTIONID");
        createPublicForeignKey("ISSUECUSTOMFIELDVALUES", "SUBOPTIONID", "ISSUECUSTOMFIELDOPTIONS", "SUBOPTIONID");

        // JQL and ISSUESAVEDFILTER have an ISSUE column of H2 type OTHER, which holds a Java
        // object. Here that object is the issue document accepted by the field functions
        // registered below.
        createTablePublic("getJQL", "JQL", "ISSUEID BIGINT, QUERY VARCHAR, ISSUE OTHER");
        executeAdmin("CREATE INDEX JQL_QUERY_INDEX ON JQL(QUERY)");
        executeAdmin("CREATE INDEX JQL_ISSUEID_INDEX ON JQL(ISSUEID)");
        createPublicForeignKey("JQL", "ISSUEID", "ISSUES", "ID");
        createTablePublic("getIssueSavedFilter", "ISSUESAVEDFILTER", "FILTERID BIGINT, ISSUEID BIGINT, ISSUE OTHER");
        executeAdmin("CREATE INDEX ISSUESAVEDFILTER_ID_INDEX ON ISSUESAVEDFILTER(FILTERID)");
        createTablePublic("getSavedFilters", "SAVEDFILTERS", "ID BIGINT, OWNER VARCHAR, NAME VARCHAR, DESCRIPTION VARCHAR, QUERY VARCHAR");
        executeAdmin("CREATE INDEX SAVEDFILTERS_ID_INDEX ON SAVEDFILTERS(ID)");
        executeAdmin("CREATE INDEX SAVEDFILTERS_OWNER_INDEX ON SAVEDFILTERS(OWNER)");
        executeAdmin("CREATE INDEX SAVEDFILTERS_NAME_INDEX ON SAVEDFILTERS(NAME)");

        // Each alias makes an SQL function, such as key(ISSUE), call the static method named
        // second. spent and logged both map to getIssueSpent. cf is registered once, although
        // getIssueCustomFieldValue exists in two- and three-argument forms, which H2 tells apart
        // by argument count.
        createFunctionAlias("key", "getIssueKey");
        createFunctionAlias("assignee", "getIssueAssignee");
        createFunctionAlias("created", "getIssueCreated");
        createFunctionAlias("spent", "getIssueSpent");
        createFunctionAlias("logged", "getIssueSpent");
        createFunctionAlias("remaining", "getIssueRemaining");
        createFunctionAlias("estimated", "getIssueEstimated");
        createFunctionAlias("description", "getIssueDescription");
        createFunctionAlias("due", "getIssueDue");
        createFunctionAlias("environment", "getIssueEnvironment");
        createFunctionAlias("priorityid", "getIssuePriorityId");
        createFunctionAlias("priorityname", "getIssuePriorityName");
        createFunctionAlias("priorityurl", "getIssuePriorityUrl");
        createFunctionAlias("progress", "getIssueProgress");
        createFunctionAlias("projectid", "getIssueProjectId");
        createFunctionAlias("projectname", "getIssueProjectName");
        createFunctionAlias("projectkey", "getIssueProjectKey");
        createFunctionAlias("reporter", "getIssueReporter");
        createFunctionAlias("resolutionId", "getIssueResolutionId");
        createFunctionAlias("resolutionName", "getIssueResolutionName");
        createFunctionAlias("resolved", "getIssueResolved");
        createFunctionAlias("securitylevelid", "getIssueSecurityLevelId");
        createFunctionAlias("statusid", "getIssueStatusId");
        createFunctionAlias("statusName", "getIssueStatusName");
        createFunctionAlias("summary", "getIssueSummary");
        createFunctionAlias("typeid", "getIssueTypeId");
        createFunctionAlias("typename", "getIssueTypeName");
        createFunctionAlias("typeurl", "getIssueTypeUrl");
        createFunctionAlias("updated", "getIssueUpdated");
        createFunctionAlias("votes", "getIssueVotes");
        createFunctionAlias("watches", "getIssueWatches");
        createFunctionAlias("archived", "getIssueArchived");
        createFunctionAlias("parentid", "getIssueParentId");
        createFunctionAlias("cf", "getIssueCustomFieldValue");
        // ISSUEFIELDDEFINITIONS describes the alias functions above and their result types. It is
        // created after the aliases but reads nothing from them.
        createTablePublic("getIssueFieldDefs", "ISSUEFIELDDEFINITIONS", "NAME VARCHAR, TYPE VARCHAR, DESCRIPTION VARCHAR");

        // Functions whose Java method takes a Connection first get that argument from H2 itself,
        // so SQL callers write CACHE_FLUSH() and CACHE_ENABLE(TRUE) without a connection.
        createFunctionAlias("CACHE_FLUSH", "flush");
        createFunctionAlias("CACHE_ENABLE", "cache");
        createFunctionAlias("PROGRESSBAR", "buildProgressBar");
    }

    private static void createFunctionAlias(String alias, String method) {
        // For the alias key this executes CREATE ALIAS key FOR
        // "com.norlafen.jira.jdbc.schema.SchemaPublic.getIssueKey". The qualified name is read
        // from the class object rather than typed out.
        executeAdmin("CREATE ALIAS " + alias + " FOR \"" + SchemaPublic.class.getName() + "." + method + "\"");
    }

    /**
     * Builds the ISSUES column list. Rows are positional, so the order here must match the order
     * in which getIssues adds values to each row.
     */
    private static void createIssueTable() {
        List<ImmutablePair<String, String>> columns = new ArrayList<>();
        columns.add(ImmutablePair.of("id", "BIGINT"));
        columns.add(ImmutablePair.of("key", "VARCHAR"));
        columns.add(ImmutablePair.of("assignee", "VARCHAR"));
        columns.add(ImmutablePair.of("created", "TIMESTAMP"));
        columns.add(ImmutablePair.of("description", "VARCHAR"));
        columns.add(ImmutablePair.of("due", "TIMESTAMP"));
        columns.add(ImmutablePair.of("environment", "VARCHAR"));
        columns.add(ImmutablePair.of("originalEstimate", "BIGINT"));
        columns.add(ImmutablePair.of("parentId", "BIGINT"));
        columns.add(ImmutablePair.of("priorityId", "BIGINT"));
        columns.add(ImmutablePair.of("progress", "BIGINT"));
        columns.add(ImmutablePair.of("projectId", "BIGINT"));
        columns.add(ImmutablePair.of("remainingEstimate", "BIGINT"));
        columns.add(ImmutablePair.of("reporter", "VARCHAR"));
        columns.add(ImmutablePair.of("resolutionId", "BIGINT"));
        columns.add(ImmutablePair.of("resolved", "TIMESTAMP"));
        columns.add(ImmutablePair.of("securitylevel", "BIGINT"));
        columns.add(ImmutablePair.of("statusId", "BIGINT"));
        columns.add(ImmutablePair.of("summary", "VARCHAR"));
        columns.add(ImmutablePair.of("typeId", "BIGINT"));
        columns.add(ImmutablePair.of("timeSpent", "BIGINT"));
        columns.add(ImmutablePair.of("updated", "TIMESTAMP"));
        columns.add(ImmutablePair.of("votes", "BIGINT"));
        columns.add(ImmutablePair.of("watches", "BIGINT"));
        columns.add(ImmutablePair.of("workratio", "BIGINT"));
        columns.add(ImmutablePair.of("isArchived", "BOOLEAN"));
        StringBuffer sb = new StringBuffer();
        for (ImmutablePair<String, String> column : columns) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            // Each name is upper-cased and double-quoted, so id becomes "ID" BIGINT. Upper-casing
            // keeps the quoted names matching unquoted references in queries, which H2 folds to
            // upper case.
            sb.append("\"").append(column.left.toUpperCase()).append("\"").append(" ").append(column.right);
        }
        // JQL is appended last. getIssues reads its JQL filter from cols[cols.length - 1], so this
        // must stay the final column.
        sb.append(", JQL VARCHAR");
        createTablePublic("getIssues", "ISSUES", sb.toString());
    }

    /**
     * cols follows USERNAME, FULLNAME, EMAIL, KEY. A lookup by USERNAME or KEY returns the user
     * only to an administrator, to a holder of the global USER_PICKER permission, or to that same
     * user. An unknown name or key gives no rows.
     */
    public static java.sql.ResultSet getUsers(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
        Collection<ApplicationUser> users = new ArrayList<>();
        final ApplicationUser currentUser = getLoggedInUser();
        boolean auth = isAdmin() || globalPermissionManager.hasPermission(GlobalPermissionKey.USER_PICKER, currentUser);
        if (cols[0] != null) {
            final String username = cols[0].toString();
            final ApplicationUser u = userManager.getUser(cols[0].toString());
            if (u == null) {
                return rs;
            }
            // Without permission, the requested name has to equal the caller's own user name.
            // Otherwise the found user is left out silently instead of raising an error.
            if (auth || username.equals(currentUser.getUsername())) {
                users.add(u);
            }
        } else if (cols[3] != null) {
            final String userKey = cols[3].toString();
            final ApplicationUser userFound = userManager.getUserByKey(userKey);
            if (userFound == null) {
                return rs;
            }
            // Same rule as the name path, compared on user keys instead of user names.
            if (auth || userKey.equals(currentUser.getKey())) {
                users.add(userFound);
            }
        } else {
            // With neither USERNAME nor KEY, isInJoin decides whether a full listing goes to
            // throwNoIndexException. Otherwise authorized callers get every user and everyone else
            // gets a single row for themselves.
            String tableName = "PUBLIC.USERS";
            if (isInJoin(tableName, conn)) {
                throwNoIndexException(tableName, conn);
            }
            if (auth) {
                users = userManager.getAllApplicationUsers();
            } else {
                users.add(getLoggedInUser());
            }
        }
        // Row values follow the USERS column order: USERNAME, FULLNAME (display name), EMAIL, KEY.
        for (ApplicationUser user : users) {
            rs.addRow(new Object[]{user.getUsername(), user.getDisplayName(), user.getEmailAddress(), user.getKey()});
        }
        return rs;
    }

    /**
     * Needs a user name in cols[0], and only that user or an administrator sees rows. Each key of
     * the user's property set becomes a row of user name, key and the key's string value. The
     * value is null when getString returns null, for example for properties that are not stored as
     * text.
     */
    public static java.sql.ResultSet getUserProperties(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
        if (cols[0] == null) {
            throwNoIndexException("PUBLIC.USERPROPERTIES", conn);
        }
        final String username = cols[0].toString();
        final ApplicationUser currentUser = getLoggedInUser();
        final boolean auth = username.equals(currentUser.getUsername()) || isAdmin();
        if (!auth) {
            return rs;
        }
        final ApplicationUser user = userManager.getUser(username);
        if (user == null) {
            return rs;
        }
        final PropertySet properties = userPropertyManager.getPropertySet(user);
        for (Object key : properties.getKeys()) {
            final Object value = properties.getString(key.toString());
            rs.addRow(new Object[]{username, key, value == null ? null : value.toString()});
        }
        return rs;
    }

    /**
     * cols[0] is ID and cols[1] is KEY. Both single lookups go through the current-user helpers,
     * so a project the caller cannot see gives no rows. Without either filter, every project that
     * projectService returns for the logged-in user is listed. The map keyed by project id keeps
     * one row per project.
     */
    public static java.sql.ResultSet getProjects(Connection conn, Object[] columFilterValues, SimpleResultSet rs) throws SQLException {
        Map<Long, Project> projects = new HashMap<>();
        // Checked once per call instead of once per project, because every project row needs the
        // same answer.
        boolean isJIRAVersionEqualsOrGreaterThan_7_10_0 = isJIRAVersionEqualsOrGreaterThan(7, 10, 0);
        if (columFilterValues[0] != null) {
            Long id = new Long(columFilterValues[0].toString());
            Project project = getProjectByIdForCurrentUser(id);
            if (null == project) {
                return rs;
            }
            projects.put(project.getId(), project);
        } else if (columFilterValues[1] != null) {
            String key = xToString(columFilterValues[1]);
            Project project = getProjectByKeyForCurrentUser(key);
            if (project == null) {
                return rs;
            }
            projects.put(project.getId(), project);
        } else {
            for (Project p : projectService.getAllProjects(jiraAuthenticationContext.getLoggedInUser()).get()) {
                projects.put(p.getId(), p);
            }
        }
        for (Project project : projects.values()) {
            // archiving data is only read through reflection on JIRA 7.10.0 or later
            boolean isArchived = false;
            Timestamp archived = null;
            String archivedBy = null;

            // The archive data is read by name through ReflectionUtils, with
            // ArchivedProjectManager fetched as a component map holding its class and instance. If
            // any step throws, archivedBy and archived are cleared, but isArchived keeps whatever
            // value it had already been given.
            try {
                if (isJIRAVersionEqualsOrGreaterThan_7_10_0) {
                    isArchived = (boolean) ReflectionUtils.invokeMethod(project.getClass(), "isArchived", null, project, null);
                    Map<String, Object> archivedProjectManager = ReflectionUtils.getComponentForClassName("com.atlassian.jira.project.archiving.ArchivedProjectManager");
                    Optional<ApplicationUser> archivingUser = (Optional<ApplicationUser>) ReflectionUtils.invokeMethod((Class<?>) archivedProjectManager.get("class"), "getArchivedBy", new Class[]{Project.class}, archivedProjectManager.get("object"), new Object[]{project});
                    if (null != archivingUser && archivingUser.isPresent()) {
                        archivedBy = getUsername(archivingUser.get());
                    }
                    Long time = (Long) ReflectionUtils.invokeMethod((Class<?>) archivedProjectManager.get("class"), "getArchivedTimestamp", new Class[]{Project.class}, archivedProjectManager.get("object"), new Object[]{project});
                    // A null, zero or negative time counts as no archive time, so ARCHIVEDON stays
                    // null.
                    if (null != time && time > 0) {
                        archived = new Timestamp(time);
                    }
                }
            } catch (Exception e) {
                archived = null;
                archivedBy = null;
            }

            // Values follow the PROJECTS column order: ID, KEY, NAME, TYPE (the project type key),
            // DESCRIPTION, CATEGORY name or null, LEAD user name, URL, ISARCHIVED, ARCHIVEDBY,
            // ARCHIVEDON.
            rs.addRow(new Object[]{project.getId(), project.getKey(), project.getName(),
                    project.getProjectTypeKey().getKey(),
                    project.getDescription(),
                    project.getProjectCategoryObject() == null ? null : project.getProjectCategoryObject().getName(),
                    getUsername(project.getProjectLead()),
                    project.getUrl(),
                    isArchived,
                    archivedBy,
                    archived});
        }
        return rs;
    }

    /**
     * cols follows PROJECTID, PROJECTKEY, ID, NAME, DESCRIPTION, LEAD. An ID lookup goes through
     * projectComponentService as the current user and yields a row only when a component is found
     * with no errors. Otherwise the project is found by id, then by key, and all of its components
     * are listed.
     */
    public static java.sql.ResultSet getProjectComponents(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
        final ApplicationUser user = getLoggedInUser();
        Map<Long, ProjectComponent> components = new HashMap<>();
        if (cols[2] != null) {
            Long id = new Long(cols[2].toString());
            ProjectComponent component = null;
            ErrorCollection errorCollection = new SimpleErrorCollection();
            component = projectComponentService.find(user, errorCollection, id);
            if ((null != component) && !errorCollection.hasAnyErrors()) {
                components.put(component.getId(), component);
            }
        } else {
            Project project = null;
            if (cols[0] != null) {
                Long id = new Long(cols[0].toString());
                project = getProjectByIdForCurrentUser(id);
                if (null == project) {
                    return rs;
                }
            } else if (cols[1] != null) {
                String key = xToString(cols[1]);
                project = getProjectByKeyForCurrentUser(key);
                if (project == null) {
                    return rs;
                }
            } else {
                throwNoIndexException("PUBLIC.PROJECTCOMPONENTS ", conn);
            }
            for (ProjectComponent component : project.getProjectComponents()) {
                components.put(component.getId(), component);
            }
        }
        for (ProjectComponent component : components.values()) {
            // PROJECTKEY and LEAD are resolved through the PluginUtils cache helpers with this
            // connection: the key from the component's project id, and the user name from the
            // component's lead value.
            rs.addRow(new Object[]{component.getProjectId(), PluginUtils.getCachedProjectKeyById(conn, component.getProjectId()),
                    component.getId(), component.getName(), component.getDescription(),
                    PluginUtils.getCachedUsernameByKey(conn, component.getLead())});
        }
        return rs;
    }

    /**
     * cols follows PROJECTID, PROJECTKEY, ID, NAME, ARCHIVED, RELEASED, DESCRIPTION, START,
     * RELEASE. ID wins over the project columns, and PROJECTKEY wins over PROJECTID. A version
     * lookup that finds nothing for the current user gives no rows.
     */
    public static java.sql.ResultSet getProjectVersions(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
        final ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        List<Version> versions = new ArrayList<>();
        if (cols[2] != null) {
            long id = new Long(cols[2].toString());
            Version version = versionService.getVersionById(user, id).getVersion();
            if (version == null) {
                return rs;
            }
            versions.add(version);
        } else {
            Long projectId = null;
            if (cols[1] != null) {
                final String projectKey = xToString(cols[1]);
                final Project project = getProjectByKeyForCurrentUser(projectKey);
                if (project == null) {
                    return rs;
                }
                projectId = project.getId();
            } else if (cols[0] != null) {
                projectId = new Long(cols[0].toString());
                // Both project paths pass a visibility check through the current-user helpers
                // before any version is read.
                if (null == getProjectByIdForCurrentUser(projectId)) {
                    return rs;
                }
            }
            if (projectId != null) {
                final Project p = getProjectByIdForCurrentUser(projectId);
                if (p == null) {
                    return rs;
                }
                // ARCHIVED only matters together with RELEASED, where it becomes the
                // includeArchived flag of the released and unreleased lookups. Without RELEASED,
                // all versions of the project come back. new Boolean gives true only for the text
                // true in any letter case, so a RELEASED value of yes lists unreleased versions.
                boolean includeArchived = false;
                if (cols[4] != null) {
                    includeArchived = new Boolean(cols[4].toString());
                }
                if (cols[5] != null) {
                    final boolean released = new Boolean(cols[5].toString());
                    if (released) {
                        versions.addAll(versionManager.getVersionsReleased(projectId, includeArchived));
                    } else {
                        versions.addAll(versionManager.getVersionsUnreleased(projectId, includeArchived));
                    }
                } else {
                    versions.addAll(versionManager.getVersions(projectId));
                }
            } else {
                throwNoIndexException("PUBLIC.PROJECTVERSIONS", conn);
            }
        }
        // Values follow the PROJECTVERSIONS column order. PROJECTKEY comes from the version's own
        // project object.
        for (Version v : versions) {
            rs.addRow(new Object[]{v.getProjectId(), v.getProject().getKey(),
                    v.getId(), v.getName(), v.isArchived(), v.isReleased(), v.getDescription(),
                    date2Date(v.getStartDate()), date2Date(v.getReleaseDate())});
        }
        return rs;
    }

    /**
     * Pairs each visible project with each issue type id in its issue type scheme. cols[0] is
     * PROJECTID. Without it, every project from getAllProjectsByCurrentUser is expanded, so two
     * projects with three types each give six rows.
     */
    public static java.sql.ResultSet getProjectIssueTypes(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
        List<ImmutablePair<Project, String>> res = new ArrayList<>();
        if (cols[0] != null) {
            final Project p = getProjectByIdForCurrentUser(new Long(cols[0].toString()));
            if (null == p) {
                return rs;
            }
            for (IssueType it : issueTypeSchemeManager.getIssueTypesForProject(p)) {
                res.add(new ImmutablePair<>(p, it.getId()));
            }
        } else {
            for (Project p : getAllProjectsByCurrentUser()) {
                for (IssueType it : issueTypeSchemeManager.getIssueTypesForProject(p)) {
                    res.add(new ImmutablePair<>(p, it.getId()));
                }
            }
        }
        for (ImmutablePair<Project, String> x : res) {
            rs.addRow(new Object[]{x.left.getId(), x.right});
        }
        return rs;
    }

    /**
     * cols follows ID, NAME, DESCRIPTION. ID is tried before NAME, and with neither all project
     * roles are listed. An unknown id or name gives no rows.
     */
    public static java.sql.ResultSet getProjectRoleDefinitions(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
        List<ProjectRole> res = new ArrayList<>();
        if (cols[0] != null) {
            final ProjectRole pr = projectRoleManager.getProjectRole(new Long(cols[0].toString()));
            if (pr == null) {
                return rs;
            }
            res.add(pr);
        } else if (cols[1] != null) {
            final ProjectRole pr = projectRoleManager.getProjectRole(cols[1].toString());
            if (pr == null) {
                return rs;
            }
            res.add(pr);
        } else {
            res.addAll(projectRoleManager.getProjectRoles());
        }
        for (ProjectRole pr : res) {
            rs.addRow(new Object[]{pr.getId(), pr.getName(), pr.getDescription()});
        }
        return rs;
    }

    /**
     * PROJECTID is required. The project is fetched through projectService for the current user,
     * and the roles come from projectRoleManager for that user and project, one row of project id
     * and role id each.
     */
    public static java.sql.ResultSet getProjectRoles(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
        Long projectId = xToLong(cols[0]);
        if (projectId == null) {
            throwNoIndexException("PUBLIC.PROJECTROLES", conn);
        }
        final ApplicationUser user = getLoggedInUser();
        Project p = projectService.getProjectById(user, projectId).get();
        if (p == null) {
            return rs;
        }
        for (ProjectRole r : projectRoleManager.getProjectRoles(user, p)) {
            rs.addRow(new Object[]{projectId, r.getId()});
        }
        return rs;
    }

    /**
     * Needs both PROJECTID and ROLEID. Errors reported by projectRoleService are raised as one
     * SQLException whose message joins the service's messages with newlines, so two errors give a
     * two-line message.
     */
    public static java.sql.ResultSet getProjectRoleActors(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
        final ApplicationUser user = getLoggedInUser();
        Long projectId = xToLong(cols[0]);
        Long roleId = xToLong(cols[1]);
        if (projectId == null || roleId == null) {
            throwNoIndexException("PUBLIC.PROJECTROLEACTORS", conn);
        }
        Project p = projectService.getProjectById(user, projectId).get();
        if (p == null) {
            return rs;
        }
        ProjectRole r = projectRoleManager.getProjectRole(roleId);
        if (r == null) {
            return rs;
        }
        ErrorCollection ec = new SimpleErrorCollection();
        ProjectRoleActors actors = projectRoleService.getProjectRoleActors(user, r, p, ec);
        if (ec.hasAnyErrors()) {
            StringBuilder sb = new StringBuilder();
            for (String erroMsg : ec.getErrorMessages()) {
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                sb.append(erroMsg);
            }
            throw new SQLException(sb.toString());
        }
        for (RoleActor a : actors.getRoleActors()) {
            // Row values: project id, role id, role name, actor id, the actor's parameter, and
            // USER or GROUP from getActorType.
            rs.addRow(new Object[]{p.getId(), r.getId(), r.getName(), a.getId(), a.getParameter(), getActorType(a)});
        }
        return rs;
    }

    /**
     * This method inspect the type of actor on a RoleActor through reflection.
     * If the type can not be determinated, USER is taken by default.
     *
     * @param actor the actor
     * @return USER or GROUP as String
     */
    private static String getActorType(RoleActor actor) {
        // getType is looked up by name on the runtime class. Only the exact group actor type
        // string gives GROUP. A missing method, a failing call or a null result, which throws when
        // toString is called, all end as USER.
        try {
            Method getType = actor.getClass().getMethod("getType");
            if (!getType.invoke(actor).toString().equals("atlassian-group-role-actor")) {
                return "USER";
            } else {
                return "GROUP";
            }
        } catch (Exception ex) {
            return "USER";
        }
    }

    /**
     * The last cols slot is the JQL column and is checked first, then ID (cols[0]), then KEY
     * (cols[1]). Issues are fetched through the PluginUtils cache helpers with this connection.
     * The JQL text is copied back into the JQL column of every row, so rows carry the value of the
     * condition that produced them.
     */
    public static java.sql.ResultSet getIssues(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
        boolean isJIRAVersionEqualsOrGreaterThan_7_10_0 = isJIRAVersionEqualsOrGreaterThan(7, 10, 0);
        final Object oJql = cols[cols.length - 1];
        List<Issue> issues = new ArrayList<>();

        if (oJql != null) {
            issues.addAll(PluginUtils.getCachedIssueByJql(conn, oJql.toString()));
        } else if (cols[0] != null) {
            // An ID that is not a number makes Long.parseLong throw before any lookup is made.
            issues.add(PluginUtils.getCachedIssueById(conn, Long.parseLong(cols[0].toString())));
        } else if (cols[1] != null) {
            issues.add(PluginUtils.getCachedIssueByKey(conn, cols[1].toString()));
        } else {
            throwNoIndexException("PUBLIC.ISSUES", conn);
        }
        // An issue that is missing or hidden from the user comes back as null and gives no row.
        issues.remove(null);
        for (Issue i : issues) {
            log.debug("Addign new issue record for " + i.getKey() + " ...");
            log.debug("...assignee...");
            String assignee = i.getAssignee() == null ? null : i.getAssigneeUser().getName();
            log.debug("...priority...");
            String priorityId = i.getPriority() == null ? null : i.getPriority().getId();
            List<Object> row = new ArrayList<>();
            log.debug("...original estimate...");
            Long originalEstiame = i.getOriginalEstimate();
            log.debug("...time spent...");
            Long timeSpent = i.getTimeSpent();
            log.debug("...remaining estimate...");
            Long remainig = i.getEstimate();
            // Stays null unless both parts are known. For example, 3h spent and 1h remaining give
            // 4h, which is passed below as the estimate argument to WorkRatio for PROGRESS.
            Long spentPlusRemain = (timeSpent != null) && (remainig != null)
                    ? (timeSpent + remainig)
                    : null;
            log.debug("...id...");
            row.add(i.getId());
            log.debug("... key ...");
            row.add(i.getKey());
            log.debug("... assigness ...");
            row.add(assignee);
            log.debug("... date created ...");
            row.add(i.getCreated());
            log.debug("... descrition ...");
            row.add(getText(i.getDescription()));
            log.debug("... due date ...");
            row.add(i.getDueDate());
            log.debug("... environment ...");
            row.add(getText(i.getEnvironment()));
            log.debug("... original estimate ...");
            row.add(originalEstiame);
            log.debug("... parent id ...");
            row.add(i.getParentId());
            log.debug("... priority id ...");
            row.add(priorityId);
            log.debug("... progress ...");
            // PROGRESS measures time spent against spent plus remaining. WorkRatio's -1 result is
            // stored as SQL NULL.
            long workRatio = WorkRatio.getWorkRatio(spentPlusRemain, timeSpent);
            row.add(workRatio == -1 ? null : workRatio);
            log.debug("... project id ...");
            row.add(i.getProjectId());
            log.debug("... remaining ...");
            row.add(remainig);
            log.debug("... reporter ...");
            final ApplicationUser reporter = i.getReporter();
            row.add(getUsername(reporter));
            log.debug("... resolution ...");
            row.add(i.getResolutionId());
            log.debug("... resolved ...");
            row.add(i.getResolutionDate());
            log.debug("... security level id ...");
            row.add(i.getSecurityLevelId());
            log.debug("... status id ...");
            row.add(i.getStatus().getId());
            log.debug("... summary ...");
            row.add(i.getSummary());
            log.debug("... issue type id ...");
            row.add(i.getIssueTypeId());
            log.debug("... time spent ...");
            row.add(timeSpent);
            log.debug("... updated ...");
            row.add(i.getUpdated());
            log.debug("... otes ...");
            row.add(i.getVotes());
            log.debug("...  ...");
            row.add(i.getWatches());
            log.debug("... watches ...");
            // WORKRATIO instead measures time spent against the original estimate, again with -1
            // stored as NULL. The two ratios differ once the remaining estimate is revised.
            workRatio = WorkRatio.getWorkRatio(originalEstiame, timeSpent);
            row.add(workRatio == -1 ? null : workRatio);
            boolean isArchived = false;
            try {
                // Archive state is read by reflection on the issue's project, and only on Jira
                // 7.10.0 or later. Any failure counts as not archived.
                if (isJIRAVersionEqualsOrGreaterThan_7_10_0) {
                    isArchived = (boolean) ReflectionUtils.invokeMethod(i.getProjectObject().getClass(), "isArchived", null, i.getProjectObject(), null);
                }
            } catch (Exception e) {
                isArchived = false;
            }
            row.add(isArchived);
            log.debug("...jql  ...");
            // The JQL text itself, or null for ID and KEY lookups.
            row.add(oJql);
            log.debug("... adding row to the reecordset ...");
            // The values were added in the exact ISSUES column order built by createIssueTable.
            // Adding or moving a column means changing both places together.
            rs.addRow(row.toArray());
        }
        return rs;
    }

    /**
     * Returns a fixed catalogue, one row per issue function alias registered in create(), giving
     * its NAME, result TYPE and a usage DESCRIPTION. cols is not read, so every call produces the
     * same 34 rows.
     */
    public static java.sql.ResultSet getIssueFieldDefs(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
        final String VARCHAR = "VARCHAR";
        final String BIGINT = "BIGINT";
        final String TIMESTAMP = "TIMESTAMP";
        final String BOOLEAN = "BOOLEAN";
        rs.addRow(new Object[]{"key", VARCHAR, "The issue key"});
        rs.addRow(new Object[]{"assignee", VARCHAR, "The issue assignee"});
        rs.addRow(new Object[]{"created", TIMESTAMP, "The issue creation date"});
        rs.addRow(new Object[]{"estimated", BIGINT, "The issue original estimate time"});
        rs.addRow(new Object[]{"spent", BIGINT, "The issue time spent (same as \"logged\")"});
        rs.addRow(new Object[]{"logged", BIGINT, "The issue time logged (same as \"spent\")"});
        rs.addRow(new Object[]{"remaining", BIGINT, "The issue remaining estimate time"});
        rs.addRow(new Object[]{"description", VARCHAR, "The issue description"});
        rs.addRow(new Object[]{"due", TIMESTAMP, "The issue due date"});
        rs.addRow(new Object[]{"environment", VARCHAR, "The issue environment"});
        rs.addRow(new Object[]{"priorityid", BIGINT, "The issue priority id"});
        rs.addRow(new Object[]{"priorityname", VARCHAR, "The issue priority name"});
        rs.addRow(new Object[]{"priorityurl", VARCHAR, "The issue priority url"});
        rs.addRow(new Object[]{"progress", BIGINT, "The issue work progress"});
        rs.addRow(new Object[]{"projectid", BIGINT, "The issue project id"});
        rs.addRow(new Object[]{"projectname", VARCHAR, "The issue project name"});
        rs.addRow(new Object[]{"projectkey", VARCHAR, "The issue project key"});
        rs.addRow(new Object[]{"reporter", VARCHAR, "The issue reporter"});
        rs.addRow(new Object[]{"resolutionId", BIGINT, "The issue resolution id"});
        rs.addRow(new Object[]{"resolutionName", VARCHAR, "The issue resolution name"});
        rs.addRow(new Object[]{"resolved", TIMESTAMP, "The issue resolved date"});
        rs.addRow(new Object[]{"securitylevelid", BIGINT, "The issue security level"});
        rs.addRow(new Object[]{"statusid", BIGINT, "The issue field status id"});
        rs.addRow(new Object[]{"statusName", VARCHAR, "The issue field status name"});
        rs.addRow(new Object[]{"summary", VARCHAR, "The issue summary"});
        rs.addRow(new Object[]{"typeid", BIGINT, "The issue type id"});
        rs.addRow(new Object[]{"typename", VARCHAR, "The issue type name"});
        rs.addRow(new Object[]{"typeurl", VARCHAR, "The issue type url"});
        rs.addRow(new Object[]{"updated", TIMESTAMP, "The issue updated date"});
        rs.addRow(new Object[]{"votes", BIGINT, "The issue votes"});
        rs.addRow(new Object[]{"watches", BIGINT, "The issue watches"});
        rs.addRow(new Object[]{"archived", BOOLEAN, "The issue archived status (Data Center)"});
        rs.addRow(new Object[]{"parentid", BIGINT, "The issue parent id (for subtasks)"});
        rs.addRow(new Object[]{"cf", VARCHAR, "The custom field value. Usage: cf(ISSUE, custom field id [,delimiter])"});
        return rs;
    }

    /**
     * Requires an issue id and a field name. Produces one row of issue id, name and four typed
     * value slots (long, timestamp, string, boolean). Which slots are filled depends on the field,
     * and an unknown name leaves all four null.
     */
    @Deprecated
    public static java.sql.ResultSet getIssueField(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
        if ((cols[0] == null) || (cols[1] == null)) {
            throwNoIndexException("PUBLIC.ISSUEFIELD", conn);
        }
        long issueId = new Long(cols[0].toString());
        Issue i = PluginUtils.getCachedIssueById(conn, issueId);
        // An issue that the cached lookup does not return gives no row at all, rather than a row
        // of nulls.
        if (i == null) {
            return rs;
        }
        final String name = xToString(cols[1]);

        Long resLong = null;
        Timestamp resTimestamp = null;
        String resString = null;
        Boolean resBoolean = null;
        // The name checks are separate ifs, but the names are distinct, so at most one branch runs
        // for a given name.
        if (name.equals("key")) {
            resString = i.getKey();
        }
        if (name.equals("assignee")) {
            resString = i.getAssignee() == null ? null : i.getAssigneeUser().getName();
        }
        if (name.equals("created")) {
            Timestamp ts = i.getCreated();
            if (ts != null) {
                resLong = ts.getTime();
                resTimestamp = ts;
                // A timestamp field fills three slots at once: resLong gets epoch milliseconds,
                // resTimestamp gets the value, and resString gets the sdf text.
                synchronized (sdf) { resString = sdf.format(ts); }
            }
        }
        if (name.equals("estimated")) {
            resLong = i.getOriginalEstimate();
        }
        if (name.equals("spent") || name.equals("logged")) {
            resLong = i.getTimeSpent();
        }
        if (name.equals("remaining")) {
            resLong = i.getEstimate();
        }
        if (name.equals("description")) {
            resString = getText(i.getDescription());
        }
        if (name.equals("due")) {
            Timestamp ts = i.getDueDate();
            if (ts != null) {
                resLong = ts.getTime();
                resTimestamp = ts;
                synchronized (sdf) { resString = sdf.format(ts); }
            }
        }
        if (name.equals("environment")) {
            resString = getText(i.getEnvironment());
        }
        // Priority ids are strings. A numeric id goes to the long slot and any other id to the
        // string slot. A missing priority leaves every slot null.
        if (name.equals("priorityid") && i.getPriority() != null) {
            try {
                resLong = Long.valueOf(i.getPriority().getId());
            } catch (NumberFormatException ex) {
                resString = i.getPriority().getId();
            }
        }
        // Same ratio as the PROGRESS column of ISSUES: 3h spent with 1h remaining is measured
        // against 4h. When either time is unknown, resLong stays null.
        if (name.equals("progress")) {
            Long timeSpent = i.getTimeSpent();
            Long remainig = i.getEstimate();
            if ((timeSpent != null) && (remainig != null)) {
                final long workRatio = WorkRatio.getWorkRatio(timeSpent + remainig, timeSpent);
                if (workRatio != -1) {
                    resLong = workRatio;
                }
            }
        }
        if (name.equals("projectid")) {
            resLong = i.getProjectId();
        }
        if (name.equals("reporter")) {
            resString = getUsername(i.getReporter());
        }
        // Resolution, status and issue type ids follow the priority rule: numeric text is parsed
        // into resLong, and anything else is kept as text in resString.
        if (name.equals("resolutionId")) {
            String s = i.getResolutionId();

            if (s != null) {
                try {
                    resLong = Long.valueOf(s);
                } catch (NumberFormatException ex) {
                    resString = s;
                }
            }
        }
        if (name.equals("resolved")) {
            Timestamp ts = i.getResolutionDate();
            if (ts != null) {
                resLong = ts.getTime();
                resTimestamp = ts;
                synchronized (sdf) { resString = sdf.format(ts); }
            }
        }
        if (name.equals("securitylevelid")) {
            resLong = i.getSecurityLevelId();
        }
        if (name.equals("statusid")) {
            String s = i.getStatus().getId();
            if (s != null) {
                try {
                    resLong = Long.valueOf(s);
                } catch (NumberFormatException ex) {
                    resString = s;
                }
            }
        }
        if (name.equals("summary")) {
            resString = i.getSummary();
        }
        if (name.equals("typeid")) {
            String s = i.getIssueTypeId();
            if (s != null) {
                try {
                    resLong = Long.valueOf(s);
                } catch (NumberFormatException ex) {
                    resString = s;
                }
            }
        }

        if (name.equals("updated")) {
            Timestamp ts = i.getUpdated();
            if (ts != null) {
                resLong = ts.getTime();
                resTimestamp = ts;
                synchronized (sdf) { resString = sdf.format(ts); }
            }
        }
        if (name.equals("votes")) {
            resLong = i.getVotes();
        }
        if (name.equals("watches")) {
            resLong = i.getWatches();
        }
        // Only this field fills the boolean slot, using the same reflective archive check as
        // getIssues, with any failure read as false.
        if (name.equals("archived")) {
            boolean isArchived = false;
            try {
                boolean isJIRAVersionEqualsOrGreaterThan_7_10_0 = isJIRAVersionEqualsOrGreaterThan(7, 10, 0);
                if (isJIRAVersionEqualsOrGreaterThan_7_10_0) {
                    isArchived = (boolean) ReflectionUtils.invokeMethod(i.getProjectObject().getClass(), "isArchived", null, i.getProjectObject(), null);
                }
            } catch (Exception e) {
                isArchived = false;
            }
            resBoolean = isArchived;
        }
        rs.addRow(new Object[]{issueId, name, resLong, resTimestamp, resString, resBoolean});
        return rs;
    }

    /**
     * cols follows ISSUEID, QUERY, ISSUE. With ISSUEID, the issue is fetched with the JQL
     * issue=<id> and must match exactly one issue, or the call gives no rows, as it also does when
     * that search fails. With QUERY too, the query's result is cut down to that single issue when
     * it contains it, so ISSUEID 10 with QUERY project = X gives a row only if issue 10 is in
     * project X.
     */
    public static java.sql.ResultSet getJQL(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
        List<Issue> issues = new ArrayList<>();
        if ((cols[0] == null) && (cols[1] == null)) {
            throwNoIndexException("PUBLIC.JQL", conn);
        }
        Issue issue = null;
        if (cols[0] != null) {
            try {
                issues = executeJQL("JQL", conn, "issue=" + cols[0].toString());
            } catch (SQLException ex) {
                return rs;
            }
            if (issues.size() != 1) {
                return rs;
            }
            issue = issues.get(0);
        }
        // A failing QUERY search is not caught here, so its SQLException reaches the caller,
        // unlike the ISSUEID search above.
        if (cols[1] != null) {
            issues = executeJQL("JQL", conn, cols[1].toString());
            boolean found = false;
            if (issue != null) {
                for (Issue i : issues) {
                    if (i.getId().equals(issue.getId())) {
                        found = true;
                        break;
                    }
                }
                // When both filters were given, the list is rebuilt to hold either the single
                // ISSUEID issue or nothing.
                issues = new ArrayList<>();
                if (found) {
                    issues.add(issue);
                }
            }
        }
        for (Issue i : issues) {
            // QUERY holds the given query text, or null when only ISSUEID was given. ISSUE holds
            // the issue's document for the field functions.
            rs.addRow(new Object[]{i.getId(), cols[1], getDocumentFromIssue(i)});
        }
        return rs;
    }

    /**
     * cols follows ID, OWNER, NAME, DESCRIPTION, QUERY. An ID goes through
     * SearchRequestService.getFilter for the current user. Otherwise a shared-entity search in USE
     * context, sorted by name and matching the optional OWNER and NAME, returns every result in
     * one page, from offset 0 with Integer.MAX_VALUE as the page size.
     */
    public static java.sql.ResultSet getSavedFilters(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
        final ApplicationUser user = getLoggedInUser();
        List<SearchRequest> filters = new ArrayList<>();
        JiraServiceContext jsc = new JiraServiceContextImpl(user);
        if (cols[0] != null) {
            final Long filterId = new Long(cols[0].toString());
            SearchRequestService searchRequestFilter = ComponentAccessor.getComponent(SearchRequestService.class);
            SearchRequest searchRequest = searchRequestFilter.getFilter(jsc, filterId);
            if (searchRequest == null) {
                return rs;
            }
            filters.add(searchRequest);

        } else {
            String ownerName = cols[1] == null ? null : cols[1].toString();
            String filterName = cols[2] == null ? null : cols[2].toString();
            SharedEntitySearchParameters searchParams = new SharedEntitySearchParametersBuilder().setEntitySearchContext(SharedEntitySearchContext.USE).setName(filterName).setDescription(null).setFavourite(null).setSortColumn(SharedEntityColumn.NAME, true).setUserName(ownerName).setShareTypeParameter(null).setTextSearchMode(null).toSearchParameters();
            SharedEntitySearchResult<SearchRequest> filtersResult = ComponentAccessor.getComponent(SearchRequestService.class).search(jsc, searchParams, 0, Integer.MAX_VALUE);
            filters = filtersResult.getResults();
        }
        for (SearchRequest f : filters) {
            // QUERY is the filter's JQL text, taken from its query object.
            rs.addRow(new Object[]{f.getId(), getUsername(f.getOwner()), f.getName(), f.getDescription(), f.getQuery().getQueryString()});
        }
        return rs;
    }

    /**
     * cols follows FILTERID, ISSUEID, ISSUE. FILTERID runs the filter's stored JQL. ISSUEID alone
     * fetches that issue with issue=<id>. Both together keep the issue only if the filter's
     * results contain it. A failed ISSUEID search or no match gives no rows, and an unknown filter
     * id also gives no rows.
     */
    public static java.sql.ResultSet getIssueSavedFilter(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
        List<Issue> issues = new ArrayList<>();

        final ApplicationUser user = getLoggedInUser();
        JiraServiceContext jsc = new JiraServiceContextImpl(user);

        Long filterId = null;
        if ((cols[0] == null) && (cols[1] == null)) {
            throwNoIndexException("PUBLIC.ISSUESAVEDFILTER", conn);
        }
        Issue issue = null;
        if (cols[0] != null) {
            filterId = new Long(cols[0].toString());
            SearchRequestService searchRequestFilter = ComponentAccessor.getComponent(SearchRequestService.class);
            SearchRequest searchRequest = searchRequestFilter.getFilter(jsc, filterId);
            if (searchRequest == null) {
                return rs;
            }
            String jql = searchRequest.getQuery().getQueryString();
            // The stored filter's query string is run again through executeJQL, so the rows
            // reflect the issues matching it now.
            issues = executeJQL("ISSUESAVEDFILTER", conn, jql);
        }
        if (cols[1] != null) {
            List<Issue> issuesById = null;
            try {
                issuesById = executeJQL("ISSUESAVEDFILTER", conn, "issue=" + cols[1].toString());
            } catch (Exception ex) {
                return rs;
            }
            if (issuesById.isEmpty()) {
                return rs;
            }
            issue = issuesById.get(0);
            boolean found = false;
            if (filterId != null) {
                for (Issue i : issues) {
                    if (i.getId().equals(issue.getId())) {
                        found = true;
                        break;
                    }
                }
                issues = new ArrayList<>();
                if (found) {
                    issues.add(issue);
                }
            } else {
                issues = issuesById;
            }
        }
        for (Issue i : issues) {
            // FILTERID is null in rows found by ISSUEID alone.
            rs.addRow(new Object[]{filterId, i.getId(), getDocumentFromIssue(i)});
        }
        return rs;
    }

    /**
     * Casts to H2's own JdbcConnection, so it accepts only connections opened on the embedded H2
     * engine. Any other connection type raises ClassCastException.
     */
    private static Session getSession(Connection conn) {
        JdbcConnection jConn = (JdbcConnection) conn;
        return (Session) jConn.getSession();
    }

    /**
     * ISSUEID is at cols[0], ID at cols[1] and UPDATEDFROM at cols[10]. Exactly one path runs:
     * UPDATEDFROM lists worklogs updated since that instant, ID returns one worklog, and ISSUEID
     * lists an issue's worklogs. Every candidate is then kept only if its issue passes the cached
     * issue lookup and hasPermissionToViewWorklog allows it.
     */
    public static java.sql.ResultSet getIssueWorkLogs(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
        List<Worklog> res = new ArrayList<>();
        // The UPDATEDFROM slot is cast to java.util.Date before date2Timestamp, so a value of any
        // other type fails with ClassCastException.
        Timestamp from = date2Timestamp((java.util.Date) cols[10]);
        if ((from != null) && ((cols[0] != null) || (cols[1] != null))) {
            throw new SQLException("Searching for UPDATEDFROM and (ID or ISSUED) at time is not supported on the ISSUEWORKLOGS table");
        }
        if (from != null) {
            // getWorklogsUpdatedSince takes epoch milliseconds, hence getTime().
            res.addAll(worklogManager.getWorklogsUpdatedSince(from.getTime()));
        } else if (cols[1] != null) {
            Worklog wl = worklogManager.getById(new Long(cols[1].toString()));
            if (wl == null) {
                return rs;
            }
            res.add(wl);
        } else if (cols[0] != null) {
            Issue issue = PluginUtils.getCachedIssueById(conn, new Long(cols[0].toString()));
            if (issue == null) {
                return rs;
            }
            for (Worklog wl : worklogManager.getByIssue(issue)) {
                res.add(wl);
            }
        } else {
            throwNoIndexException("PUBLIC.ISSUEWORKLOGS", conn);
        }

        final ApplicationUser user = getLoggedInUser();

        for (Worklog wl : res) {
            final Issue issue = wl.getIssue();
            // Drops worklogs whose issue is missing or is not returned by the cached issue lookup,
            // the same test that hides issues from every other table here.
            if (issue == null || PluginUtils.getCachedIssueById(conn, issue.getId()) == null) {
                continue;
            }
            final Long roleId = wl.getRoleLevelId();
            // skip worklogs restricted to a role or group the user is not in
            if (!hasPermissionToViewWorklog(user, wl)) {
                continue;
            }
            // UPDATEDFROM repeats the queried lower bound, or null on the ID and ISSUEID paths, so
            // each row carries the condition's value.
            rs.addRow(new Object[]{
                    issue.getId(),
                    wl.getId(),
                    getUsername(wl.getAuthorObject()),
                    date2Timestamp(wl.getCreated()),
                    wl.getTimeSpent(),
                    wl.getComment(),
                    roleId,
                    date2Timestamp(wl.getStartDate()),
                    date2Timestamp(wl.getUpdated()),
                    getUsername(wl.getUpdateAuthorObject()),
                    from
            });
        }
        return rs;
    }

    /**
     * Do I have permissions to view this worklog?
     */
    private static boolean hasPermissionToViewWorklog(ApplicationUser user, Worklog worklog) {
        // A worklog with neither a role level nor a non-blank group level is visible to everyone.
        // With either set, membership in that role on the issue's project or in that group is
        // enough. So a worklog restricted both ways is still visible to a group member who lacks
        // the role.
        final String groupLevel = worklog.getGroupLevel();
        final Long roleLevel = worklog.getRoleLevelId();

        final boolean roleProvided = (roleLevel != null);
        // A blank or whitespace-only group level counts as no group, so it does not restrict the
        // worklog.
        final boolean groupProvided = (StringUtils.isNotBlank(groupLevel));

        final boolean userInRole = roleProvided && isUserInRole(roleLevel, user, worklog.getIssue());
        final boolean userInGroup = groupProvided && isUserInGroup(user, groupLevel);
        final boolean noLevelsProvided = !groupProvided && !roleProvided;

        return noLevelsProvided || userInRole || userInGroup;
    }

    /**
     * An unknown role id gives false instead of an error. Membership is checked against the
     * project of the given issue.
     */
    protected static boolean isUserInRole(Long roleLevel, ApplicationUser user, Issue issue) {
        boolean isUserInRole = false;
        final ProjectRole projectRole = projectRoleManager.getProjectRole(roleLevel);
        if (projectRole != null) {
            isUserInRole = projectRoleManager.isUserInProjectRole(user, projectRole, issue.getProjectObject());
        }
        return isUserInRole;
    }

    /**
     * Delegates to groupManager with the group given by name.
     */
    protected static boolean isUserInGroup(ApplicationUser user, String groupLevel) {
        return groupManager.isUserInGroup(user, groupLevel);
    }

    /**
     * cols[0] is ID; without it every priority is listed. The DEFAULT column is true only on the
     * row whose id equals the default priority's id.
     */
    public static java.sql.ResultSet getIssuePriorities(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
        List<Priority> res = new ArrayList<>();
        if (cols[0] != null) {
            final Priority p = priorityManager.getPriority(cols[0].toString());
            if (p == null) {
                return rs;
            }
            res.add(p);
        } else {
            // res is replaced by the manager's own list instead of being copied. It is only read
            // below.
            res = priorityManager.getPriorities();
        }
        String defaultPriorityId = "";
        final Priority defaultPriority = priorityManager.getDefaultPriority();
        if (defaultPriority != null) {
            defaultPriorityId = defaultPriority.getId();
        }
        for (Priority p : res) {
            rs.addRow(new Object[]{p.getId(), p.getName(), p.getDescription(), p.getIconUrl(), p.getId().equals(defaultPriorityId)});
        }
        return rs;
    }

    /**
     * Looks up by ID, then by NAME in cols[1], and otherwise lists every resolution. An unknown id
     * or name gives no rows.
     */
    public static java.sql.ResultSet getIssueResolutions(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
        List<Resolution> res = new ArrayList<>();
        if (cols[0] != null) {
            final Resolution r = resolutionManager.getResolution(cols[0].toString());
            if (r == null) {
                return rs;
            }
            res.add(r);
        } else if (cols[1] != null) {
            final Resolution r = resolutionManager.getResolutionByName(cols[1].toString());
            if (r == null) {
                return rs;
            }
            res.add(r);
        } else {
            res = resolutionManager.getResolutions();
        }
        for (Resolution r : res) {
            rs.addRow(new Object[]{r.getId(), r.getName(), r.getDescription(), r.getSequence()});
        }
        return rs;
    }

    /**
     * An ID filter returns that type, otherwise all types are listed. SEQUENCE and ISSUBTASK come
     * straight from each IssueType.
     */
    public static java.sql.ResultSet getIssueTypes(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
        List<IssueType> res = new ArrayList<>();
        if (cols[0] != null) {
            final IssueType type = issueTypeManager.getIssueType(cols[0].toString());
            if (type == null) {
                return rs;
            }
            res.add(type);
        } else {
            res.addAll(issueTypeManager.getIssueTypes());
        }
        for (IssueType t : res) {
            rs.addRow(new Object[]{t.getId(), t.getName(), t.getDescription(), t.getIconUrl(), t.getSequence(), t.isSubTask()});
        }
        return rs;
    }

    /**
     * cols[0] is the attachment ID and cols[1] is ISSUEID. An attachment lookup that throws, for
     * example on a value that is not a number, gives no rows. An attachment is returned only if
     * its issue passes the cached issue lookup.
     */
    public static java.sql.ResultSet getIssueAttachments(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
        List<Attachment> res = new ArrayList<>();
        if (cols[0] != null) {
            Attachment a = null;
            try {
                a = attachmentManager.getAttachment(new Long(cols[0].toString()));
            } catch (Exception ex) {
                return rs;
            }
            Issue issue = PluginUtils.getCachedIssueById(conn, a.getIssue().getId());
            if (issue == null) {
                return rs;
            }
            res.add(a);
        } else if (cols[1] != null) {
            Issue issue = PluginUtils.getCachedIssueById(conn, new Long(cols[1].toString()));
            if (issue == null) {
                return rs;
            }
            // Every attachment of the visible issue is listed, and AUTHOR is resolved to a user
            // name through getUsername.
            res.addAll(attachmentManager.getAttachments(issue));
        } else {
            throwNoIndexException("PUBLIC.ISSUEATTACHMENTS", conn);
        }
        for (Attachment a : res) {
            final Issue issue = a.getIssue();
            rs.addRow(new Object[]{a.getId(), issue.getId(), getUsername(a.getAuthorObject()), a.getCreated(), a.getFilename(), a.getFilesize(), a.getMimetype()});
        }
        return rs;
    }

    /**
     * cols[0] is the comment ID and cols[1] is ISSUEID. Both paths first require the issue to pass
     * the cached issue lookup. Each comment then goes through a visibility check before it becomes
     * a row.
     */
    public static java.sql.ResultSet getIssueComments(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
        log.debug("Getting issue comments...");
        final ApplicationUser user = getLoggedInUser();
        log.debug("JIRA user: " + (user == null ? null : user.getName()));
        List<Comment> res = new ArrayList<>();
        if (cols[0] != null) {
            log.debug("comment id is not null: " + cols[0].toString());
            Comment c = commentManager.getCommentById(new Long(cols[0].toString()));
            if (c == null) {
                log.debug("comment not found for the given id");
                return rs;
            }
            log.debug("getting the issue for the given comment");
            Issue issue = PluginUtils.getCachedIssueById(conn, c.getIssue().getId());
            if (null == issue) {
                log.debug("Issue for the comment id not found: " + cols[0].toString());
                return rs;
            }
            log.debug("Comment OK: adding it to the cache");
            res.add(c);
        } else if (cols[1] != null) {
            log.debug("The issue id is not null: " + cols[1].toString());
            final Issue issue = PluginUtils.getCachedIssueById(conn, new Long(cols[1].toString()));
            if (issue == null) {
                log.debug("Issue not found");
                return rs;
            }
            log.debug("Issue found. Adding all its comment to the cache");
            res.addAll(commentManager.getComments(issue));
        } else {
            log.debug("No keys as conditions: getting all the demo issues");
            throwNoIndexException("PUBLIC.ISSUECOMMENTS", conn);
        }
        log.debug("The application user: " + (user == null ? null : user.getUsername()));
        log.debug("adding all the cached  comments into the resultset");
        for (Comment c : res) {
            final ApplicationUser updater = c.getUpdateAuthorApplicationUser();
            final String updaterName = updater == null ? null : updater.getName();
            final ApplicationUser appUserAuthor = c.getAuthorApplicationUser();
            final String author = appUserAuthor == null ? null : appUserAuthor.getName();
            final Project p = c.getIssue() == null ? null : c.getIssue().getProjectObject();
            final Long roleId = c.getRoleLevelId();
            // A comment without a role level is shown to everyone. A role-restricted comment is
            // shown to its author, to a project administrator or global admin, or to a member of
            // that role in the issue's project. With no logged-in user it stays hidden.
            boolean canView = (roleId == null);
            if (user != null) {
                if (!canView) {
                    canView = user.getName().equals(author);
                }
                if (!canView && p != null) {
                    canView = hasProjectAdminPermission(conn, p, user);
                }
                if (!canView && p != null && roleId != null) {
                    canView = projectRoleManager.isUserInProjectRole(user, projectRoleManager.getProjectRole(roleId), p);
                }
            }
            if (!canView) {
                continue;
            }
            final Issue issue = c.getIssue();
            // BODY is rendered through the wiki renderer by getText, and CREATED and UPDATED are
            // converted with date2Timestamp.
            rs.addRow(new Object[]{c.getId(), issue.getId(), author, date2Timestamp(c.getCreated()), updaterName, date2Timestamp(c.getUpdated()), getText(c.getBody()), c.getRoleLevelId()});
        }
        return rs;
    }

    /**
     * ISSUEID is required. Each voter user name of a visible issue becomes one row.
     */
    public static java.sql.ResultSet getIssueVoters(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
        List<ImmutablePair<Issue, String>> res = new ArrayList<>();
        if (cols[0] != null) {
            final Issue issue = PluginUtils.getCachedIssueById(conn, new Long(cols[0].toString()));
            if (issue == null) {
                return rs;
            }
            for (String userName : voteManager.getVoterUsernames(issue)) {
                res.add(new ImmutablePair<>(issue, userName));
            }
        } else {
            throwNoIndexException("PUBLIC.ISSUEVOTERS", conn);
        }
        for (ImmutablePair<Issue, String> x : res) {
            rs.addRow(new Object[]{x.left.getId(), x.right});
        }
        return rs;
    }

    /**
     * ISSUEID is required. Each current watcher user name of a visible issue becomes one row.
     */
    public static java.sql.ResultSet getIssueWatchers(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
        List<ImmutablePair<Issue, String>> res = new ArrayList<>();
        if (cols[0] != null) {
            final Issue issue = PluginUtils.getCachedIssueById(conn, new Long(cols[0].toString()));
            if (issue == null) {
                return rs;
            }
            for (String userName : watcherManager.getCurrentWatcherUsernames(issue)) {
                res.add(new ImmutablePair<>(issue, userName));
            }
        } else {
            throwNoIndexException("PUBLIC.ISSUEWATCHERS", conn);
        }
        for (ImmutablePair<Issue, String> x : res) {
            rs.addRow(new Object[]{x.left.getId(), x.right});
        }
        return rs;
    }

    /**
     * ISSUEID is required. Labels are read by issue id from labelManager, and the returned Set
     * gives one row per label.
     */
    public static java.sql.ResultSet getIssueLabels(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
        List<ImmutablePair<Issue, String>> res = new ArrayList<>();
        if (cols[0] != null) {
            final Issue issue = PluginUtils.getCachedIssueById(conn, new Long(cols[0].toString()));
            if (issue == null) {
                return rs;
            }
            final Set<Label> labels = labelManager.getLabels(issue.getId());
            for (Label l : labels) {
                res.add(new ImmutablePair<>(issue, l.getLabel()));
            }
        } else {
            throwNoIndexException("PUBLIC.ISSUELABELS", conn);
        }
        for (ImmutablePair<Issue, String> issueLabel : res) {
            rs.addRow(new Object[]{issueLabel.left.getId(), issueLabel.right});
        }
        return rs;
    }

    /**
     * An ID filter returns one status, otherwise all statuses are listed. SEQUENCE is narrowed
     * with shortValue() before it goes into the BIGINT column, and CATEGORYID is the id of the
     * status's category.
     */
    public static java.sql.ResultSet getIssueStatuses(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
        List<Status> res = new ArrayList<>();
        if (cols[0] != null) {
            final Status status = statusManager.getStatus(cols[0].toString());
            if (status == null) {
                return rs;
            }
            res.add(status);
        } else {
            res.addAll(statusManager.getStatuses());
        }
        for (Status s : res) {
            StatusCategory sc = s.getStatusCategory();
            rs.addRow(new Object[]{s.getId(), s.getName(), s.getDescription(), s.getSequence().shortValue(), sc.getId()});
        }
        return rs;
    }

    /**
     * Tries ID, then KEY, then NAME, and otherwise lists all categories. A lookup that finds
     * nothing gives no rows. ALIAS is the category's primary alias.
     */
    public static java.sql.ResultSet getStatusCategoryDefinitions(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
        List<StatusCategory> res = new ArrayList<>();
        if (cols[0] != null) {
            StatusCategory sc = statusCategoryManager.getStatusCategory(new Long(cols[0].toString()));
            if (sc != null) {
                res.add(sc);
            }
        } else if (cols[1] != null) {
            StatusCategory sc = statusCategoryManager.getStatusCategoryByKey(cols[1].toString());
            if (sc != null) {
                res.add(sc);
            }
        } else if (cols[2] != null) {
            StatusCategory sc = statusCategoryManager.getStatusCategoryByName(cols[2].toString());
            if (sc != null) {
                res.add(sc);
            }
        } else {
            res.addAll(statusCategoryManager.getStatusCategories());
        }
        for (StatusCategory sc : res) {
            rs.addRow(new Object[]{sc.getId(), sc.getKey(), sc.getName(), sc.getPrimaryAlias(), sc.getColorName()});
        }
        return rs;
    }

    /**
     * Appends pc to the list kept for issueId, creating the list on first use, so one issue can
     * collect several components.
     */
    private static void addComponentToResults(Long issueId, ProjectComponent pc, Map<Long, List<ProjectComponent>> res) {
        List<ProjectComponent> pcs = res.get(issueId);
        if (pcs == null) {
            pcs = new ArrayList<>();
            res.put(issueId, pcs);
        }
        pcs.add(pc);
    }

    /**
     * PROJECTCOMPONENTID in cols[1] is tried before ISSUEID in cols[0]. A component found through
     * projectComponentService expands to every issue id that has it, while an issue expands to its
     * own components. Rows come out grouped by issue id in HashMap order, so their order is not
     * fixed.
     */
    public static java.sql.ResultSet getIssueComponents(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
        Map<Long, List<ProjectComponent>> res = new HashMap<>();
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        if (cols[1] != null) {
            Long compId = new Long(cols[1].toString());
            ErrorCollection err = new SimpleErrorCollection();
            ProjectComponent pc = projectComponentService.find(user, err, compId);
            if (pc == null) {
                return rs;
            }
            Collection<Long> issues = projectComponentManager.getIssueIdsWithComponent(pc);
            for (Long issueId : issues) {
                addComponentToResults(issueId, pc, res);
            }
        } else if (cols[0] != null) {
            final Issue issue = PluginUtils.getCachedIssueById(conn, new Long(cols[0].toString()));
            if (issue == null) {
                return rs;
            }
            for (ProjectComponent pc : issue.getComponents()) {
                addComponentToResults(issue.getId(), pc, res);
            }
        } else {
            throwNoIndexException("PUBLIC.ISSUECOMPONENTS", conn);
        }
        for (Map.Entry<Long, List<ProjectComponent>> entry : res.entrySet()) {
            for (ProjectComponent pc : entry.getValue()) {
                rs.addRow(new Object[]{entry.getKey(), pc.getId()});
            }
        }
        return rs;
    }

    /**
     * cols follows ISSUEID, VERSIONID, RELATION. RELATION, matched in any letter case, limits the
     * output to AFFECTS or FIXES, and any other value gives no rows. For example, RELATION fixes
     * with ISSUEID set gives only fix-version rows for that issue.
     */
    public static java.sql.ResultSet getIssueVersions(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
        final String FIXES = "FIXES";
        final String AFFECTS = "AFFECTS";
        List<ImmutablePair<Issue, Version>> versionsAffects = new ArrayList<>();
        List<ImmutablePair<Issue, Version>> versionsFixes = new ArrayList<>();
        boolean affects = true;
        boolean fixes = true;
        boolean jql = false;
        if (cols[2] != null) {
            final String relation = cols[2].toString();
            affects = relation.equalsIgnoreCase(AFFECTS);
            fixes = relation.equalsIgnoreCase(FIXES);
            if (!affects && !fixes) {
                return rs;
            }
        }
        if (cols[0] != null) {
            Issue issue = PluginUtils.getCachedIssueById(conn, new Long(cols[0].toString()));
            if (issue == null) {
                return rs;
            }
            if (affects) {
                for (final Version v : versionManager.getAffectedVersionsFor(issue)) {
                    versionsAffects.add(new ImmutablePair<>(issue, v));
                }
            }
            if (fixes) {
                for (final Version v : versionManager.getFixVersionsFor(issue)) {
                    versionsFixes.add(new ImmutablePair<>(issue, v));
                }
            }
        } else if (cols[1] != null) {
            // A version lookup expands to every issue that lists the version as affected or fixed,
            // and each of those is filtered below.
            Version v = versionManager.getVersion(new Long(cols[1].toString()));
            if (v == null) {
                return rs;
            }
            if (affects) {
                Collection<Issue> affectedIssues = versionManager.getIssuesWithAffectsVersion(v);
                for (Issue issue : affectedIssues) {
                    versionsAffects.add(new ImmutablePair<>(issue, v));
                }
            }
            if (fixes) {
                Collection<Issue> fixedIssues = versionManager.getIssuesWithFixVersion(v);
                for (Issue issue : fixedIssues) {
                    versionsFixes.add(new ImmutablePair<>(issue, v));
                }
            }
        } else {
            throwNoIndexException("PUBLIC.ISSUEVERSIONS", conn);
        }
        // jql stays false in this method, so every pair, including those found by version, must
        // pass the cached issue lookup before it becomes a row.
        for (ImmutablePair<Issue, Version> p : versionsAffects) {
            if (!jql) {
                final Issue issue = PluginUtils.getCachedIssueById(conn, p.left.getId());
                if (issue == null) {
                    continue;
                }
            }
            rs.addRow(new Object[]{p.left.getId(), p.right.getId(), AFFECTS});
        }
        for (ImmutablePair<Issue, Version> p : versionsFixes) {
            if (!jql) {
                final Issue issue = PluginUtils.getCachedIssueById(conn, p.left.getId());
                if (issue == null) {
                    continue;
                }
            }
            rs.addRow(new Object[]{p.left.getId(), p.right.getId(), FIXES});
        }
        return rs;
    }

    /**
     * Looks up a type by its key in cols[0], or lists every type, giving key, name and description
     * rows.
     */
    public static java.sql.ResultSet getCustomFieldTypes(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
        List<CustomFieldType<?, ?>> res = new ArrayList<>();
        if (cols[0] != null) {
            final CustomFieldType<?, ?> cft = customFieldManager.getCustomFieldType(cols[0].toString());
            if (cft == null) {
                return rs;
            }
            res.add(cft);
        } else {
            res.addAll(customFieldManager.getCustomFieldTypes());
        }
        for (CustomFieldType<?, ?> cft : res) {
            rs.addRow(new Object[]{cft.getKey(), cft.getName(), cft.getDescription()});
        }
        return rs;
    }

    /**
     * Ignores cols and lists only the global custom fields, with their id, name, description,
     * scope flags and type key.
     */
    public static java.sql.ResultSet getGlobalCustomFields(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
        for (CustomField cf : customFieldManager.getGlobalCustomFieldObjects()) {
            rs.addRow(new Object[]{cf.getId(), cf.getName(), cf.getDescription(), cf.isGlobal(), cf.isEnabled(), cf.isEditable(), cf.isAllIssueTypes(), cf.isAllProjects(), cf.getCustomFieldType().getKey()});
        }
        return rs;
    }

    /**
     * Runs jql as the logged-in user and returns the matching issues. Order: a null jql goes to
     * throwNoIndexException, blank text is refused, then the query is parsed, validated and
     * searched with the page size from getMaxResultsForUser. An unparsable query raises an
     * SQLException carrying the parse errors, and a SearchException is wrapped in one. tableName
     * is used only to name the table in that no-index call.
     */
    @SuppressWarnings("unchecked")
    protected static List<Issue> executeJQL(String tableName, Connection conn, String jql) throws SQLException {
        if (jql == null) {
            throwNoIndexException("PUBLIC." + tableName, conn);
        }
        if ((jql != null) && jql.trim().equals("")) {
            throw new SQLException("Empty JQLs are not allowed.");
        }
        final ApplicationUser user = getLoggedInUser();
        SearchService.ParseResult parseResult = searchService.parseQuery(user, jql);
        if (parseResult.isValid()) {
            try {
                // A SearchRequest is built from the parsed query so that validateQuery can be
                // given its query and id. Any validation error message ends the search with an
                // SQLException.
                SearchRequest searchRequest = searchRequestFactory.createFromQuery(null, user, parseResult.getQuery());
                MessageSet messageSet = searchService.validateQuery(user, searchRequest.getQuery(), searchRequest.getId());
                if (messageSet.hasAnyErrors()) {
                    throw new SQLException(messageSet.toString());
                }
                SearchResults results = searchService.search(user, parseResult.getQuery(), new PagerFilter(getMaxResultsForUser(user, "ISSUES")));
                try {
                    // SearchResults is read by reflection: getIssues is tried first and getResults
                    // second, so whichever method the running SearchResults class offers supplies
                    // the list. If neither works, the failure becomes a SearchException and then
                    // an SQLException.
                    return (List<Issue>) ReflectionUtils.invokeMethod(results.getClass(), "getIssues", null, results, null);
                } catch (Exception e) {
                    try {
                        return (List<Issue>) ReflectionUtils.invokeMethod(results.getClass(), "getResults", null, results, null);
                    } catch (Exception e1) {
                        throw new SearchException("The issues could not be recovered.");
                    }
                }
            } catch (SearchException e) {
                throw new SQLException(e);
            }
        }
        throw new SQLException(parseResult.getErrors().toString());
    }

    /**
     * @return the page size used for JQL searches; currently always unlimited
     */
    private static int getMaxResultsForUser(ApplicationUser user, String table) {
        return PagerFilter.getUnlimitedFilter().getMax();
    }

    /**
     * Uses Jericho's TextExtractor to drop markup and keep the text content. A null input gives
     * null.
     */
    public static String html2text(String html) {
        if (html == null) {
            return null;
        }
        Source source = new Source(html);
        return source.getTextExtractor().toString();
    }

    /**
     * Global administrators pass without a project check. Anyone else needs ADMINISTER_PROJECTS on
     * p.
     */
    private static boolean hasProjectAdminPermission(Connection conn, Project p, ApplicationUser user) {
        if (isAdmin()) {
            return true;
        }
        return permissionManager.hasPermission(ProjectPermissions.ADMINISTER_PROJECTS, p, user);
    }

    /**
     * The same global USER_PICKER permission that getUsers accepts. getUserAvatars uses it to
     * choose between listing all users and listing only the caller.
     */
    private static boolean canPickUsers(ApplicationUser appUser) {
        return globalPermissionManager.hasPermission(GlobalPermissionKey.USER_PICKER, appUser);
    }

    /**
     * Conditions come from ISSUEID in cols[0], USERNAME in cols[2] and FIELD in cols[3]. They go
     * into one ofbiz findByAnd on ChangeGroupChangeItemView, so every given condition must hold.
     * An unknown user name gives no rows, and with no condition at all throwNoIndexException is
     * called.
     */
    public static java.sql.ResultSet getIssueChanges(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
        final Long issueId = cols[0] == null ? null : new Long(cols[0].toString());
        final String username = cols[2] == null ? null : cols[2].toString();
        final Map<String, Object> conditions = new HashMap<>();
        if (issueId != null) {
            conditions.put("issue", issueId);
        }
        if (username != null) {
            ApplicationUser user = UserUtils.getUser(username);
            if (user == null) {
                return rs;
            }
            // The query matches authors by user key, so the user name is translated to the key
            // before the view is searched.
            conditions.put("author", user.getKey());
        }
        final String fieldName = cols[3] == null ? null : cols[3].toString();
        if (fieldName != null) {
            conditions.put("field", fieldName);
        }
        if (conditions.size() == 0) {
            throwNoIndexException("PUBLIC.ISSUECHANGES", conn);
        }
        List<?> changeItemsForFieldGVs = ofbizDelegator.findByAnd("ChangeGroupChangeItemView", ImmutableMap.copyOf(conditions));
        if (changeItemsForFieldGVs.isEmpty()) {
            return rs;
        }
        // Author keys are resolved once per call and remembered. A key with no matching user is
        // shown as the key itself.
        Map<String, String> cacheUserKeys = new HashMap<>();
        for (Object obj : changeItemsForFieldGVs) {
            GenericValue changeItemGV = (GenericValue) obj;
            final Long changedIssueId = xToLong(changeItemGV.get("issue"));
            final Issue changedIssue = PluginUtils.getCachedIssueById(conn, changedIssueId);
            // Change items of issues that fail the cached issue lookup are skipped, so a USERNAME
            // or FIELD query cannot reveal hidden issues.
            if (changedIssue == null) {
                continue;
            }
            final String userKey = changeItemGV.getString("author");
            String authorName = cacheUserKeys.get(userKey);
            if (authorName == null) {
                ApplicationUser author = userManager.getUserByKey(userKey);
                if (author == null) {
                    authorName = userKey;
                } else {
                    authorName = author.getUsername();
                }
                cacheUserKeys.put(userKey, authorName);
            }
            String oldValue = changeItemGV.getString("oldvalue");
            String newValue = changeItemGV.getString("newvalue");
            final String field = changeItemGV.get("field").toString();
            // For assignee and reporter changes, the old and new values are passed through
            // getCachedUsernameByKey, so those rows show user names. Other fields keep their raw
            // values.
            if (field.equals("assignee") || field.equals("reporter")) {
                oldValue = PluginUtils.getCachedUsernameByKey(conn, oldValue);
                newValue = PluginUtils.getCachedUsernameByKey(conn, newValue);
            }
            // ID is the change group id, so items changed together share one ID value.
            rs.addRow(new Object[]{
                    changedIssueId,
                    changeItemGV.get("changegroupid"),
                    authorName,
                    field,
                    changeItemGV.getTimestamp("created"),
                    oldValue,
                    newValue,
                    changeItemGV.getString("oldstring"),
                    changeItemGV.getString("newstring")
            });
        }
        return rs;
    }


    /**
     * ISSUEID is required, and DIRECTION in cols[1] can limit rows to inward or outward links. The
     * link collection is read for the current user. For each link type, the outward and inward
     * linked issues give one row each, with CHILDISSUEID set to the other issue.
     */
    public static java.sql.ResultSet getIssueLinks(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
        ApplicationUser user = getLoggedInUser();
        List<Issue> res = new ArrayList<>();
        if (cols[0] != null) {
            Issue issue = PluginUtils.getCachedIssueById(conn, new Long(cols[0].toString()));
            if (issue == null) {
                return rs;
            }
            res.add(issue);
        } else {
            throwNoIndexException("PUBLIC.ISSUELINKS", conn);
        }
        for (Issue issue : res) {
            String direction = null;
            if (cols[1] != null) {
                direction = cols[1].toString();
            }
            LinkCollection linkCollection = issueLinkManager.getLinkCollection(issue, user, true);
            Set<IssueLinkType> linkTypes = linkCollection.getLinkTypes();
            if (linkTypes == null) {
                continue;
            }
            for (IssueLinkType issueLinkType : linkTypes) {
                /* proccessing outward and inward directions */
                boolean outward = true;
                boolean inward = true;
                // The match is exact and case-sensitive. inward or outward selects one side, and
                // any other text selects neither, so the issue gives no rows.
                if (direction != null) {
                    inward = direction.equals("inward");
                    outward = direction.equals("outward");
                }
                if (outward) {
                    List<Issue> outwardLinkedIssues = linkCollection.getOutwardIssues(issueLinkType.getName());
                    if (outwardLinkedIssues != null) {
                        for (Issue linkedIssue : outwardLinkedIssues) {
                            rs.addRow(new Object[]{issue.getId(), "outward", issueLinkType.getId(), linkedIssue.getId()});
                        }
                    }
                }
                if (inward) {
                    List<Issue> inwardLinkedIssues = linkCollection.getInwardIssues(issueLinkType.getName());
                    if (inwardLinkedIssues != null) {
                        for (Issue linkedIssue : inwardLinkedIssues) {
                            rs.addRow(new Object[]{issue.getId(), "inward", issueLinkType.getId(), linkedIssue.getId()});
                        }
                    }
                }
            }
        }
        return rs;
    }


    /**
     * cols follows PARENTID, SUBTASKID. With both, the pair must really be parent and child, and
     * then all of the parent's subtasks are listed. With PARENTID alone, the parent's subtasks are
     * listed. With SUBTASKID alone, the subtasks of its parent are listed, meaning the subtask and
     * its siblings. Each subtask must pass the cached issue lookup before it becomes a row.
     */
    public static java.sql.ResultSet getIssueSubtasks(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
        List<Issue> res = new ArrayList<>();
        Issue parent = null;
        if (cols[0] != null) {
            final Issue issue = PluginUtils.getCachedIssueById(conn, new Long(cols[0].toString()));
            if (issue == null) {
                return rs;
            }
            parent = issue;
        }
        Issue subtask = null;
        if (cols[1] != null) {
            final Issue issue = PluginUtils.getCachedIssueById(conn, new Long(cols[1].toString()));
            if (issue == null) {
                return rs;
            }
            subtask = issue;
        }
        if ((parent != null) && (subtask != null)) {
            if (!parent.getId().equals(subtask.getParentId())) {
                return rs;
            }
            res.add(parent);
        } else if ((parent != null) && (subtask == null)) {
            if ((null != parent.getSubTaskObjects())) {
                res.add(parent);
            }
        } else if ((parent == null) && (subtask != null)) {
            if (null != subtask.getParentObject()) {
                res.add(subtask.getParentObject());
            }
        } else {
            throwNoIndexException("PUBLIC.ISSUESUBTASKS", conn);
        }
        for (Issue issue : res) {
            for (Issue issueSubtask : issue.getSubTaskObjects()) {
                if (PluginUtils.getCachedIssueById(conn, issueSubtask.getId()) == null) {
                    continue;
                }
                rs.addRow(new Object[]{issue.getId(), issueSubtask.getId()});
            }
        }
        return rs;
    }


    /**
     * OLDKEY is required. The old key must first resolve through the cached key lookup.
     * issueManager.findMovedIssue then gives the issue now reached by that key, and its id forms
     * the single row.
     */
    public static java.sql.ResultSet getMovedIssue(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
        if (cols[0] != null) {
            String oldkey = cols[0].toString();
            Issue issueOld = PluginUtils.getCachedIssueByKey(conn, oldkey);
            if (issueOld == null) {
                return rs;
            }
            Issue issue = issueManager.findMovedIssue(oldkey);
            if (issue == null) {
                return rs;
            }
            rs.addRow(new Object[]{oldkey, issue.getId()});
        } else {
            throwNoIndexException("PUBLIC.ISSUEMOVED", conn);
        }
        return rs;
    }


    /**
     * PROJECTID is required, and the project must be visible to the caller. AVATARID is null when
     * the project has no avatar.
     */
    public static java.sql.ResultSet getProjectAvatars(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
        List<Project> projects = new ArrayList<>();
        if (cols[0] != null) {
            long projectId = Long.parseLong(cols[0].toString());
            Project project = getProjectByIdForCurrentUser(projectId);
            if (null == project) {
                return rs;
            }
            projects.add(project);
        } else {
            throwNoIndexException("PUBLIC.PROJECTAVATARS ", conn);
        }
        for (Project p : projects) {
            rs.addRow(new Object[]{p.getId(), p.getAvatar() == null ? null : p.getAvatar().getId()});
        }
        return rs;
    }

    /**
     * USERNAME selects one user. Without it, holders of USER_PICKER get every user and others get
     * only themselves. The URL is the absolute avatar URL at NORMAL size as seen by the caller,
     * and it is null when avatars are disabled.
     */
    public static java.sql.ResultSet getUserAvatars(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
        Collection<ApplicationUser> users = new ArrayList<>();
        final ApplicationUser appUser = getLoggedInUser();
        if (cols[0] != null) {
            final ApplicationUser u = UserUtils.getUser(cols[0].toString());
            if (u == null) {
                return rs;
            }
            users.add(u);
        } else {
            if (canPickUsers(appUser)) {
                users.addAll(UserUtils.getAllUsers());
            } else {
                users.add(appUser);
            }
        }
        for (ApplicationUser user : users) {
            URI avatarUrl = null;
            try {
                avatarUrl = avatarService.getAvatarAbsoluteURL(appUser, user, Avatar.Size.NORMAL);
            } catch (AvatarsDisabledException e) {
            }
            rs.addRow(new Object[]{user.getName(), avatarUrl == null ? null : avatarUrl.toString()});
        }
        return rs;
    }

    /**
     * ID in cols[0] or ISSUEID in cols[1] is required. A result that remoteIssueLinkService
     * reports as not valid gives no rows instead of an error.
     */
    public static java.sql.ResultSet getIssueRemoteLinks(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
        final ApplicationUser user = getLoggedInUser();
        List<RemoteIssueLink> res = new ArrayList<>();
        if (cols[0] != null) {
            long id = Long.parseLong(cols[0].toString());
            RemoteIssueLinkService.RemoteIssueLinkResult ret = remoteIssueLinkService.getRemoteIssueLink(user, id);
            if (ret.isValid()) {
                res.add(ret.getRemoteIssueLink());
            }
        } else if (cols[1] != null) {
            long issueId = Long.parseLong(cols[1].toString());
            final Issue issue = PluginUtils.getCachedIssueById(conn, issueId);
            RemoteIssueLinkService.RemoteIssueLinkListResult ret = remoteIssueLinkService.getRemoteIssueLinksForIssue(user, issue);
            if (ret.isValid()) {
                res.addAll(getRemoteIssueLinksFromResult(ret));
            }
        } else {
            throwNoIndexException("PUBLIC.ISSUEREMOTELINKS", conn);
        }
        for (RemoteIssueLink x : res) {
            rs.addRow(new Object[]{x.getId(), x.getIssueId(), x.getGlobalId(), x.getTitle(), x.getSummary(), x.getUrl(), x.getRelationship(), x.getIconUrl(), x.getIconTitle(), x.getApplicationName(), x.getApplicationType(), x.getStatusIconLink(), x.getStatusIconUrl(), x.getStatusIconTitle(), x.isResolved()});
        }
        return rs;
    }

    /**
     * Repeats the validity check, so an invalid result yields an empty list.
     */
    private static List<RemoteIssueLink> getRemoteIssueLinksFromResult(RemoteIssueLinkService.RemoteIssueLinkListResult result) {
        if (result.isValid()) {
            return result.getRemoteIssueLinks();
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * get the details for the custom fields
     */
    public static java.sql.ResultSet getCustomFieldDefinitions(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
        // ID in cols[0] is tried before NAME in cols[1]. Those lookups work for any user but fill
        // DESCRIPTION only for administrators. With no filter, only administrators get the full
        // list, and other users get no rows.
        if (null != cols[0]) {
            getCustomFieldDefinitionById(new Long(cols[0].toString()), rs);
            return rs;
        } else if (null != cols[1]) {
            getCustomFieldDefinitionByName(cols[1].toString(), rs);
            return rs;
        } else if (isAdmin()) {
            getAllCustomFieldDefinitions(rs);
        }
        return rs;
    }

    /**
     * Adds nothing when the id is unknown. TYPE is the type's display name, not its key.
     */
    private static void getCustomFieldDefinitionById(Long customFieldId, SimpleResultSet rs) {
        CustomField customField = customFieldManager.getCustomFieldObject(customFieldId);
        if (null != customField) {
            rs.addRow(new Object[]{customField.getIdAsLong(),
                    customField.getName(),
                    customField.getCustomFieldType().getName(),
                    isAdmin() ? customField.getDescription() : null});
        }
    }

    /**
     * Same row shape as the id lookup. An unknown name adds nothing.
     */
    private static void getCustomFieldDefinitionByName(String customFieldName, SimpleResultSet rs) {
        CustomField customField = customFieldManager.getCustomFieldObjectByName(customFieldName);
        if (null != customField) {
            rs.addRow(new Object[]{customField.getIdAsLong(),
                    customField.getName(),
                    customField.getCustomFieldType().getName(),
                    isAdmin() ? customField.getDescription() : null});
        }
    }

    /**
     * Lists every custom field with its description. getCustomFieldDefinitions calls it only for
     * administrators.
     */
    private static void getAllCustomFieldDefinitions(SimpleResultSet rs) {
        List<CustomField> lCustomField = customFieldManager.getCustomFieldObjects();
        for (CustomField customField : lCustomField) {
            rs.addRow(new Object[]{customField.getIdAsLong(),
                    customField.getName(),
                    customField.getCustomFieldType().getName(),
                    customField.getDescription()});
        }
    }

    /**
     * Fails with an SQLException when issue linking is disabled, and otherwise lists the link
     * types returned for the current user. cols is ignored.
     */
    public static java.sql.ResultSet getIssueLinkDefinitions(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
        validateLinkingEnable();
        getAllIssueLinkDefinitions(rs);
        return rs;
    }

    private static void validateLinkingEnable() throws SQLException {
        if (!issueLinkManager.isLinkingEnabled()) {
            throw new SQLException("Issues linking is not enabled on the JIRA instance");
        }
    }

    /**
     * A null or invalid service outcome gives no rows instead of an error.
     */
    private static void getAllIssueLinkDefinitions(SimpleResultSet rs) throws SQLException {
        ServiceOutcome<Collection<IssueLinkType>> results = issueLinkTypeService.getIssueLinkTypes(getLoggedInUser());
        if ((null != results) && results.isValid()) {
            for (IssueLinkType issueLinkType : results.getReturnedValue()) {
                rs.addRow(new Object[]{issueLinkType.getId(),
                        issueLinkType.getName(),
                        issueLinkType.getOutward(),
                        issueLinkType.getInward()});
            }
        }
    }

    /**
     * ISSUEID is required. The rows are built by getIssueTimeInStatusByIssueId, which adds nothing
     * for an issue that fails the cached lookup.
     */
    public static java.sql.ResultSet getIssueTimeInStatus(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
        if (null != cols[0]) {
            getIssueTimeInStatusByIssueId(conn, new Long(cols[0].toString()), rs);
            return rs;
        }
        throwNoIndexException("PUBLIC.ISSUESTATUSTRANSITIONS", conn);
        return rs;
    }

    /**
     * Emits one row per status change, with INTERVALTIME being the milliseconds spent in the
     * previous status, plus a closing row for the current status. Example: created at t, changed
     * at t+10 and t+25, read at t+40, gives intervals 10 and 15, then a closing row with ID and
     * TOSTATUSID set to -1, FROMSTATUSID set to the current status, and interval 15. An issue with
     * no changes gets only a closing row, timed from creation and credited to the reporter.
     */
    private static void getIssueTimeInStatusByIssueId(Connection conn, Long issueId, SimpleResultSet rs) {
        Issue issue = PluginUtils.getCachedIssueById(conn, issueId);
        if (issue == null) {
            return;
        }
        List<ExpertChangeItemBean> changes = getIssuesStatusChangeBeans(issue);
        if (null != changes && !changes.isEmpty()) {
            Long interval = 0L;
            ExpertChangeItemBean expertChangeItemBean = null;
            for (int i = 0; i < changes.size(); i++) {
                expertChangeItemBean = changes.get(i);
                if (i == 0) {
                    // The first change is measured from issue creation, since no earlier change
                    // marks when the first status began.
                    interval = expertChangeItemBean.getCreated().getTime() - issue.getCreated().getTime();
                } else {
                    interval = expertChangeItemBean.getCreated().getTime() - changes.get(i - 1).getCreated().getTime();
                }
                rs.addRow(new Object[]{//"ISSUEID"
                        issue.getId(),
                        //"ID"
                        expertChangeItemBean.getId(),
                        //"PERFORMER",
                        PluginUtils.getCachedUsernameByKey(conn, expertChangeItemBean.getAuthor()),
                        //"PERFORMEDON",
                        expertChangeItemBean.getCreated(),
                        //"FROMSTATUSID",
                        expertChangeItemBean.getFrom(),
                        //"TOSTATUSID",
                        expertChangeItemBean.getTo(),
                        //"INTERVALTIME",
                        interval,
                        expertChangeItemBean.getFromString(),
                        expertChangeItemBean.getToString()});
            }
            // The closing row's interval runs to the current clock time, so it grows between
            // calls.
            rs.addRow(new Object[]{
                    //"ISSUEID"
                    issue.getId(),
                    //"ID"
                    -1,
                    //"PERFORMER",
                    null,
                    //"PERFORMEDON",
                    null,
                    //"FROMSTATUSID",
                    issue.getStatus().getId(),
                    //"TOSTATUSID",
                    -1,
                    //"INTERVALTIME",
                    Calendar.getInstance().getTimeInMillis() - changes.get(changes.size() - 1).getCreated().getTime(),
                    issue.getStatus().getName(),
                    null});
        } else {
            rs.addRow(new Object[]{
                    //"ISSUEID"
                    issue.getId(),
                    //"ID"
                    -1,
                    //"PERFORMER",
                    getUsername((issue.getReporter())),
                    //"PERFORMEDON",
                    issue.getCreated(),
                    //"FROMSTATUSID",
                    issue.getStatus().getId(),
                    //"TOSTATUSID",
                    -1,
                    //"INTERVALTIME",
                    Calendar.getInstance().getTimeInMillis() - issue.getCreated().getTime(),
                    issue.getStatus().getName(),
                    null});

        }
    }

    /**
     * Reads the issue's status change items ordered by created, then by changeitemid, which is the
     * order the interval arithmetic relies on. Each bean's id is the group column when present,
     * and changegroupid otherwise. A null issue gives null, not an empty list.
     */
    private static final List<ExpertChangeItemBean> getIssuesStatusChangeBeans(Issue issue) {
        List<ExpertChangeItemBean> changeItemsForField = null;
        if (null != issue) {
            List<?> changeItemsForFieldGVs = ComponentAccessor.getOfBizDelegator().findByAnd("ChangeGroupChangeItemView", ImmutableMap.of("issue", issue.getId(), "field", "status"), ImmutableList.of("created ASC", "changeitemid ASC"));

            changeItemsForField = new ArrayList<>(
                    changeItemsForFieldGVs.size());

            Iterator<?> changeItemsForFieldGVsIterator = changeItemsForFieldGVs.iterator();
            while (changeItemsForFieldGVsIterator.hasNext()) {
                GenericValue changeItemGV = (GenericValue) changeItemsForFieldGVsIterator.next();
                changeItemsForField.add(new ExpertChangeItemBean(null != changeItemGV.getLong("group") ? changeItemGV.getLong("group") : changeItemGV.getLong("changegroupid"), changeItemGV.getString("author"), changeItemGV.getString("fieldtype"), changeItemGV.getString("field"), changeItemGV.getString("oldvalue"), changeItemGV.getString("oldstring"), changeItemGV.getString("newvalue"), changeItemGV.getString("newstring"), changeItemGV.getTimestamp("created")));
            }
        }
        return changeItemsForField;
    }

    @SuppressWarnings("unchecked")
    public static java.sql.ResultSet getCustomFieldOptions(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
        // CUSTOMFIELDID in cols[0] lists that field's options. With no id, Jira administrators get
        // the options of every custom field, and anyone else goes to throwNoIndexException.
        if (null != cols[0]) {
            getCustomFieldOptionsByCustomfieldId(new Long(cols[0].toString()), rs);
            return rs;
        } else if (PermissionsHelper.isCurrentUserJiraAdministrator()) {
            getCustomfieldOptionsForAllCustomFields(rs);
            return rs;
        }
        throwNoIndexException("PUBLIC.ISSUECUSTOMFIELDOPTIONS", conn);
        return rs;
    }

    @SuppressWarnings("unchecked")
    private static void getCustomFieldOptionsByCustomfieldId(Long customfieldId, SimpleResultSet rs) throws SQLException {
        // An unknown id throws through getCustomFieldById. Options come from the single config of
        // the first configuration scheme, and other schemes are not read. A parent with child
        // options produces one row per child, so parent A with children A1 and A2 gives two rows
        // that both carry A's id and value.
        CustomField cf = getCustomFieldById(customfieldId);
        if (cf.getConfigurationSchemes().isEmpty()) {
            // A field with no configuration scheme has no options.
            return;
        }
        Options options = optionsManager.getOptions(cf.getConfigurationSchemes().listIterator().next().getOneAndOnlyConfig());

        for (Option option : options) {
            if (null != option.getChildOptions() && !option.getChildOptions().isEmpty()) {
                for (Option suboption : option.getChildOptions()) {
                    rs.addRow(new Object[]{customfieldId, option.getOptionId(),
                            option.getDisabled(),
                            option.getValue(),
                            suboption.getOptionId(),
                            suboption.getDisabled(),
                            null != suboption.getParentOption() ? suboption.getParentOption().getOptionId() : null,
                            suboption.getValue()});
                }
            } else {
                rs.addRow(new Object[]{customfieldId, option.getOptionId(),
                        option.getDisabled(),
                        option.getValue(),
                        null,
                        null,
                        null,
                        null});
            }
        }
    }

    /**
     * Never returns null: a null id or an unknown field raises an SQLException with a message, and
     * the callers let it propagate.
     */
    private static CustomField getCustomFieldById(Long customFieldId) throws SQLException {
        CustomField cf = null;
        if (null != customFieldId) {
            cf = customFieldManager.getCustomFieldObject(new Long(customFieldId.longValue()));
            if (null == cf) {
                throw new SQLException("Not exist custom field with id " + customFieldId);
            }
        } else {
            throw new SQLException("Identificator of custom field is necessary.");
        }
        return cf;
    }

    @SuppressWarnings("unchecked")
    private static void getCustomfieldOptionsForAllCustomFields(SimpleResultSet rs) throws SQLException {
        // Visits every custom field. Fields without a configuration scheme add no rows.
        for (CustomField customfield : customFieldManager.getCustomFieldObjects()) {
            getCustomFieldOptionsByCustomfieldId(customfield.getIdAsLong(), rs);
        }
    }

    public static java.sql.ResultSet getCustomFieldIssueValues(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
        // ISSUEID with CUSTOMFIELDID reads one field of one issue, and ISSUEID alone reads every
        // custom field. CUSTOMFIELDID alone, or no filter, goes to throwNoIndexException.
        if (null != cols[0] && null != cols[1]) {
            getCustomFieldValueByIssueIdAndCfId(conn, new Long(cols[0].toString()), new Long(cols[1].toString()), rs);
            return rs;
        } else if (null != cols[0]) {
            getAllCustomFieldValuesByIssueId(conn, new Long(cols[0].toString()), rs);
            return rs;
        }
        throwNoIndexException("PUBLIC.ISSUECUSTOMFIELDVALUES", conn);
        return rs;
    }

    private static void getCustomFieldValueByIssueIdAndCfId(Connection conn, Long issueId, Long customFieldId, SimpleResultSet rs) throws SQLException {
        // Copies the rows prepared by the connection-based overload into rs, in their original
        // order.
        List<Object[]> res = getCustomFieldValueByIssueIdAndCfId(conn, issueId, customFieldId);
        for (Object[] row : res) {
            rs.addRow(row);
        }
    }


    /**
     * Returns rows of ISSUEID, CUSTOMFIELDID, VALUE, OPTIONID, SUBOPTIONID. A field with no value
     * on the issue still gives one row with null value columns, and a field with several values
     * gives one row each. A null issue gives an empty list, and an unknown field id throws. The cf
     * function calls this directly with the issue from its document.
     */
    private static List<Object[]> getCustomFieldValueByIssueIdAndCfId(Issue issue, Long customFieldId) throws SQLException {
        List<Object[]> res = new ArrayList<>();
        if (issue == null) {
            return res;
        }
        CustomField customField = getCustomFieldById(customFieldId);
        if (null != customField) {
            if (customField.hasValue(issue)) {
                List<ValueOptionBean> values = getIssueCustomFieldValue(customField, issue);
                // getCustomFieldValue returns null when the field renders no HTML, and then no row
                // is added at all.
                if (null != values) {
                    for (ValueOptionBean value : values) {
                        final Object x = value.getValue();
                        res.add(new Object[]{issue.getId(),
                                customField.getIdAsLong(),
                                x == null ? null : x.toString(),
                                value.getOptionId(),
                                value.getSubOptionId()});
                    }
                }
            } else {
                res.add(new Object[]{issue.getId(),
                        customField.getIdAsLong(),
                        null,
                        null,
                        null});
            }
        }
        return res;
    }

    /**
     * Resolves the issue through the cached lookup, so an issue that the lookup does not return
     * gives no rows.
     */
    private static List<Object[]> getCustomFieldValueByIssueIdAndCfId(Connection conn, Long issueId, Long customFieldId) throws SQLException {
        List<Object[]> res = new ArrayList<>();
        Issue issue = PluginUtils.getCachedIssueById(conn, issueId);
        if (issue == null) {
            return res;
        }
        return getCustomFieldValueByIssueIdAndCfId(issue, customFieldId);
    }

    /**
     * Unlike the single-field path, value entries whose value is null are skipped here, while
     * fields with no value at all still get an all-null row.
     */
    private static void getAllCustomFieldValuesByIssueId(Connection conn, Long issueId, SimpleResultSet rs) throws SQLException {
        List<CustomField> lCustomField = customFieldManager.getCustomFieldObjects();

        Issue issue = PluginUtils.getCachedIssueById(conn, issueId);
        if (issue == null) {
            return;
        }

        for (CustomField customField : lCustomField) {
            if (customField.hasValue(issue)) {
                List<ValueOptionBean> values = getIssueCustomFieldValue(customField, issue);
                if (null != values) {
                    for (ValueOptionBean value : values) {
                        if (null != value.getValue()) {
                            rs.addRow(new Object[]{
                                    issueId,
                                    customField.getIdAsLong(),
                                    value.getValue().toString(),
                                    value.getOptionId(),
                                    value.getSubOptionId()});
                        }
                    }
                }
            } else {
                rs.addRow(new Object[]{
                        issueId,
                        customField.getIdAsLong(),
                        null,
                        null,
                        null});
            }
        }
    }

    private static List<ValueOptionBean> getIssueCustomFieldValue(CustomField customField, Issue issue) throws SQLException {
        // Wraps the field in a column layout item so that types without special handling can be
        // rendered to HTML and reduced to text.
        return getCustomFieldValue(new ColumnLayoutItemImpl(customField, 1), customField, issue);
    }

    /**
     * Checks run in this order and the first match wins: date fields become java.sql.Date,
     * date-time values pass through, numbers become Double, a single LazyLoadedOption value keeps
     * its option id, multi-selects give one entry per option, and cascading selects give one entry
     * with parent and child ids plus the rendered text. Anything else is rendered to HTML and
     * reduced to text. A null rendering returns null, which the callers check.
     */
    private static List<ValueOptionBean> getCustomFieldValue(ColumnLayoutItem column, CustomField cf, Issue issue) throws SQLException {
        List<ValueOptionBean> values = new ArrayList<>();
        final Object value = issue.getCustomFieldValue(cf);
        CustomFieldType<?, ?> cft = cf.getCustomFieldType();
        if (cft instanceof DateCFType) {
            // Date fields become a java.sql.Date built from date2long's millisecond value. A null
            // value is kept as null.
            values.add(new ValueOptionBean(value == null ? null : new Date(date2long((java.util.Date) value)), null, null));
            return values;
        } else if (cft instanceof DateTimeCFType) {
            values.add(new ValueOptionBean(value, null, null));
            return values;
        } else if (cft instanceof NumberCFType) {
            // Numbers are parsed again from their text into Double, so a stored 5 is read back as
            // 5.0 when VALUE is taken as text.
            values.add(new ValueOptionBean(value == null ? null : new Double(value.toString()), null, null));
            return values;
        } else if (value instanceof LazyLoadedOption) {
            values = getValuesFromLazyLoadedOption((LazyLoadedOption) value);
            return values;
        } else if (cft instanceof MultiSelectCFType) {
            values = getValuesFromMultiSelect((ArrayList<LazyLoadedOption>) value);
            return values;
        } else if (cft instanceof CascadingSelectCFType) {
            String html = column.getHtml(new HashMap(), issue);
            if (html == null) {
                return null;
            }
            values = getValuesFromCascadingSelect((Map<String, Object>) value);
            // The one cascading entry takes its display text from the rendered HTML, since the map
            // supplies only option ids.
            values.get(0).setValue(getTextCF(html));
            return values;
        }
        String html = column.getHtml(new HashMap(), issue);
        if (html == null) {
            return null;
        }
        values.add(new ValueOptionBean(getTextCF(html), null, null));
        return values;
    }

    /**
     * Unescapes the rendered text with SchemaAux.unescape and trims it. A null input is returned
     * unchanged.
     */
    private static String getTextCF(String text) {
        if (text == null) {
            return text;
        }
        return SchemaAux.unescape(text).trim();
    }

    /**
     * Renders wiki markup with the renderer from DBMgr and trims the result, and null stays null.
     * It is used for descriptions, environments and comment bodies.
     */
    private static String getText(String html) {
        if (html == null) {
            return null;
        }
        return DBMgr.getWikiRenderer().render(html, null).trim();
    }

    /**
     * A single option becomes one entry holding its value and option id, with no sub-option.
     */
    private static List<ValueOptionBean> getValuesFromLazyLoadedOption(LazyLoadedOption value) {
        List<ValueOptionBean> values = new ArrayList<>();
        values.add(new ValueOptionBean(value.getValue(), value.getOptionId(), null));
        return values;
    }

    @SuppressWarnings("unchecked")
    private static List<ValueOptionBean> getValuesFromMultiSelect(ArrayList<LazyLoadedOption> value) {
        List<ValueOptionBean> values = new ArrayList<>();
        for (LazyLoadedOption ldo : value) {
            values.add(new ValueOptionBean(ldo.getValue(), ldo.getOptionId(), null));
        }
        return values;
    }

    @SuppressWarnings("unchecked")
    private static List<ValueOptionBean> getValuesFromCascadingSelect(Map<String, Object> value) {
        // The map keeps the parent option under the null key and the child under the key "1". The
        // parent's id fills OPTIONID, and the child's id fills SUBOPTIONID when a child is chosen.
        // The value text is left null for the caller to set.
        List<ValueOptionBean> values = new ArrayList<>();
        ValueOptionBean valueOption = new ValueOptionBean(null, null, null);
        LazyLoadedOption lazyLoadedOption = (LazyLoadedOption) value.get(null);
        valueOption.setOptionId(lazyLoadedOption.getOptionId());
        lazyLoadedOption = (LazyLoadedOption) value.get("1");
        if (null != lazyLoadedOption) {
            valueOption.setSubOptionId(lazyLoadedOption.getOptionId());
        }
        values.add(valueOption);
        return values;
    }


    /**
     * Backs CACHE_FLUSH(). It clears DBCacheMgr's cache for this connection and returns true so
     * that the SQL call has a result.
     */
    public static boolean flush(Connection conn) {
        DBCacheMgr.getInstance().flushCache(conn);
        return true;
    }


    /**
     * Backs CACHE_ENABLE(value). It switches DBCacheMgr caching on or off for this connection and
     * returns true.
     */
    public static boolean cache(Connection conn, boolean value) {
        DBCacheMgr.getInstance().enable(conn, value);
        return true;
    }


    /**
     * Each field function from here on returns null for a null argument, such as a NULL ISSUE
     * value. Otherwise it reads the issue from the wrapper through
     * PluginUtils.getIssueFromDocument.
     */
    public static String getIssueKey(DocumentWrapper document) {
        if (document == null) {
            return null;
        }
        return PluginUtils.getIssueFromDocument(document).getKey();
    }


    /**
     * Returns the assignee's user name as resolved by getUsername.
     */
    public static String getIssueAssignee(DocumentWrapper document) {
        if (document == null) {
            return null;
        }
        Issue i = PluginUtils.getIssueFromDocument(document);
        return getUsername((i.getAssignee()));
    }


    public static Timestamp getIssueCreated(DocumentWrapper document) {
        if (document == null) {
            return null;
        }
        Issue i = PluginUtils.getIssueFromDocument(document);
        return i.getCreated();
    }


    /**
     * Returns the issue's original estimate as Issue.getOriginalEstimate holds it, the same value
     * as the ORIGINALESTIMATE column of ISSUES.
     */
    public static Long getIssueEstimated(DocumentWrapper document) {
        if (document == null) {
            return null;
        }
        Issue i = PluginUtils.getIssueFromDocument(document);
        return i.getOriginalEstimate();
    }


    /**
     * Backs both spent and logged. Returns Issue.getTimeSpent, which is null when no time is
     * recorded.
     */
    public static Long getIssueSpent(DocumentWrapper document) {
        if (document == null) {
            return null;
        }
        Issue i = PluginUtils.getIssueFromDocument(document);
        return i.getTimeSpent();
    }


    public static Long getIssueRemaining(DocumentWrapper document) {
        if (document == null) {
            return null;
        }
        Issue i = PluginUtils.getIssueFromDocument(document);
        return i.getEstimate();
    }


    /**
     * The description goes through the wiki renderer, the same way as the DESCRIPTION column of
     * ISSUES.
     */
    public static String getIssueDescription(DocumentWrapper document) {
        if (document == null) {
            return null;
        }
        Issue i = PluginUtils.getIssueFromDocument(document);
        return getText(i.getDescription());
    }


    public static Timestamp getIssueDue(DocumentWrapper document) {
        if (document == null) {
            return null;
        }
        Issue i = PluginUtils.getIssueFromDocument(document);
        return i.getDueDate();
    }


    public static String getIssueEnvironment(DocumentWrapper document) {
        if (document == null) {
            return null;
        }
        Issue i = PluginUtils.getIssueFromDocument(document);
        return getText(i.getEnvironment());
    }


    /**
     * Parses the priority's string id into a Long. A non-numeric id throws NumberFormatException
     * here, whereas getIssueField keeps such ids as text.
     */
    public static Long getIssuePriorityId(DocumentWrapper document) {
        if (document == null) {
            return null;
        }
        Issue i = PluginUtils.getIssueFromDocument(document);
        if (i.getPriority() == null) {
            return null;
        }
        return Long.valueOf(i.getPriority().getId());
    }


    public static String getIssuePriorityName(DocumentWrapper document) {
        if (document == null) {
            return null;
        }
        Issue i = PluginUtils.getIssueFromDocument(document);
        if (i.getPriority() == null) {
            return null;
        }
        return i.getPriority().getName();
    }


    public static String getIssuePriorityUrl(DocumentWrapper document) {
        if (document == null) {
            return null;
        }
        Issue i = PluginUtils.getIssueFromDocument(document);
        if (i.getPriority() == null) {
            return null;
        }
        return i.getPriority().getIconUrl();
    }


    /**
     * The same ratio as the PROGRESS column of ISSUES: time spent against spent plus remaining. It
     * is null when either time is unknown or WorkRatio answers -1.
     */
    public static Long getIssueProgress(DocumentWrapper document) {
        if (document == null) {
            return null;
        }
        Issue i = PluginUtils.getIssueFromDocument(document);
        Long timeSpent = i.getTimeSpent();
        Long remainig = i.getEstimate();
        if ((timeSpent != null) && (remainig != null)) {
            final long workRatio = WorkRatio.getWorkRatio(timeSpent + remainig, timeSpent);
            if (workRatio != -1) {
                return workRatio;
            }
        }
        return null;
    }


    public static Long getIssueProjectId(DocumentWrapper document) {
        if (document == null) {
            return null;
        }
        Issue i = PluginUtils.getIssueFromDocument(document);
        return i.getProjectId();
    }


    public static String getIssueProjectKey(DocumentWrapper document) {
        if (document == null) {
            return null;
        }
        Issue i = PluginUtils.getIssueFromDocument(document);
        // Key and name are read from the issue's project object, not looked up again through the
        // project services.
        return i.getProjectObject().getKey();
    }


    public static String getIssueProjectName(DocumentWrapper document) {
        if (document == null) {
            return null;
        }
        Issue i = PluginUtils.getIssueFromDocument(document);
        return i.getProjectObject().getName();
    }


    public static String getIssueReporter(DocumentWrapper document) {
        if (document == null) {
            return null;
        }
        // An issue without a reporter gives null before getUsername is called.
        final ApplicationUser reporter = PluginUtils.getIssueFromDocument(document).getReporter();
        if (reporter == null) {
            return null;
        }
        return getUsername(reporter);
    }


    /**
     * Parses the resolution id into a Long, and null means unresolved. A non-numeric id throws
     * NumberFormatException.
     */
    public static Long getIssueResolutionId(DocumentWrapper document) {
        if (document == null) {
            return null;
        }
        Issue i = PluginUtils.getIssueFromDocument(document);
        final String s = i.getResolutionId();
        if (s == null) {
            return null;
        }
        return Long.valueOf(s);
    }


    public static String getIssueResolutionName(DocumentWrapper document) {
        if (document == null) {
            return null;
        }
        Issue i = PluginUtils.getIssueFromDocument(document);
        // Reads the resolution's name from the Resolution object, so an unresolved issue gives
        // null.
        final Resolution r = i.getResolution();
        if (r == null) {
            return null;
        }
        return r.getName();
    }


    public static Timestamp getIssueResolved(DocumentWrapper document) {
        if (document == null) {
            return null;
        }
        Issue i = PluginUtils.getIssueFromDocument(document);
        return i.getResolutionDate();
    }


    public static Timestamp getIssueUpdated(DocumentWrapper document) {
        if (document == null) {
            return null;
        }
        Issue i = PluginUtils.getIssueFromDocument(document);
        return i.getUpdated();
    }


    public static Long getIssueSecurityLevelId(DocumentWrapper document) {
        if (document == null) {
            return null;
        }
        Issue i = PluginUtils.getIssueFromDocument(document);
        return i.getSecurityLevelId();
    }


    /**
     * Status ids are parsed into a Long, with the same NumberFormatException rule as the priority
     * id.
     */
    public static Long getIssueStatusId(DocumentWrapper document) {
        if (document == null) {
            return null;
        }
        Issue i = PluginUtils.getIssueFromDocument(document);
        final String s = i.getStatus().getId();
        if (s != null) {
            return Long.valueOf(s);
        }
        return null;
    }


    public static String getIssueStatusName(DocumentWrapper document) {
        if (document == null) {
            return null;
        }
        Issue i = PluginUtils.getIssueFromDocument(document);
        final Status s = i.getStatus();
        if (s != null) {
            return s.getName();
        }
        return null;
    }


    public static String getIssueSummary(DocumentWrapper document) {
        if (document == null) {
            return null;
        }
        return PluginUtils.getIssueFromDocument(document).getSummary();
    }


    /**
     * Issue type ids are parsed into a Long the same way, so a non-numeric type id throws.
     */
    public static Long getIssueTypeId(DocumentWrapper document) {
        if (document == null) {
            return null;
        }
        Issue i = PluginUtils.getIssueFromDocument(document);
        final String s = i.getIssueTypeId();
        if (s != null) {
            return Long.valueOf(s);
        }
        return null;
    }


    public static String getIssueTypeName(DocumentWrapper document) {
        if (document == null) {
            return null;
        }
        Issue i = PluginUtils.getIssueFromDocument(document);
        return i.getIssueType().getName();
    }


    public static String getIssueTypeUrl(DocumentWrapper document) {
        if (document == null) {
            return null;
        }
        Issue i = PluginUtils.getIssueFromDocument(document);
        return i.getIssueType().getIconUrl();
    }


    public static Long getIssueVotes(DocumentWrapper document) {
        if (document == null) {
            return null;
        }
        Issue i = PluginUtils.getIssueFromDocument(document);
        return i.getVotes();
    }


    public static Long getIssueWatches(DocumentWrapper document) {
        if (document == null) {
            return null;
        }
        Issue i = PluginUtils.getIssueFromDocument(document);
        return i.getWatches();
    }

    /**
     * Uses the same reflective archive check as getIssues. On Jira earlier than 7.10.0, or on any
     * failure, it answers false, never null.
     */
    public static Boolean getIssueArchived(DocumentWrapper document) {
        if (document == null) {
            return null;
        }
        Issue i = PluginUtils.getIssueFromDocument(document);
        boolean isArchived = false;
        try {
            boolean isJIRAVersionEqualsOrGreaterThan_7_10_0 = isJIRAVersionEqualsOrGreaterThan(7, 10, 0);
            if (isJIRAVersionEqualsOrGreaterThan_7_10_0) {
                isArchived = (boolean) ReflectionUtils.invokeMethod(i.getProjectObject().getClass(), "isArchived", null, i.getProjectObject(), null);
            }
        } catch (Exception e) {
            isArchived = false;
        }
        return isArchived;
    }


    /**
     * Returns the parent issue id, which is null for issues that are not subtasks.
     */
    public static Long getIssueParentId(DocumentWrapper document) {
        if (document == null) {
            return null;
        }
        Issue i = PluginUtils.getIssueFromDocument(document);
        return i.getParentId();
    }

    /**
     * cf(ISSUE, id) with the default separator " - ".
     */
    public static String getIssueCustomFieldValue(DocumentWrapper document, Long customFieldId) throws SQLException {
        return getIssueCustomFieldValue(document, customFieldId, " - ");
    }

    /**
     * Joins the VALUE text of each of the field's rows with separator, so a multi-select holding A
     * and B gives A - B with the default separator. An unknown field id throws SQLException
     * through getCustomFieldById.
     */
    public static String getIssueCustomFieldValue(DocumentWrapper document, Long customFieldId, String separator) throws SQLException {
        if (document == null) {
            return null;
        }
        Issue i = PluginUtils.getIssueFromDocument(document);
        List<Object[]> rows = getCustomFieldValueByIssueIdAndCfId(i, customFieldId);
        List<String> values = new ArrayList<>();
        for (Object[] row : rows) {
            values.add(xToString(row[2]));
        }
        return String.join(separator, values);
    }


    /**
     * Builds one bar segment. buildProgressBar passes cumulative end points as val, not segment
     * lengths.
     */
    private static BarValue barValue(long val, String bgColor, String title) {
        BarValue v = new BarValue();
        v.val = val;
        v.bgColor = bgColor;
        v.title = title;
        return v;
    }

    /**
     * Feeds the issue's time spent, remaining estimate and original estimate into the
     * three-argument form.
     */
    public static String buildProgressBar(DocumentWrapper document) {
        if (document == null) {
            return null;
        }
        Issue i = PluginUtils.getIssueFromDocument(document);
        return buildProgressBar(i.getTimeSpent(), i.getEstimate(), i.getOriginalEstimate());
    }


    /**
     * Returns an HTML div plus a script that calls the multibar plugin through AJS.$ with a JSON
     * config. Missing times count as 0. The bar length is the larger of logged plus remaining and
     * original. The segments, each valued at its cumulative end, are green for logged within the
     * estimate, red for logged beyond it, grey for remaining within it, pink for remaining beyond
     * it, and blue for unused estimate.
     */
    public static String buildProgressBar(Long logged, Long remaining, Long original) {
        if (logged == null) {
            logged = 0L;
        }
        if (remaining == null) {
            remaining = 0L;
        }
        if (original == null) {
            original = 0L;
        }
        // A random suffix gives each bar its own div id, so the script can find its div when
        // several bars appear on one page.
        String barId = "jdbc4jql_multibar" + new Random().nextInt();
        MultiBarConfig config = new MultiBarConfig();
        config.max = Math.max(logged + remaining, original);
        long pointer = 0;

        // logged hours
        long originalRemainder = original;
        // Example with logged 5, remaining 3 and original 6: max is 8, loggedOver is 0 and
        // loggedUnder is 5, so the green segment ends at 5.
        long loggedOver = Math.max(0, logged - originalRemainder);
        long loggedUnder = logged - loggedOver;
        if (loggedUnder > 0) {
            String tooltip = "Time spent: " + jiraDurationUtils.getShortFormattedDuration(logged);
            if (loggedOver > 0) {
                tooltip = "Time spent till ''Over time estimation'': "
                        + jiraDurationUtils.getShortFormattedDuration(loggedUnder);
            }
            config.multiBarValue.add(barValue(loggedUnder + pointer, "#51a825", tooltip));
            pointer += loggedUnder;
        }
        if (loggedOver > 0) {
            String tooltip = "Time spent over estimation: " + jiraDurationUtils.getShortFormattedDuration(loggedOver);
            config.multiBarValue.add(barValue(loggedOver + pointer, "#d83d3d", tooltip));
            pointer += loggedOver;
        }

        // remaining hours
        originalRemainder = Math.max(0, originalRemainder - logged);
        // For non-negative logged, resetting pointer to logged equals the sum of the two logged
        // segments, so the remaining segments start where the logged ones end.
        pointer = logged;
        long remainingOver = Math.max(0, remaining - originalRemainder);
        long remainingUnder = remaining - remainingOver;
        if (remainingUnder > 0) {
            String tooltip = "Remaining: " + jiraDurationUtils.getShortFormattedDuration(remainingUnder);
            config.multiBarValue.add(barValue(remainingUnder + pointer, "#ccc", tooltip));
            pointer += remainingUnder;
        }
        if (remainingOver > 0) {
            String tooltip = "Remaining time after original estimate: "
                    + jiraDurationUtils.getShortFormattedDuration(remainingOver);
            config.multiBarValue.add(barValue(remainingOver + pointer, "#ffb2b2", tooltip));
            pointer += remainingOver;
        }

        // saved time
        originalRemainder = Math.max(0, originalRemainder - remaining);
        if (originalRemainder > 0) {
            String tooltip = "Won time: " + jiraDurationUtils.getShortFormattedDuration(originalRemainder);
            config.multiBarValue.add(barValue(originalRemainder + pointer, "#89afd7", tooltip));
        }
        pointer += originalRemainder;

        Gson gson = new GsonBuilder().create();
        String json = gson.toJson(config);
        // The config JSON is placed directly inside the script element. The output works only on a
        // page where AJS and the multibar plugin are loaded.
        return "<div id=\"" + barId + "\"></div><script>var config = " + json + ";AJS.$(\"#" + barId + "\").multibar(config);</script>";
    }


    /**
     * Needs PERMISSIONKEY and PROJECTID. It returns the input pair as its single row only when
     * projectService gives the project to the current user and the user holds that project
     * permission. A query therefore acts as a yes/no test: one row when granted, none otherwise.
     */
    public static java.sql.ResultSet hasProjectPermission(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
        if ((cols[0] == null) || (cols[1] == null)) {
            throwNoIndexException("PUBLIC.USERPROJECTPERMISSIONS", conn);
        }
        final ApplicationUser user = getLoggedInUser();
        final String permissionKey = cols[0].toString();
        final ProjectPermissionKey permission = new ProjectPermissionKey(permissionKey);
        // The result of xToLong is unboxed into a long here.
        final long projectId = xToLong(cols[1]);
        final Project project = projectService.getProjectById(user, projectId).get();
        if ((project != null) && permissionManager.hasPermission(permission, project, user)) {
            rs.addRow(new Object[]{cols[0], cols[1]});
        }
        return rs;
    }


    /**
     * Same pattern as hasProjectPermission, checked against an issue that issueService fetches for
     * the current user. An issue the user cannot get gives no row.
     */
    public static java.sql.ResultSet hasIssuePermission(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
        if ((cols[0] == null) || (cols[1] == null)) {
            throwNoIndexException("PUBLIC.USERISSUEPERMISSIONS", conn);
        }
        final ApplicationUser user = getLoggedInUser();
        final String permissionKey = cols[0].toString();
        final ProjectPermissionKey permission = new ProjectPermissionKey(permissionKey);
        final long issueId = xToLong(cols[1]);
        final Issue issue = issueService.getIssue(user, issueId).getIssue();
        if ((issue != null) && permissionManager.hasPermission(permission, issue, user)) {
            rs.addRow(new Object[]{cols[0], cols[1]});
        }
        return rs;
    }


    /**
     * GlobalPermissionKey.of maps the text to a key. When it yields null, no row is returned.
     */
    public static java.sql.ResultSet hasGlobalPermission(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
        if (cols[0] == null) {
            throwNoIndexException("PUBLIC.USERGLOBALPERMISSIONS", conn);
        }
        final String key = cols[0].toString();
        final GlobalPermissionKey permission = GlobalPermissionKey.of(key);
        if ((permission != null) && globalPermissionManager.hasPermission(permission, getLoggedInUser())) {
            rs.addRow(new Object[]{cols[0]});
        }
        return rs;
    }


    /**
     * Answers only for the current user. The group name comes back as a row when the group exists
     * and the logged-in user belongs to it, so this table cannot list another user's memberships.
     */
    public static java.sql.ResultSet getUserGroups(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
        if (cols[0] == null) {
            throwNoIndexException("PUBLIC.USERGROUPS", conn);
        }
        final String groupName = cols[0].toString();
        final Group group = groupManager.getGroup(groupName);
        if ((group != null) && groupManager.isUserInGroup(getLoggedInUser(), group)) {
            rs.addRow(new Object[]{cols[0]});
        }
        return rs;
    }


}
