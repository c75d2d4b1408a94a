/*
 * Exposes Jira Software boards and related data as the tables of a SOFTWARE database schema, built
 * with H2's SimpleResultSet. create() makes the schema and each table, naming for each the public
 * method of this class that has the table's name and the signature (Connection, Object[],
 * SimpleResultSet), then adds indexes and foreign keys within the schema and into PUBLIC. Each
 * table method reads lookup ids from cols, at positions that match the table's declared column
 * order, and turns them into Longs. It asks the Jira Software services for the logged-in user's
 * board, sprint or epic, then appends rows in column order to the result set it was given. When
 * the needed id is missing, most methods hand the table name to throwNoIndexException;
 * getRapidViews instead lists every board the user gets back, and the two INFO tables always list
 * all their rows.
 */
package com.norlafen.jira.jdbc.schema;

import com.atlassian.greenhopper.api.customfield.ManagedCustomFieldsService;
import com.atlassian.greenhopper.api.issuetype.ManagedIssueTypesService;
import com.atlassian.greenhopper.model.Epic;
import com.atlassian.greenhopper.model.rapid.Column;
import com.atlassian.greenhopper.model.rapid.ColumnProgress;
import com.atlassian.greenhopper.model.rapid.RapidView;
import com.atlassian.greenhopper.service.Page;
import com.atlassian.greenhopper.service.PageRequests;
import com.atlassian.greenhopper.service.ServiceOutcome;
import com.atlassian.greenhopper.service.issue.RapidViewIssue;
import com.atlassian.greenhopper.service.issue.RapidViewIssueService;
import com.atlassian.greenhopper.service.issuelink.EpicQuery;
import com.atlassian.greenhopper.service.issuelink.EpicService;
import com.atlassian.greenhopper.service.rapid.RapidViewQueryService;
import com.atlassian.greenhopper.service.rapid.view.ColumnService;
import com.atlassian.greenhopper.service.rapid.view.RapidViewQuery;
import com.atlassian.greenhopper.service.rapid.view.RapidViewService;
import com.atlassian.greenhopper.service.rapid.view.RapidViewVersionService;
import com.atlassian.greenhopper.service.rapid.view.VersionQuery;
import com.atlassian.greenhopper.service.sprint.Sprint;
import com.atlassian.greenhopper.service.sprint.SprintQuery;
import com.atlassian.greenhopper.service.sprint.SprintService;
import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.bc.project.version.VersionService;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.query.Query;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.h2.tools.SimpleResultSet;

/**
 * All table methods and helpers are static. The one instance made in this file is created in
 * newColumnBean, to serve as the enclosing object that the inner ColumnBean class needs.
 */
public class SchemaSoftware extends Schema {

	/**
	 * Used as the schema in CREATE SCHEMA and in every table, index and foreign key made here. It
	 * also prefixes the table names passed to throwNoIndexException, so renaming it moves all of
	 * them together.
	 */
	public static final String SCHEMA_SOFTWARE = "SOFTWARE";
	
    /**
     * Selects the row layout that addRapidViewIssue writes. The backlog, epic and board cases
     * write three values (board, epic, issue). The sprint case writes four, with the sprint id
     * placed after the board id.
     */
    enum RapidViewIssueType {
    	ISSUES_BACKLOG,
    	ISSUES_EPIC,
    	ISSUES_BOARD,
    	ISSUES_SPRINT,
    }
    
    /**
     * Each constant carries a display label with spaces, returned by getText, for example
     * CUSTOMFIELD gives "CUSTOM FIELD".
     */
    enum ManagedType {
    	CUSTOMFIELD("CUSTOM FIELD"), 
		ISSUE_LINK("ISSUE LINK"),
		ISSUE_TYPE("ISSUE TYPE");
		
		private String text;
		
		private ManagedType(String text) {
			this.text = text;
		}
		
		public String getText() {
			return this.text;
		}
    }
    
    /** 
     * Creates a table on the Software schema 
     * @param method
     * @param table
     * @param fields
     */
	public static void createTableSoftware(String method, String table, String fields) {
		// The method string must equal the name of the public method here that fills the table.
		// The fields string is SQL column syntax, and its column order is the order in which that
		// method's addRow arrays must list their values.
		createTable(SchemaSoftware.class, method, SCHEMA_SOFTWARE, table, fields, null);
	}

	/**
	 * Creates a foreign key between a table on the software schema and another on the public schema
	 * @param sourceTable
	 * @param sourceField
	 * @param targetTable
	 * @param targetField
	 */
	public static void createSoftwarePublicForeignKey(String sourceTable, String sourceField, String targetTable, String targetField) {
		// The target table is always looked up in PUBLIC, so this helper links software tables to
		// shared tables such as ISSUES, USERS or PROJECTS.
		createForeignKey(SCHEMA_SOFTWARE, sourceTable, sourceField, "PUBLIC", targetTable, targetField);
	}

	/**
	 * Creates a foreign key between a table of the software schema and an other of the software schema
	 * @param sourceTable
	 * @param sourceField
	 * @param targetTable
	 * @param targetField
	 */
	public static void createSoftwareForeignKey(String sourceTable, String sourceField, String targetTable, String targetField) {
		// Both ends lie in the SOFTWARE schema, for example an issue row pointing at BOARDS or
		// BOARDEPICS.
		createForeignKey(SCHEMA_SOFTWARE, sourceTable, sourceField, SCHEMA_SOFTWARE, targetTable, targetField);
	}

	/**
	 * Default method to register tables
	 */
	public static void create() {
		// The schema is created before any table in it. After that, BOARDEPICS, BOARDSPRINTS and
		// BOARDCOLUMNS are each created ahead of the tables whose foreign keys name them.
		executeAdmin("CREATE SCHEMA " + SCHEMA_SOFTWARE);
		
		// getRapidViews
		createTableSoftware("getRapidViews", "BOARDS", "ID BIGINT, NAME VARCHAR, TYPE VARCHAR, SAVEDFILTERID BIGINT, ISSPRINTSUPPORTENABLED BOOLEAN, SHOWDAYSINCOLUMN BOOLEAN, CARDCOLORSTRATEGYNAME VARCHAR, SWIMLANESTRATEGYNAME VARCHAR");
		// Index on ID, the column getRapidViews reads from cols[0] when it looks up a single
		// board.
		executeAdmin("CREATE INDEX BOARDS_ID_INDEX ON " + SCHEMA_SOFTWARE + ".BOARDS(ID)");
		
		// getRapidViewFilters
		createTableSoftware("getRapidViewFilters", "BOARDFILTERS", "ID BIGINT, NAME VARCHAR, DESCRIPTION VARCHAR, OWNER VARCHAR, QUERY VARCHAR, ISLOADED BOOLEAN, ISMODIFIED BOOLEAN, FAVOURITECOUNT BIGINT");
		// getRapidViewFilters serves only lookups by ID, read from cols[0], so the index is on
		// that column.
		executeAdmin("CREATE INDEX BOARDFILTERS_ID_INDEX ON " + SCHEMA_SOFTWARE + ".BOARDFILTERS(ID)");
		// Ties a filter's ID to the SAVEDFILTERID of the boards that use it, the same value
		// addRowRapidView writes into BOARDS.
		createSoftwareForeignKey("BOARDFILTERS", "ID", "BOARDS", "SAVEDFILTERID");
		// OWNER holds the filter owner's user name, so it is matched to USERNAME in PUBLIC.USERS.
		createSoftwarePublicForeignKey("BOARDFILTERS", "OWNER", "USERS", "USERNAME");

		// getRapidViewEpics
		createTableSoftware("getRapidViewEpics", "BOARDEPICS", "ID BIGINT, BOARDID BIGINT, KEY VARCHAR, NAME VARCHAR, SUMMARY VARCHAR, ISDONE BOOLEAN");
		// getRapidViewEpics reads cols[1], which is BOARDID, the second declared column here, so
		// the index is on BOARDID and not on ID.
		executeAdmin("CREATE INDEX BOARDEPICS_BOARDID_INDEX ON " + SCHEMA_SOFTWARE + ".BOARDEPICS(BOARDID)");
		createSoftwareForeignKey("BOARDEPICS", "BOARDID", "BOARDS", "ID");
		// An epic row is also an issue, so both its numeric ID and its KEY are linked to
		// PUBLIC.ISSUES.
		createSoftwarePublicForeignKey("BOARDEPICS", "ID", "ISSUES", "ID");
		createSoftwarePublicForeignKey("BOARDEPICS", "KEY", "ISSUES", "KEY");

		// getRapidViewVersions
		createTableSoftware("getRapidViewVersions", "BOARDVERSIONS", "BOARDID BIGINT, VERSIONID BIGINT");
		// BOARDVERSIONS has just two columns, and getRapidViewVersions looks rows up by BOARDID in
		// cols[0].
		executeAdmin("CREATE INDEX BOARDVERSIONS_BOARDID_INDEX ON " + SCHEMA_SOFTWARE + ".BOARDVERSIONS(BOARDID)");
		createSoftwareForeignKey("BOARDVERSIONS", "BOARDID", "BOARDS", "ID");
		// A version id is linked both to the project's version list and to the issue-to-version
		// table, so either side can be joined from a board.
		createSoftwarePublicForeignKey("BOARDVERSIONS", "VERSIONID", "PROJECTVERSIONS", "ID");
		createSoftwarePublicForeignKey("BOARDVERSIONS", "VERSIONID", "ISSUEVERSIONS", "VERSIONID");

		// getRapidViewProjects
		createTableSoftware("getRapidViewProjects", "BOARDPROJECTS", "PROJECTID BIGINT, BOARDID BIGINT");
		// Two separate indexes, because getRapidViewProjects can be driven by PROJECTID (cols[0])
		// or by BOARDID (cols[1]).
		executeAdmin("CREATE INDEX BOARDPROJECTS_PROJECTID_INDEX ON " + SCHEMA_SOFTWARE + ".BOARDPROJECTS(PROJECTID)");
		executeAdmin("CREATE INDEX BOARDPROJECTS_BOARDID_INDEX ON " + SCHEMA_SOFTWARE + ".BOARDPROJECTS(BOARDID)");
		createSoftwarePublicForeignKey("BOARDPROJECTS", "PROJECTID", "PROJECTS", "ID");
		createSoftwareForeignKey("BOARDPROJECTS", "BOARDID", "BOARDS", "ID");

		// getRapidViewSprints
		createTableSoftware("getRapidViewSprints", "BOARDSPRINTS", "ID BIGINT, BOARDID BIGINT, NAME VARCHAR, SEQUENCE BIGINT, STATE VARCHAR, ISACTIVE BOOLEAN, ISFUTURE BOOLEAN, ISCLOSED BOOLEAN, STARTDATE TIMESTAMP, COMPLETEDATE TIMESTAMP, ENDDATE TIMESTAMP");
		// Both ID (cols[0]) and BOARDID (cols[1]) can drive getRapidViewSprints, so each has its
		// own index.
		executeAdmin("CREATE INDEX BOARDSPRINTS_ID_INDEX ON " + SCHEMA_SOFTWARE + ".BOARDSPRINTS(ID)");
		executeAdmin("CREATE INDEX BOARDSPRINTS_BOARDID_INDEX ON " + SCHEMA_SOFTWARE + ".BOARDSPRINTS(BOARDID)");
		createSoftwareForeignKey("BOARDSPRINTS", "BOARDID", "BOARDS", "ID");

		// getRapidViewBacklogIssues
		createTableSoftware("getRapidViewBacklogIssues", "BOARDBACKLOGISSUES", "BOARDID BIGINT, EPICID BIGINT, ISSUEID BIGINT");
		// EPICID can be null here when a backlog issue has no epic; the only lookup key is BOARDID
		// in cols[0].
		executeAdmin("CREATE INDEX BOARDBACKLOGISSUES_BOARDID_INDEX ON " + SCHEMA_SOFTWARE + ".BOARDBACKLOGISSUES(BOARDID)");
		createSoftwareForeignKey("BOARDBACKLOGISSUES", "BOARDID", "BOARDS", "ID");
		createSoftwareForeignKey("BOARDBACKLOGISSUES", "EPICID", "BOARDEPICS", "ID");
		createSoftwarePublicForeignKey("BOARDBACKLOGISSUES", "ISSUEID", "ISSUES", "ID");

		// getRapidViewEpicIssues
		createTableSoftware("getRapidViewEpicIssues", "BOARDEPICISSUES", "BOARDID BIGINT, EPICID BIGINT, ISSUEID BIGINT");
		// A composite index, because getRapidViewEpicIssues answers only when both BOARDID and
		// EPICID are given.
		executeAdmin("CREATE INDEX BOARDEPICISSUES_BOARDID_EPICID_INDEX ON " + SCHEMA_SOFTWARE + ".BOARDEPICISSUES(BOARDID, EPICID)");
		createSoftwareForeignKey("BOARDEPICISSUES", "BOARDID", "BOARDS", "ID");
		createSoftwareForeignKey("BOARDEPICISSUES", "EPICID", "BOARDEPICS", "ID");
		createSoftwarePublicForeignKey("BOARDEPICISSUES", "ISSUEID", "ISSUES", "ID");

		// getRapidViewIssues
		createTableSoftware("getRapidViewIssues", "BOARDISSUES", "BOARDID BIGINT, EPICID BIGINT, ISSUEID BIGINT");
		// EPICID in this table comes from getEpicIdForrapidViewIssue, so for a sub-task it is the
		// parent's epic.
		executeAdmin("CREATE INDEX BOARDISSUES_BOARDID_INDEX ON " + SCHEMA_SOFTWARE + ".BOARDISSUES(BOARDID)");
		createSoftwareForeignKey("BOARDISSUES", "BOARDID", "BOARDS", "ID");
		createSoftwareForeignKey("BOARDISSUES", "EPICID", "BOARDEPICS", "ID");
		createSoftwarePublicForeignKey("BOARDISSUES", "ISSUEID", "ISSUES", "ID");

		// getRapidViewSprintIssues
		createTableSoftware("getRapidViewSprintIssues", "BOARDSPRINTISSUES", "BOARDID BIGINT, SPRINTID BIGINT, EPICID BIGINT, ISSUEID BIGINT");
		// A composite index on BOARDID and SPRINTID, the two values getRapidViewSprintIssues
		// requires before it fetches anything.
		executeAdmin("CREATE INDEX BOARDSPRINTISSUES_BOARDID_SPRINTID_INDEX ON " + SCHEMA_SOFTWARE + ".BOARDSPRINTISSUES(BOARDID, SPRINTID)");
		createSoftwareForeignKey("BOARDSPRINTISSUES", "BOARDID", "BOARDS", "ID");
		createSoftwareForeignKey("BOARDSPRINTISSUES", "SPRINTID", "BOARDSPRINTS", "ID");
		createSoftwareForeignKey("BOARDSPRINTISSUES", "EPICID", "BOARDEPICS", "ID");
		createSoftwarePublicForeignKey("BOARDSPRINTISSUES", "ISSUEID", "ISSUES", "ID");
		
		// getSotfwareInfoCustomFields
		createTableSoftware("getSotfwareInfoCustomFields", "INFOCUSTOMFIELDS", "ID VARCHAR, NAME VARCHAR, CUSTOMFIELDID BIGINT");
		createSoftwarePublicForeignKey("INFOCUSTOMFIELDS", "CUSTOMFIELDID", "ISSUECUSTOMFIELDDEFINITIONS", "ID");
		
		// getSoftwareInfoIssueTypes
		createTableSoftware("getSoftwareInfoIssueTypes", "INFOISSUETYPES", "ID VARCHAR, NAME VARCHAR, ISSUETYPEID BIGINT");
		createSoftwarePublicForeignKey("INFOISSUETYPES", "ISSUETYPEID", "ISSUETYPEDEFINITIONS ", "ID");
		
        // getRapidViewColumns 
        createTableSoftware("getRapidViewColumns", "BOARDCOLUMNS", "BOARDID BIGINT, ID BIGINT, NAME VARCHAR, POSITION BIGINT, MINIMUM BIGINT, MAXIMUM BIGINT, ISVALID BOOLEAN, ISVISIBLE BOOLEAN");
        executeAdmin("CREATE INDEX BOARDCOLUMNS_BOARDID_INDEX ON " + SCHEMA_SOFTWARE + ".BOARDCOLUMNS(BOARDID)");
        createSoftwareForeignKey("BOARDCOLUMNS", "BOARDID", "BOARDS", "ID");
        
        // getRapidViewColumnStatus
        createTableSoftware("getRapidViewColumnStatus", "BOARDCOLUMNSTATUSES", "BOARDID BIGINT, STATUSID BIGINT, COLUMNID BIGINT");
        executeAdmin("CREATE INDEX BOARDCOLUMNSTATUSES_BOARDID_INDEX ON " + SCHEMA_SOFTWARE + ".BOARDCOLUMNSTATUSES(BOARDID)");
        createSoftwareForeignKey("BOARDCOLUMNSTATUSES", "BOARDID", "BOARDS", "ID");
        createSoftwarePublicForeignKey("BOARDCOLUMNSTATUSES", "STATUSID", "ISSUESTATUSDEFINITIONS", "ID");
        // COLUMNID is linked to the ID of BOARDCOLUMNS, which is therefore created before this
        // table.
        createSoftwareForeignKey("BOARDCOLUMNSTATUSES", "COLUMNID", "BOARDCOLUMNS", "ID");
        
        // getRapidViewColumnProgress
        createTableSoftware("getRapidViewColumnProgress", "BOARDCOLUMNPROGRESS", "BOARDID BIGINT, STATUSID BIGINT, PROGRESS VARCHAR");
        executeAdmin("CREATE INDEX BOARDCOLUMNPROGRESS_BOARDID_INDEX ON " + SCHEMA_SOFTWARE + ".BOARDCOLUMNPROGRESS(BOARDID)");
        createSoftwareForeignKey("BOARDCOLUMNPROGRESS", "BOARDID", "BOARDS", "ID");
        createSoftwarePublicForeignKey("BOARDCOLUMNPROGRESS", "STATUSID", "ISSUESTATUSDEFINITIONS", "ID");        
	}

	/**
	 * Get rapid view with a rapid view id
	 * @param rapidViewId
	 * @return
	 */
	private static RapidView getRapidViewById(Long rapidViewId) {
		// Services are fetched at each call, not kept in fields, so there is no state to share
		// between calls.
		RapidViewService rapidViewService = getService(RapidViewService.class);
		
		ServiceOutcome<RapidView> rapidView = rapidViewService.getRapidView(getLoggedInUser(), rapidViewId);
		// A null or invalid outcome, such as an unknown id or a board the user may not see,
		// returns null. Callers treat this as "write no rows" rather than as an error.
		if (null != rapidView && rapidView.isValid())
			return rapidView.getValue();
		return null;
	}
	
	private static Epic getEpicById(Long epicId) {
		// Same lookup pattern as getRapidViewById, returning null when the epic cannot be read for
		// the logged-in user.
		EpicService epicService = getService(EpicService.class);
		
		ServiceOutcome<Epic> epic = epicService.getEpic(getLoggedInUser(), epicId);
		if (null != epic && epic.isValid())
			return epic.getValue();
		return null;
	}
	
	private static Sprint getSprintById(Long sprintId) {
		// Same pattern again, used by getRapidViewSprintIssuesByRapidViewId to check the sprint
		// before asking for its issues.
		SprintService sprintService = getService(SprintService.class);

		ServiceOutcome<Sprint> sprint = sprintService.getSprint(getLoggedInUser(), sprintId);
		if (null != sprint && sprint.isValid())
			return sprint.getValue();
		return null;
	}

	/**
	 * Add a rapid view to the result set 
	 * @param rapidView
	 * @param rs
	 */
	private static void addRowRapidView(RapidView rapidView, SimpleResultSet rs) {
		// Values follow the BOARDS column order. The board type and the two strategies are stored
		// by their enum name() as text.
		rs.addRow(new Object[] { rapidView.getId(), rapidView.getName(), rapidView.getType().name(), rapidView.getSavedFilterId(), rapidView.isSprintSupportEnabled(), rapidView.showDaysInColumn(), rapidView.getCardColorStrategy().name(), rapidView.getSwimlaneStrategy().name() });
	}

	private static void addVersion(Long rapidViewId, Version version, SimpleResultSet rs) {
		// Writes a (board id, version id) row. It is shared by the board's own version list and by
		// the archived versions of its projects.
		rs.addRow(new Object[] {rapidViewId, version.getId()} );
	}
	
	private static void addSprint(Sprint sprint, SimpleResultSet rs) {
		// Each date column stays null when the sprint has no such date, so for example a future
		// sprint can have no start or complete date.
		Timestamp startDate = null;
		Timestamp endDate = null;
		Timestamp completeDate = null;

		if (null != sprint.getStartDate())
			startDate = date2Timestamp(new Date(sprint.getStartDate().getMillis()));

		if (null != sprint.getEndDate())
			endDate = date2Timestamp(new Date(sprint.getEndDate().getMillis()));

		if (null != sprint.getCompleteDate())
			completeDate = date2Timestamp(new Date(sprint.getCompleteDate().getMillis()));

		// The array order is start, complete, end, matching STARTDATE, COMPLETEDATE, ENDDATE in
		// the table declaration, which differs from the order the dates are computed above.
		rs.addRow(new Object[] { sprint.getId(), sprint.getRapidViewId(), sprint.getName(),	sprint.getSequence(), 
								 sprint.getState().name(), sprint.isActive(), sprint.isFuture(), sprint.isClosed(), 
								 startDate, completeDate, endDate } );
	}
	
	/**
	 * Add a rapid view issue to the result set 
	 * @param rapidViewIssue
	 * @param rs
	 */
	private static void addRapidViewIssue(Long rapidViewId, RapidViewIssue rapidViewIssue, SimpleResultSet rs, 
			RapidViewIssueType rapidViewIssueType) {
		
		// For enum constants, compareTo returning 0 means the same constant, so each branch
		// handles exactly one RapidViewIssueType value.
		if (RapidViewIssueType.ISSUES_BACKLOG.compareTo(rapidViewIssueType) == 0) {
			rs.addRow(new Object[] { rapidViewId, 
	        			(null != rapidViewIssue.getEpic() ? rapidViewIssue.getEpic().getId() : null),
	        			(null != rapidViewIssue.getIssue() ? rapidViewIssue.getIssue().getId() : null) });
		} else if (RapidViewIssueType.ISSUES_BOARD.compareTo(rapidViewIssueType) == 0) {
			// Board rows use the epic resolved through the parent for sub-tasks, while the backlog
			// and epic branches take the issue's own epic directly.
			Long epicId = getEpicIdForrapidViewIssue(rapidViewIssue);
			rs.addRow(new Object[] { rapidViewId, epicId, 
	        			(null != rapidViewIssue.getIssue() ? rapidViewIssue.getIssue().getId() : null) });
		} else if (RapidViewIssueType.ISSUES_EPIC.compareTo(rapidViewIssueType) == 0) {
			rs.addRow(new Object[] { rapidViewId, 
	        			(null != rapidViewIssue.getEpic() ? rapidViewIssue.getEpic().getId() : null),
	        			(null != rapidViewIssue.getIssue() ? rapidViewIssue.getIssue().getId() : null) });
		} else if (RapidViewIssueType.ISSUES_SPRINT.compareTo(rapidViewIssueType) == 0) {
			// The epic is resolved once and reused for every sprint row of this issue, which
			// avoids repeating the parent lookup.
			Long epicId = getEpicIdForrapidViewIssue(rapidViewIssue);
			
			// Adds one row per closed sprint, then one for the current sprint. For example, an
			// issue that was closed in sprints 10 and 11 and now sits in sprint 12 yields three
			// rows; an issue in no sprint yields none.
			if (null != rapidViewIssue.getClosedSprints())
				for (Sprint sprint : rapidViewIssue.getClosedSprints()) {
					rs.addRow(new Object[] { rapidViewId, 
							(null != sprint ? sprint.getId() : null), epicId, 
							(null != rapidViewIssue.getIssue() ? rapidViewIssue.getIssue().getId() : null) });
				}
			
			if (null != rapidViewIssue.getSprint())
				rs.addRow(new Object[] { rapidViewId, 
						rapidViewIssue.getSprint().getId(), epicId, 
						(null != rapidViewIssue.getIssue() ? rapidViewIssue.getIssue().getId() : null) });
		}
	}
	
	/**
	 * In case of sub task, returns the epic from the parent or if not from himself
	 * @param rapidViewIssue
	 * @return
	 */
	private static Long getEpicIdForrapidViewIssue(RapidViewIssue rapidViewIssue) {
		// For a sub-task, the epic is read only from the parent, fetched by its parent id; the
		// sub-task's own epic is not consulted. If that lookup fails, or the parent has no epic,
		// the result is null.
		Long epicId = null;

		// For any other issue, the issue's own epic id is returned, or null when it has none.
		if (rapidViewIssue.getIssue().isSubTask()) {
			RapidViewIssueService rapidViewIssueService = getService(RapidViewIssueService.class);
			ServiceOutcome<RapidViewIssue> result = rapidViewIssueService.getIssueById(getLoggedInUser(), rapidViewIssue.getIssue().getParentId());
			if (null != result && result.isValid() && null != result.getValue() && null != result.getValue().getEpic())
				epicId = result.getValue().getEpic().getId();
		} else if (null != rapidViewIssue.getEpic()) {
			epicId = rapidViewIssue.getEpic().getId();
		}
		return epicId;
	}
	
	/**
	 * Get rapid views or filtered with a rapid view id
	 * @param conn
	 * @param cols
	 * @param rs
	 * @return
	 * @throws SQLException
	 */
    public static ResultSet getRapidViews(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
    	// cols[0] is the ID column of BOARDS. When it is given, at most one row is written. When
    	// it is null, every board visible to the user is listed.
    	if (null != cols[0]) {
    		// The value is converted through toString, so an Integer, a Long or a numeric string
    		// all work. A non-numeric value makes the Long constructor throw
    		// NumberFormatException.
    		getRapidviewsById(new Long(cols[0].toString()), rs);
    		return rs;
    	}
    	
    	getAllRapidViewsByUser(rs);
    	return rs;
    }

    /**
     * Get rapid view with a rapid view id
     * @param rapidViewId
     * @param rs
     */
	private static void getRapidviewsById(Long rapidViewId, SimpleResultSet rs) {
		RapidView rapidView = getRapidViewById(rapidViewId);
		if (null != rapidView)
			addRowRapidView(rapidView, rs);
	}	

	/**
	 * Get all rapid views available for the loggend in user
	 * @param rs
	 */
	private static void getAllRapidViewsByUser(SimpleResultSet rs) {
		RapidViewService rapidViewService = getService(RapidViewService.class);
		
		// Lists the boards the service returns for the logged-in user. An invalid outcome leaves
		// the result set empty.
		ServiceOutcome<List<RapidView>> lRapidViews = rapidViewService.getRapidViews(getLoggedInUser());
		if ((null != lRapidViews) && lRapidViews.isValid()) {
			for (RapidView rapidView : lRapidViews.getValue()) {
				addRowRapidView(rapidView, rs);
			}
		}
	}
	
	/**
	 * Get rapid view filters with a filter id
	 * @param conn
	 * @param cols
	 * @param rs
	 * @return
	 * @throws SQLException
	 */
    public static ResultSet getRapidViewFilters(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
    	// Only lookups by filter ID are answered. Without it, the fully qualified table name and
    	// the connection go to throwNoIndexException, and the return after that is reached only if
    	// that call returns normally.
    	if (null != cols[0]) {
    		getRapidViewFiltersById(new Long(cols[0].toString()), rs);
    		return rs;
    	}

    	throwNoIndexException(SCHEMA_SOFTWARE+".BOARDFILTERS", conn);
    	return rs;
	}
    
    /**
     * Get rapid view filters with a filter id
     * @param searchRequestId
     * @param rs
     */
    private static void getRapidViewFiltersById(Long searchRequestId, SimpleResultSet rs) {
    	SearchRequestManager searchRequestManager = getService(SearchRequestManager.class);
    	// The filter is read with the logged-in user's rights. A null result writes no row.
    	SearchRequest searchRequest = searchRequestManager.getSearchRequestById(getLoggedInUser(), searchRequestId);
    	if (null != searchRequest) {
    		// The query is stored through toString, and the favourite count fills the
    		// FAVOURITECOUNT BIGINT column.
    		rs.addRow(new Object[] { searchRequest.getId(), searchRequest.getName(), 
					searchRequest.getDescription(), searchRequest.getOwnerUserName(),
					searchRequest.getQuery().toString(), searchRequest.isLoaded(),
					searchRequest.isModified(), searchRequest.getFavouriteCount() });
    	}
	}

    /**
     * Get epics for a rapid view
     * @param conn
     * @param cols
     * @param rs
     * @return
     * @throws SQLException
     */
    public static ResultSet getRapidViewEpics(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
    	// Reads index 1, which is BOARDID in the BOARDEPICS column list, because here ID is the
    	// epic's id rather than the board's.
    	if (null != cols[1]) {
    		getRapidViewEpicsByRapidViewId(new Long(cols[1].toString()), rs);
    		return rs;
    	}

    	throwNoIndexException(SCHEMA_SOFTWARE + ".BOARDEPICS", conn);
    	return rs;    	
    }
    
    /**
     * Get epics for a rapid view
     * @param rapidViewId
     * @param rs
     */
    private static void getRapidViewEpicsByRapidViewId(Long rapidViewId, SimpleResultSet rs) {
    	RapidView rapidView = getRapidViewById(rapidViewId);
    	if (null != rapidView) {
    		EpicService epicService = getService(EpicService.class);
    		
    		// Asks for all pages with no epic query, so every epic of the board is written, each
    		// row carrying the board id that was requested.
    		ServiceOutcome<Page<Epic>> epics = epicService.getEpics(getLoggedInUser(), rapidView, PageRequests.all(), EpicQuery.noQuery());
    		if (null != epics && epics.isValid())
    			for (Epic epic : epics.getValue().getValues()) {
    				rs.addRow(new Object[] { epic.getId(), rapidViewId, epic.getKey(), epic.getName(), 
    						                 epic.getSummary(), epic.isDone() });
    			}
    	}
    }    
    
    /**
     * Get the versions for a rapid view id including the archived versions of the board projects
     * @param conn
     * @param cols
     * @param rs
     * @return
     * @throws SQLException
     */
    public static ResultSet getRapidViewVersions(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
    	// cols[0] is BOARDID, the first declared column of BOARDVERSIONS.
    	if (null != cols[0]) {
    		getRapidViewVersionsByRapidViewId(new Long(cols[0].toString()), rs);
    		return rs;
    	}

    	throwNoIndexException(SCHEMA_SOFTWARE + ".BOARDVERSIONS", conn);
    	return rs;
    }
    
    /**
     * Get the versions for a rapid view id including the archived versions of the board projects
     * @param rapidViewId
     * @param rs
     */
    private static void getRapidViewVersionsByRapidViewId(Long rapidViewId, SimpleResultSet rs) {
    	RapidView rapidView = getRapidViewById(rapidViewId);
    	if (null != rapidView) {
    		RapidViewVersionService rapidViewVersionService = getService(RapidViewVersionService.class); 
    		// First pass: the versions the board service returns for this board.
    		ServiceOutcome<Page<Version>> versions = rapidViewVersionService.getVersionsForRapidView(getLoggedInUser(), rapidView, PageRequests.all(), VersionQuery.noQuery());
    		if (null != versions && versions.isValid())
    			for (Version version : versions.getValue().getValues()) {
    				addVersion(rapidViewId, version, rs);
    			}

    		// Second pass: archived versions of the board's projects. The two passes do no
    		// deduplication between them, so a version returned by both appears twice.
    		getArchivedVersions(rapidViewId, rs); 
    	}
    }
    
    /**
     * Get the versions that are archived for the board projects
     * @param rapidViewId
     * @param rs
     */
    private static void getArchivedVersions(Long rapidViewId, SimpleResultSet rs) {
    	VersionService versionService = getService(VersionService.class);
    	
    	// Called with a null result set and false, so it only collects project ids into a set and
    	// writes no rows.
    	Set<Long> projectIds = getRapidViewProjectsByRapidViewId(rapidViewId, null, false);
    	
    	ProjectService projectService = getService(ProjectService.class);
    	
    	for (Long projectId : projectIds) {
    		// Asks for all versions of each project, then keeps only those whose isArchived() is
    		// true.
    		VersionService.VersionsResult results = versionService.getVersionsByProject(getLoggedInUser(), projectService.getProjectById(projectId).getProject());
    		
    		if (null != results && results.isValid())
    			for (Version version : results.getVersions()) {
    				if (version.isArchived()) {
    					addVersion(rapidViewId, version, rs);
    				}
    			}
    	}
    }

    /**
     * Get the rapid views id and the projects associated with them
     * @param conn
     * @param cols
     * @param rs
     * @return
     * @throws SQLException
     */
    public static ResultSet getRapidViewProjects(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
    	// PROJECTID in cols[0] is checked first, so when both ids are given, the board id is
    	// ignored.
    	if (null != cols[0]) {
    		getRapidViewProjectsByProjectId(new Long(cols[0].toString()), rs, true);
    		return rs;
    	} 
    	if (null != cols[1]) {
    		getRapidViewProjectsByRapidViewId(new Long(cols[1].toString()), rs, true);
    		return rs;
    	}

    	throwNoIndexException(SCHEMA_SOFTWARE + ".BOARDPROJECTS", conn);
    	return rs;
    }
    
    /**
     * Get the rapid views associated with the project id
     * @param projectId
     * @param rs
     * @param buildResultSet
     * @return
     */
    private static List<Long> getRapidViewProjectsByProjectId(Long projectId, SimpleResultSet rs, boolean buildResultSet) {
    	RapidViewService rapidViewService = getService(RapidViewService.class); 
    	ProjectService projectService = getService(ProjectService.class);
    	
    	ProjectService.GetProjectResult getProjectResult = projectService.getProjectById(getLoggedInUser(), projectId);
    	// The list stays empty when buildResultSet is true, because matches then go straight into
    	// rs. This means rs may be null only when buildResultSet is false.
    	List<Long> rapidViewIds = new ArrayList<Long>();
    	
    	if (null != getProjectResult && getProjectResult.isValid()) {
    		// Queries boards by project, for example project 7 with boards 3 and 5 gives rows (7,
    		// 3) and (7, 5), or the list [3, 5].
    		ServiceOutcome<Page<RapidView>> rapidViews = rapidViewService.getRapidViews(getLoggedInUser(), 
    				PageRequests.all(), RapidViewQuery.builder().project(getProjectResult.getProject()).build());
    		
    		if (null != rapidViews && rapidViews.isValid()) {
    			if (buildResultSet)
    				for (RapidView rapidView : rapidViews.getValue().getValues()) {
    					rs.addRow(new Object[] {projectId, rapidView.getId() });
    				}
    			else
    				for (RapidView rapidView : rapidViews.getValue().getValues()) {
    				    rapidViewIds.add(rapidView.getId());
    				}
    		}
    	}
    	// An invalid project or board outcome yields an empty list, not an error.
    	return rapidViewIds;
    }

    /**
     * Returns all the projects ids with rapid view id associated
     * @param rapidViewId
     * @param rs
     * @param buildResulSet
     * @return
     */
    private static Set<Long> getRapidViewProjectsByRapidViewId(Long rapidViewId, SimpleResultSet rs, boolean buildResulSet) {
    	ProjectService projectService = getService(ProjectService.class); 
    	
    	// There is no service lookup from a board to its projects here, so every project is
    	// scanned. This costs one board query per project visible to the user.
    	com.atlassian.jira.bc.ServiceOutcome<List<Project>> projects = projectService.getAllProjects(getLoggedInUser());
    	
    	Set<Long> projectIds = new HashSet<Long>();
    	
    	if (null != projects && projects.isValid())
    		for (Project project : projects.getReturnedValue()) {
    			// Reuses the project-side lookup in list mode, so no rows are written for the
    			// inner call.
    			List<Long> rapidViewIds = getRapidViewProjectsByProjectId(project.getId(), null, false);
    		    // A project is kept when the board id appears among its boards. For example, board
    		    // 3 found under projects 7 and 9 yields (7, 3) and (9, 3) or the set {7, 9}.
    		    if (rapidViewIds.contains(rapidViewId)) {
    		    	if (buildResulSet) {
    		    		rs.addRow(new Object[] { project.getId(), rapidViewId } );
    		    	} else {
    		    		projectIds.add(project.getId());
    		    	}
    		    }
    		}
    	// The set is empty when buildResulSet is true. A HashSet means a project id is stored once
    	// and in no fixed order.
    	return projectIds;
    }
    
    /**
     * Get sprints by rapid view id or sprint id
     * @param conn
     * @param cols
     * @param rs
     * @return
     * @throws SQLException
     */
    public static ResultSet getRapidViewSprints(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
    	// The sprint ID in cols[0] takes precedence over BOARDID in cols[1] when both are present.
    	if (null != cols[0]) {
    		getRapidViewSprintsBySprintId(new Long(cols[0].toString()), rs);
    		return rs;
    	} 
    	if (null != cols[1]) {
    		getRapidViewSprintsByRapidViewId(new Long(cols[1].toString()), rs);
    		return rs;
    	}

    	throwNoIndexException(SCHEMA_SOFTWARE + ".BOARDSPRINTS", conn);
    	return rs;
    }
    
    /**
     * Get sprints by rapid view id
     * @param rapidViewId
     * @param rs
     */
    private static void getRapidViewSprintsByRapidViewId(Long rapidViewId, SimpleResultSet rs) {
    	RapidView rapidView = getRapidViewById(rapidViewId);
    	
    	if (null != rapidView) {
    		SprintService sprintService = getService(SprintService.class);
    		
    		// All sprints of the board are fetched at once. Each one goes through addSprint, so
    		// its dates are converted the same way as in the single-sprint lookup.
    		ServiceOutcome<Page<Sprint>> results = sprintService.getSprints(getLoggedInUser(), rapidView, PageRequests.all(), SprintQuery.noQuery());
    		if (null != results && results.isValid())
    			for (Sprint sprint : results.getValue().getValues()) {
    				addSprint(sprint, rs);
    			}
    	}
    }
    
    /**
     * Get sprints by sprint id
     * @param sprintId
     * @param rs
     */
    private static void getRapidViewSprintsBySprintId(Long sprintId, SimpleResultSet rs) {
    	SprintService sprintService = getService(SprintService.class);
    	
    	// Sprints are fetched directly by id, with no board check, so the row's BOARDID is
    	// whatever getRapidViewId reports for that sprint.
    	ServiceOutcome<Sprint> sprint = sprintService.getSprint(getLoggedInUser(), sprintId);
    	if (null != sprint && sprint.isValid())
    		addSprint(sprint.getValue(), rs);
    }
    
    /**
     * Get the table with the issue backlog for a rapid view id
     * @param conn
     * @param cols
     * @param rs
     * @return
     * @throws SQLException
     */
    public static ResultSet getRapidViewBacklogIssues(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
    	// cols[0] is BOARDID. Without it, nothing is fetched and the call is handed to
    	// throwNoIndexException.
    	if (null != cols[0]) {
    		getRapidViewBacklogIssuesByRapidViewId(new Long(cols[0].toString()), rs);
    		return rs;
    	}

    	throwNoIndexException(SCHEMA_SOFTWARE + ".BOARDBACKLOGISSUES", conn);
    	return rs;    	
    }

    /**
     * Get the table with the issue backlog for a rapid view id
     * @param rapidViewId
     * @param rs
     */
    private static void getRapidViewBacklogIssuesByRapidViewId(Long rapidViewId, SimpleResultSet rs) {
    	RapidView rapidView = getRapidViewById(rapidViewId);
    	
    	if (null != rapidView) {
    		RapidViewIssueService rapidViewIssueService = getService(RapidViewIssueService.class);
    		RapidViewQueryService rapidViewQueryService = getService(RapidViewQueryService.class);
    		
    		// The backlog issues depend on a query that the board service builds for this board.
    		// If that query is invalid, no issues are requested.
    		ServiceOutcome<Query> query = rapidViewQueryService.getBacklogQuery(getLoggedInUser(), rapidView);
    		if (null != query && query.isValid()) {
    			// Fetches all pages of backlog issues, and each one becomes a three-value row with
    			// the issue's own epic.
    			ServiceOutcome<Page<RapidViewIssue>> result = rapidViewIssueService.getIssuesForBacklog(getLoggedInUser(), rapidView, PageRequests.all(), query.getValue());
    		    if (null != result && result.isValid()) {
    				for (RapidViewIssue rapidViewIssue : result.getValue().getValues()) {
    					addRapidViewIssue(rapidViewId, rapidViewIssue, rs, RapidViewIssueType.ISSUES_BACKLOG);
    				}
    		    }
    		}
    	}
    }
    
    /**
     * Get the issue epic table for a rapid view id
     * @param conn
     * @param cols
     * @param rs
     * @return
     * @throws SQLException
     */
    public static ResultSet getRapidViewEpicIssues(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
    	// Both BOARDID (cols[0]) and EPICID (cols[1]) are required. If either is null, the call
    	// goes to throwNoIndexException.
    	if (null != cols[0] && null != cols[1]) {
    		getRapidViewEpicIssuesByRapidViewIdAndEpicId(new Long(cols[0].toString()), new Long(cols[1].toString()), rs);
    		return rs;
    	}

    	throwNoIndexException(SCHEMA_SOFTWARE + ".BOARDEPICISSUES", conn);
    	return rs;
    }

    /**
     * Get the issue epic table for a rapid view id
     * @param rapidViewId
     * @param epicId
     * @param rs
     */
    private static void getRapidViewEpicIssuesByRapidViewIdAndEpicId(Long rapidViewId, Long epicId, SimpleResultSet rs) {
    	RapidView rapidView = getRapidViewById(rapidViewId);
    	
    	if (null != rapidView) {
    		// The board is checked first, then the epic. Failure of either lookup writes no rows.
    		Epic epic = getEpicById(epicId);
    		if (null != epic) {
        		RapidViewQueryService rapidViewQueryService = getService(RapidViewQueryService.class);
        		// The query comes from the epic alone, while the issue fetch below is scoped to
        		// both the board and the epic.
        		ServiceOutcome<Query> query = rapidViewQueryService.getEpicQuery(getLoggedInUser(), epic);
        		if (null != query && query.isValid()) {
        			RapidViewIssueService rapidViewIssueService = getService(RapidViewIssueService.class);
        			ServiceOutcome<Page<RapidViewIssue>> results = rapidViewIssueService.getIssuesForEpic(getLoggedInUser(), rapidView, epic, PageRequests.all(), query.getValue());
        			if (null != results && results.isValid()) {
        				for (RapidViewIssue rapidViewIssue : results.getValue().getValues()) {
        					addRapidViewIssue(rapidViewId, rapidViewIssue, rs, RapidViewIssueType.ISSUES_EPIC);
        				}
        			}
        		}
    		}
    	}
    }
    
    /**
     * Get board issues for a rapid view id 
     * @param conn
     * @param cols
     * @param rs
     * @return
     * @throws SQLException
     */
    public static ResultSet getRapidViewIssues(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
    	// cols[0] is BOARDID, the only key used to list board issues.
    	if (null != cols[0]) {
    		getRapidViewIssuesByRapidViewId(new Long(cols[0].toString()), rs);
    		return rs;
    	}

    	throwNoIndexException(SCHEMA_SOFTWARE + ".BOARDISSUES", conn);
    	return rs;
    }

    /**
     * Get board issues for a rapid view id 
     * @param rapidViewId
     * @param rs
     */
	private static void getRapidViewIssuesByRapidViewId(Long rapidViewId, SimpleResultSet rs) {
		RapidView rapidView = getRapidViewById(rapidViewId);
    	
    	if (null != rapidView) {
    		RapidViewIssueService rapidViewIssueService = getService(RapidViewIssueService.class);
    		// Passes null as the query argument, unlike the backlog and epic lookups, which first
    		// build a query through RapidViewQueryService.
    		ServiceOutcome<Page<RapidViewIssue>> results = rapidViewIssueService.getIssuesForRapidView(getLoggedInUser(), rapidView, PageRequests.all(), null);
        	if (null != results && results.isValid()) {
        		for (RapidViewIssue rapidViewIssue : results.getValue().getValues()) {
        			addRapidViewIssue(rapidViewId, rapidViewIssue, rs, RapidViewIssueType.ISSUES_BOARD);
        		}
        	}
    	}
	}
	
    /**
     * Get sprint issues for a rapid view id 
     * @param conn
     * @param cols
     * @param rs
     * @return
     * @throws SQLException
     */
    public static ResultSet getRapidViewSprintIssues(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
    	// Both BOARDID (cols[0]) and SPRINTID (cols[1]) are needed. A single id is not enough to
    	// fetch sprint issues.
    	if (null != cols[0] && null != cols[1]) {
    		getRapidViewSprintIssuesByRapidViewId(new Long(cols[0].toString()), new Long(cols[1].toString()), rs);
    		return rs;
    	}

    	throwNoIndexException(SCHEMA_SOFTWARE + ".BOARDSPRINTISSUES", conn);
    	return rs;
    }

    /**
     * Get sprint issues for a rapid view id and a sprint id
     * @param rapidViewId
     * @param sprintId
     * @param rs
     */
	private static void getRapidViewSprintIssuesByRapidViewId(Long rapidViewId, Long sprintId, SimpleResultSet rs) {
		RapidView rapidView = getRapidViewById(rapidViewId);
    	
    	if (null != rapidView) {
    		// The sprint must be readable by the user. If it is not, no rows are written even when
    		// the board exists.
    		Sprint sprint = getSprintById(sprintId);
    		if (null != sprint) {
        		RapidViewIssueService rapidViewIssueService = getService(RapidViewIssueService.class);
        		// Sprint issues are fetched in the board's context. Each issue can then expand
        		// into several rows, one for each of its closed sprints plus its current one.
        		ServiceOutcome<Page<RapidViewIssue>> results = rapidViewIssueService.getIssuesForSprintInBoardContext(getLoggedInUser(), rapidView, sprint, PageRequests.all(), null);
        		
        		if (null != results && results.isValid()) {
        			for (RapidViewIssue rapidViewIssue : results.getValue().getValues()) {
        				addRapidViewIssue(rapidViewId, rapidViewIssue, rs, RapidViewIssueType.ISSUES_SPRINT);
        			}
        		}
    		}
    	}
	}

	
	/**
	 * Get custom fields managed values for JIRA Software
	 * @param conn
	 * @param cols
	 * @param rs
	 * @return
	 * @throws SQLException
	 */
    public static ResultSet getSotfwareInfoCustomFields(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
    	// cols is ignored, so every lookup returns the full list of managed custom fields.
    	getSotfwareInfoCustomFields(rs);
    	return rs;
    }
    
    /**
     * Get custom fields managed values for JIRA Software
     * @param rs
     * @throws SQLException
     */
    public static void getSotfwareInfoCustomFields(SimpleResultSet rs) throws SQLException {
    	try {
			ManagedCustomFieldsService managedCustomFieldsService = getService(ManagedCustomFieldsService.class);
			
			// HashMap order is not defined, so the seven rows come out in no fixed order. Each key
			// becomes the text ID of its row.
			Map<String, com.atlassian.jira.bc.ServiceOutcome<CustomField>> customFields = new HashMap<String, com.atlassian.jira.bc.ServiceOutcome<CustomField>>();
			customFields.put("EpicColorCustomField", managedCustomFieldsService.getEpicColorCustomField());
			customFields.put("EpicLinkCustomField", managedCustomFieldsService.getEpicLinkCustomField());
			customFields.put("EpicNameCustomField", managedCustomFieldsService.getEpicNameCustomField());
			customFields.put("EpicStatusCustomField", managedCustomFieldsService.getEpicStatusCustomField());
			customFields.put("RankCustomField", managedCustomFieldsService.getRankCustomField());
			customFields.put("SprintCustomField", managedCustomFieldsService.getSprintCustomField());
			customFields.put("StoryPointsCustomField", managedCustomFieldsService.getStoryPointsCustomField());
	
			for (Map.Entry<String, com.atlassian.jira.bc.ServiceOutcome<CustomField>> pair : customFields.entrySet()) {
			    // An invalid or null outcome still writes a row with the label, but with null NAME
			    // and CUSTOMFIELDID.
			    rs.addRow(new Object[] { pair.getKey(), 
			    						 (null != pair.getValue() && pair.getValue().isValid() ? pair.getValue().getReturnedValue().getName() : null), 
			    						 (null != pair.getValue() && pair.getValue().isValid() ? pair.getValue().getReturnedValue().getIdAsLong() : null) });
			}
    	} catch (Exception e) {
    		// Any failure, including a runtime error from the service, is wrapped in a
    		// SQLException, so callers only see SQL errors.
    		throw new SQLException(e);
    	}

    }
    
	/**
	 * Get issue types managed type for JIRA Software
	 * @param conn
	 * @param cols
	 * @param rs
	 * @return
	 * @throws SQLException
	 */
    public static ResultSet getSoftwareInfoIssueTypes(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
    	// Like the custom field table, this ignores cols and always writes every row.
    	getSoftwareInfoIssueTypes(rs);
    	return rs;
    }
    
    /**
     * Get issue types managed type for JIRA Software
     * @param rs
     * @throws SQLException
     */
    public static void getSoftwareInfoIssueTypes(SimpleResultSet rs) throws SQLException {
    	try {
			ManagedIssueTypesService managedIssueTypesService = getService(ManagedIssueTypesService.class);
			
			// Two entries, so at most two rows, again in HashMap order.
			Map<String, com.atlassian.jira.bc.ServiceOutcome<IssueType>> issueTypes = new HashMap<String, com.atlassian.jira.bc.ServiceOutcome<IssueType>>();
			issueTypes.put("EpicIssueType", managedIssueTypesService.getEpicIssueType());
			issueTypes.put("StoryIssueType", managedIssueTypesService.getStoryIssueType());
			
			for (Map.Entry<String, com.atlassian.jira.bc.ServiceOutcome<IssueType>> pair : issueTypes.entrySet()) {
			    // The issue type id is converted to a Long to fill the ISSUETYPEID BIGINT column.
			    // An invalid outcome gives null name and id.
			    rs.addRow(new Object[] { pair.getKey(), 
						 (null != pair.getValue() && pair.getValue().isValid() ? pair.getValue().getReturnedValue().getName() : null), 
						 (null != pair.getValue() && pair.getValue().isValid() ? new Long(pair.getValue().getReturnedValue().getId()) : null) });
			}
    	} catch (Exception e) {
    		// Exceptions are wrapped in SQLException in the same way as in
    		// getSotfwareInfoCustomFields.
    		throw new SQLException(e);
    	}
    }
    
  
    /**
     * Get the columns of a rapid view by RapidViewId.
     * @param conn
     * @param cols
     * @param rs
     * @return
     * @throws SQLException
     */
    public static ResultSet getRapidViewColumns(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
        // cols[0] is BOARDID. Without it, the call goes to throwNoIndexException with the
        // BOARDCOLUMNS table name.
        if (null != cols[0]){
            getRapidViewColumnsByRapidViewId(new Long(cols[0].toString()), rs);
            return rs;
        }
        
        throwNoIndexException(SCHEMA_SOFTWARE+".BOARDCOLUMNS", conn);
        return rs;
    }
    
    /**
     * Get the columns of a rapid view
     * @param rapidViewId
     * @param rs
     * @throws SQLException
     */
    public static void getRapidViewColumnsByRapidViewId(Long rapidViewId, SimpleResultSet rs) throws SQLException {
        RapidView rapidView = getRapidViewById(rapidViewId);

        if (null != rapidView){
            ColumnService columnService = getService(ColumnService.class);
            // A TreeMap keyed by column id, so rows are written in ascending id order and each
            // column appears once, whichever lists it is found in.
            Map<Long, ColumnBean>  columnsById = new TreeMap<Long, ColumnBean>();

            // Visible columns go first, then valid columns, then positions. The position pass only
            // updates columns added by the first two passes. For example, visible [1, 2] and valid
            // [2, 3] give: 1 visible with valid null, 2 both true, 3 valid with visible null.
            completedVisibleColumns( columnService,  rapidView, columnsById);
            completedValidColumns( columnService,  rapidView, columnsById);
            completedColumnPositon(columnService, rapidView, columnsById);
            
            for (Map.Entry<Long, ColumnBean> entry : columnsById.entrySet()) {
                // Values follow the BOARDCOLUMNS order. The flags and position may be null, and
                // min and max come straight from the Column.
                rs.addRow(new Object[] { rapidViewId, entry.getValue().getColumn().getId(), entry.getValue().getColumn().getName(), entry.getValue().getPosition(), entry.getValue().getColumn().getMin(), entry.getValue().getColumn().getMax(), entry.getValue().isValid(), entry.getValue().isVisible() });
            }   
        }
    }

    private static void completedVisibleColumns(ColumnService columnService, RapidView rapidView, Map<Long, ColumnBean>  columnsById) {
        List<Column> visibleColums = columnService.getVisibleColumns(rapidView);
        for (Column column : visibleColums ) {
            // A new bean starts with both flags null. This pass sets only visibility, so a column
            // never marked valid keeps ISVALID null rather than false.
            if (!columnsById.containsKey(column.getId())) {
                ColumnBean newColumnBean = newColumnBean(column);
                newColumnBean.setVisible(Boolean.TRUE);
                columnsById.put(column.getId(), newColumnBean);
            } else {
                // Repeated ids in the visible list just set the same flag again and never add a
                // second entry.
                columnsById.get(column.getId()).setVisible(Boolean.TRUE); 
            }
            
        }
    }
    
    private static void completedValidColumns(ColumnService columnService, RapidView rapidView, Map<Long, ColumnBean>  columnsById) {
        List<Column> validColums = columnService.getValidColumns(rapidView);
        for (Column column : validColums ) {
            // A column that is valid but not visible is added here with visibility still null.
            if (!columnsById.containsKey(column.getId())) {
                ColumnBean newColumnBean = newColumnBean(column);
                newColumnBean.setValid(Boolean.TRUE);
                columnsById.put(column.getId(), newColumnBean);
            } else {
                columnsById.get(column.getId()).setValid(Boolean.TRUE);; 
            }
            
        }
    }
    
    /**
     * Positions are looked up by column id. Entries for columns absent from both earlier lists are
     * skipped, and columns with no position entry keep null.
     */
    private static void completedColumnPositon(ColumnService columnService, RapidView rapidView, Map<Long, ColumnBean>  columnsById) {
        Map<Column, Integer> columnPositions = columnService.getColumnPositions(rapidView);
        for (Map.Entry<Column, Integer> entry : columnPositions.entrySet()) {
            if (columnsById.containsKey(entry.getKey().getId())) {
                columnsById.get(entry.getKey().getId()).setPosition(entry.getValue());
            }
        }
    }
    
    /**
     * ColumnBean is an inner class, so a static method needs an enclosing SchemaSoftware instance
     * to create one. A fresh instance is built for each bean.
     */
    private static ColumnBean newColumnBean(Column column) {
        SchemaSoftware schemaSoftware = new SchemaSoftware();
        return schemaSoftware.new ColumnBean(column);
    }
    
    /**
     * Working record for one board column while the three passes fill it. A null flag means the
     * column was not found in that list.
     */
    class ColumnBean {
        Column column;
        Boolean isValid;
        Boolean isVisible;
        List<Status> status;
        Integer position;

        /**
         * Used by the column passes. The flags start null so that each pass can mark only what it
         * saw.
         */
        protected ColumnBean(Column column) {
            this.column = column;
            this.isValid = null;
            this.isVisible = null;
        }

        protected ColumnBean(Column column, Boolean isValid, Boolean isVisible) {
            this.column = column;
            this.isValid = isValid;
            this.isVisible = isVisible;
        }
        
        public Column getColumn() {
            return column;
        }
        public void setColumn(Column column) {
            this.column = column;
        }
        public Boolean isValid() {
            return isValid;
        }
        public void setValid(Boolean isValid) {
            this.isValid = isValid;
        }
        public Boolean isVisible() {
            return isVisible;
        }
        public void setVisible(Boolean isVisible) {
            this.isVisible = isVisible;
        }
        public List<Status> getStatus() {
            return status;
        }
        public void setStatus(List<Status> status) {
            this.status = status;
        }
        public Integer getPosition() {
            return position;
        }
        public void setPosition(Integer position) {
            this.position = position;
        }
    }
    
    /**
     * Get the column of each status of a rapid view by RapidViewId
     * @param conn
     * @param cols
     * @param rs
     * @return
     * @throws SQLException
     */
    public static ResultSet getRapidViewColumnStatus(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
        // cols[0] is BOARDID. Without it, the call goes to throwNoIndexException with the
        // BOARDCOLUMNSTATUSES table name.
        if (null != cols[0]){
            getRapidViewColumnStatusByRapidViewId(new Long(cols[0].toString()), rs);
            return rs;
        }
        
        throwNoIndexException(SCHEMA_SOFTWARE+".BOARDCOLUMNSTATUSES", conn);
        return rs;
    }
    
    /**
     * Get the column of each status of a rapid view
     * @param rapidViewId
     * @param rs
     * @throws SQLException
     */
    public static void getRapidViewColumnStatusByRapidViewId(Long rapidViewId, SimpleResultSet rs) throws SQLException {
        RapidView rapidView = getRapidViewById(rapidViewId);

        if (null != rapidView){
            ColumnService  columnService = getService(ColumnService.class);
            // The service returns one column per status, so each status gives exactly one row.
            Map<Status,Column> columnsByStatus = columnService.getColumnsByStatus(rapidView);
            
            for (Map.Entry<Status,Column> entry : columnsByStatus.entrySet() ) {
                // The status id is converted to a Long to fill STATUSID BIGINT, and the column id
                // fills COLUMNID.
                rs.addRow(new Object[] { rapidViewId, new Long(entry.getKey().getId()), entry.getValue().getId() });
            }
        }
    }

    /**
     * Get the progress of each status of a rapid view by RapidViewId
     * @param conn
     * @param cols
     * @param rs
     * @return
     * @throws SQLException
     */
    public static ResultSet getRapidViewColumnProgress(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException { 
        // cols[0] is BOARDID. Without it, the call goes to throwNoIndexException with the
        // BOARDCOLUMNPROGRESS table name.
        if (null != cols[0]){
            getRapidViewColumnProgressByRapidViewId(new Long(cols[0].toString()), rs);
            return rs;
        }
        
        throwNoIndexException(SCHEMA_SOFTWARE+".BOARDCOLUMNPROGRESS", conn);
        return rs;
    }
    
    /**
     * Get the progress of each status of a rapid view
     * @param rapidViewId
     * @param rs
     * @throws SQLException
     */
    public static void getRapidViewColumnProgressByRapidViewId(Long rapidViewId, SimpleResultSet rs) throws SQLException {
        RapidView rapidView = getRapidViewById(rapidViewId);

        if (null != rapidView) {
            ColumnService  columnService = getService(ColumnService.class);
            // The progress map groups statuses under each ColumnProgress value. A null map writes
            // no rows.
            ColumnService.ColumnProgressMap columnProgressMap = columnService.getProgressStatuses(rapidView);
            
            if (null != columnProgressMap){
                // The map is flattened: each status in each group gives a row. For example, a
                // progress value holding three statuses yields three rows with the same PROGRESS
                // text.
                for (Map.Entry<ColumnProgress, Set<Status>> entry : columnProgressMap.getProgressToStatuses().entrySet() ) {
                    for ( Status status : entry.getValue() ) {
                        // The progress is stored by its enum name(), and the status id is
                        // converted to a Long for STATUSID.
                        rs.addRow(new Object[] { rapidViewId, new Long(status.getId()), entry.getKey().name() });
                    }
                }
            }   
        }
    }
}
