/*
 * Holds the catalogue of built-in SQL custom fields that Launcher2 registers at startup. Each
 * constant carries a numeric key, a CustomFieldPredefinedType, a display name, a description, an
 * SQL template and an application code. The SQL text contains placeholders such as ${id}, ${key},
 * ${minColour} and ${maxColour}, which are left unresolved here, so whatever runs the query must
 * substitute them first. Launcher2 walks values(), inserts or refreshes one stored row per key,
 * and deletes stored rows whose key no longer appears here. Changing or removing a key therefore
 * drops the old row together with its linked Jira field.
 */
package com.norlafen.jira.jdbc.cf.enums;

/**
 * 
 * Predefined Custom Fields
 * 
 */
public enum CustomFieldPredefined {
	/*
	 * ================
	 * PROGRESS BAR
	 * ===============
	 */
	PROGRESS_BAR_SUBTASKS_RESOLVED (1L, 
			CustomFieldPredefinedType.PROGRESS_BAR,
			"Subtasks Resolved", 
			"Displays the percentage of resolved subtasks (Resolution is not empty) of a issue.",
			"SELECT \n"
			+ "(CAST(resolutions.solved AS FLOAT) / CAST(totals.total AS FLOAT)) AS VALUE, \n "
			+ " '${minColour}' AS minColour, '${maxColour}' AS maxColour, \n"
			+ "NAVIGATORLINK(concat(CAST((CAST(resolutions.solved AS FLOAT) / CAST(totals.total AS FLOAT))*100 AS VARCHAR(5)), '%') , \n"
			+ "'jql=parent=${id} AND resolution is EMPTY', 'View pending issues') AS label \n"
			+ "FROM \n"
			+ "   (  SELECT ifnull(NULLIF(COUNT(*), 0), 1) AS total \n"
			+ "      FROM issuesubtasks isb \n"
			+ "      WHERE isb.parentid = ${id} \n"
			+ "   ) \n"
			+ "   totals, \n"
			+ "   ( SELECT COUNT(*) AS solved \n"
			+ "      FROM issues i \n"
			+ "      WHERE i.jql = 'parent = ${id} and resolution is not EMPTY' \n"
			+ "   ) \n"
			+ "   resolutions",
			ApplicationType.CORE.getType()
			),
	/**
	 * The total counts ISSUELINKS rows for ${id}, while the solved count counts ISSUES whose id is
	 * among those links' CHILDISSUEID values and whose RESOLUTIONID is set. The same zero guard as
	 * in the subtask bar applies: with no links, NULLIF turns 0 into NULL and ifnull turns that
	 * into 1, so the value is 0/1 = 0 instead of a division by zero. With 3 resolved out of 4, the
	 * value is 0.75 and the label shows 75 followed by %. The link's JQL embeds the issue key
	 * through ${key}.
	 */
	PROGRESS_BAR_ISSUE_LINKS_RESOLVED (2L, 
			CustomFieldPredefinedType.PROGRESS_BAR,
			"Linked Issues Resolved", 
			"Shows the percentage of linked issues that are resolved (Resolution is not empty).",
			"SELECT \n"
			+ "(CAST(resolutions.solved AS FLOAT) / CAST(totals.total AS FLOAT)) AS value, \n"
			+ "  '${minColour}' AS minColour, '${maxColour}' AS maxColour, \n"
			+ "NAVIGATORLINK(concat(CAST((CAST(resolutions.solved AS FLOAT) / CAST(totals.total AS FLOAT))*100 AS VARCHAR(5)), '%') , \n"
			+ "'jql=issue in linkedIssues(\"' || '${key}' || '\") AND resolution is EMPTY', 'View pending issues') AS label \n"
			+ "FROM ( \n"
			+ "      SELECT ifnull(NULLIF(COUNT(*), 0), 1) AS total \n"
			+ "      FROM ISSUELINKS il \n"
			+ "      WHERE il.ISSUEID = ${id} \n"
			+ "   ) totals, \n"
			+ "   ( SELECT count(*) AS solved \n"
			+ "      FROM ISSUES i \n"
			+ "      WHERE i.id IN \n"
			+ "         ( \n"
			+ "            SELECT il.CHILDISSUEID \n"
			+ "            FROM ISSUELINKS il \n"
			+ "            WHERE il.ISSUEID = ${id} \n"
			+ "         ) \n"
			+ "      AND i.RESOLUTIONID IS NOT NULL \n"
			+ "   ) resolutions",
			ApplicationType.CORE.getType()
			),	
			
	/**
	 * Groups the subtasks of ${id} by type name. Each count becomes a navigator link whose JQL is
	 * built per row by concatenating the type id and the parent id with ||.
	 */
	TABLE_TYPES_SUBTASKS (2000L, 
			CustomFieldPredefinedType.TABLE,
			"Subtask Types", 
			"Count the number of subtasks of each type in an issue.",
			"SELECT itd.name AS \"Name\", \n"
			+ "NAVIGATORLINK(count(*), \n" 
			+ "'jql=issuetype = ' || i.TYPEID || ' AND parent = ' || sub.PARENTID \n"
			+ ") AS \"Issues\" \n"
			+ "FROM ISSUESUBTASKS sub \n"
			+ "INNER JOIN ISSUES i ON i.ID = sub.SUBTASKID \n"
			+ "INNER JOIN ISSUETYPEDEFINITIONS itd ON itd.ID = i.TYPEID \n"
			+ "WHERE sub.PARENTID = ${id} \n"
			+ "GROUP BY itd.name",
			ApplicationType.CORE.getType()
			),
	/**
	 * Sums timespent over the worklogs of ${id} per author and formats each total with
	 * FORMATDURATION. Authors are matched to USERS by username, so the inner join drops any
	 * worklog whose author has no USERS row.
	 */
	TABLE_USERS_EFFORT (2001L, 
			CustomFieldPredefinedType.TABLE,
			"Users Effort", 
			"Shows the total worklog by each user in the issue.",
			"SELECT u.FULLNAME AS \"User\" , FORMATDURATION(sum(w.timespent),true) AS \"Effort\" \n"
			+ "FROM issues i \n"
			+ "INNER JOIN ISSUEWORKLOGS w ON w.issueid=i.id \n"
			+ "INNER JOIN USERS u ON u.USERNAME=w.author \n"
			+ "WHERE i.id = ${id} \n"
			+ "GROUP BY w.author",
			ApplicationType.CORE.getType()
			),
			
	/**
	 * Picks the single comment with the newest updated time. Created divides the millisecond age
	 * from DATEDIFF by 1000 before formatting, so a comment 90000 ms old is formatted from 90
	 * seconds and then suffixed with ' ago'.
	 */
	TABLE_LAST_COMMENT_WITH_USER (2002L, 
			CustomFieldPredefinedType.TABLE,
			"Last comment", 
			"Shows the last comment and the author introduced in the issue.",
			"SELECT u.FULLNAME AS \"Author\", \n"
			+ "FORMATDURATION(DATEDIFF('ms', c.CREATED, now())/1000, false) || ' ago' AS \"Created\", c.body AS \"Comment\" \n"	
			+ "FROM issues i \n" 
			+ "   INNER JOIN ISSUECOMMENTS c ON c.issueid=i.id \n"
			+ "   INNER JOIN USERS u ON u.USERNAME=c.AUTHOR \n" 
			+ "WHERE i.id=${id} \n"
			+ "ORDER BY c.updated DESC LIMIT 1",
			ApplicationType.CORE.getType()
			),
			
	/**
	 * Lists the inward links of ${id} grouped by project. The Issues link carries a nested SQL
	 * query inside a JQL string, with the project id spliced in per row. The direction is written
	 * as ''inward'' because doubled quotes stand for a single quote inside the outer SQL literal.
	 */
	TABLE_AFFECTED_BY_PROJECTS (2003L, 
			CustomFieldPredefinedType.TABLE,
			"Affected by Projects", 
			"Shows the projects that contain issues(links inward) that affect the issue (is duplicated by, "
			+ "\tis blocked by, "
			+ "\tis cloned by, is caused by...)",
			"SELECT p.name AS \"Project Name\", projectlink(p.key, 'View project') AS \"Project Key\", \n" 
			+ " NAVIGATORLINK(count(*), \n"
			+  " 'jql=issue in sql(\" \n"
			+  "   SELECT il.CHILDISSUEID \n"
			+  "   FROM ISSUELINKS il \n"
			+  "   INNER JOIN ISSUES i ON i.id= il.CHILDISSUEID \n"
			+  "   INNER JOIN PROJECTS p ON p.id = i.PROJECTID \n"
			+  "   WHERE il.ISSUEID = ${id} \n"
			+  "          AND i.PROJECTID = ' || p.id || \n"
			+  "          ' AND il.DIRECTION = ''inward'' \n"
			+  "   GROUP BY il.CHILDISSUEID\")' ) AS \"Issues\" \n"
			+ " FROM ISSUELINKS il \n"
			+ " INNER JOIN ISSUES i ON i.id= il.CHILDISSUEID \n"
			+ " INNER JOIN PROJECTS p ON p.id = i.PROJECTID \n"
			+ " WHERE il.ISSUEID = ${id} \n"
			+ "       AND il.DIRECTION = 'inward' \n"
			+ " GROUP BY p.name",
			ApplicationType.CORE.getType()
			),
			
	/**
	 * Same shape as the inward version, with both the outer query and the nested link query
	 * filtered on outward links.
	 */
	TABLE_AFFECT_PROJECTS (2004L, 
			CustomFieldPredefinedType.TABLE,
			"Affect Projects", 
			"Shows the projects that contain issues(links outward) affected by the issue (duplicates, blocks, clones, causes...)",
			"SELECT p.name AS \"Project Name\", projectlink(p.key, 'View project') AS \"Project Key\", \n" 
			+ " NAVIGATORLINK(count(*), \n"
			+  " 'jql=issue in sql(\" \n"
			+  "   SELECT il.CHILDISSUEID \n"
			+  "   FROM ISSUELINKS il \n"
			+  "   INNER JOIN ISSUES i ON i.id= il.CHILDISSUEID \n"
			+  "   INNER JOIN PROJECTS p ON p.id = i.PROJECTID \n"
			+  "   WHERE il.ISSUEID = ${id} \n"
			+  "          AND i.PROJECTID = ' || p.id || \n"
			+  "          ' AND il.DIRECTION = ''outward'' \n"
			+  "   GROUP BY il.CHILDISSUEID\")' ) AS \"Issues\" \n"
			+ " FROM ISSUELINKS il \n"
			+ " INNER JOIN ISSUES i ON i.id= il.CHILDISSUEID \n"
			+ " INNER JOIN PROJECTS p ON p.id = i.PROJECTID \n"
			+ " WHERE il.ISSUEID = ${id} \n"
			+ "       AND il.DIRECTION = 'outward' \n"
			+ " GROUP BY p.name",
			ApplicationType.CORE.getType()
			),
			
	/**
	 * Lists every status transition of ${id}, oldest first. Changed Ago subtracts date2long of the
	 * transition time from date2long of now() and formats the difference with
	 * FORMATDURATIONNATURAL.
	 */
	TABLE_STATUS_CHANGES (2005L, 
			CustomFieldPredefinedType.TABLE,
			"Status changes", 
			"Shows status changes of an issue in time in chronological order.",
			"SELECT u.FULLNAME AS \"User\", ist.performedon AS \"Date\", \n"
			+"ist.FROMSTATUS AS \"Source Status\", ist.TOSTATUS AS \"Target Status\", \n"
			+"FORMATDURATIONNATURAL(date2long(now()) - date2long(ist.performedon)) AS \"Changed Ago\" \n"
			+"FROM ISSUESTATUSTRANSITIONS ist \n"
			+"INNER JOIN USERS u on u.USERNAME = ist.PERFORMER \n"
			+"WHERE ist.issueid=${id} \n"
			+"ORDER BY ist.performedon ASC",
			ApplicationType.CORE.getType()
			),
			
	/**
	 * Sums INTERVALTIME per FROMSTATUS, so time is attributed to the status being left. Rows are
	 * ordered by the status name.
	 */
	TABLE_TIME_IN_STATUS (2006L, 
			CustomFieldPredefinedType.TABLE,
			"Time in Status", 
			"Shows the time that the issue has remained in each state in chronological order.",
			"SELECT ist.FROMSTATUS AS \"Status\", \n"
			+"FORMATDURATIONNATURAL(SUM(ist.INTERVALTIME)) AS \"Time in Status\" \n"
			+"FROM ISSUESTATUSTRANSITIONS ist \n"
			+"WHERE ist.issueid=${id} \n"
			+"GROUP BY ist.FROMSTATUS \n"
			+"ORDER BY ist.FROMSTATUS",
			ApplicationType.CORE.getType()
			),
			
	/*
	 * ================
	 * VALUE
	 * ===============
	 */			

	VALUE_LAST_COMMENT (3000L, 
			CustomFieldPredefinedType.VALUE,
			"Only last comment", 
			"Shows only the text of the last comment introduced in the issue.",
			"SELECT c.body AS \"Last Comment\" \n" 
			+ "FROM issues i \n" 
			+ "INNER JOIN ISSUECOMMENTS c ON c.issueid=i.id \n" 
			+ "WHERE i.id=${id} \n" 
			+ "ORDER BY c.updated DESC LIMIT 1",
			ApplicationType.CORE.getType()
			);
	
	
	
	/**
	 * Launcher2 finds, refreshes and deletes stored rows by this value, so it must stay unique
	 * across constants. The values here are 1, 2, 2000 to 2006 and 3000.
	 */
	private Long key;
	/**
	 * Launcher2 stores this type's key rather than the enum constant.
	 */
	private CustomFieldPredefinedType type;
	private String name;
	private String description;
	/**
	 * Template with ${...} placeholders. When a linked Jira field is refreshed, Launcher2 also
	 * passes this text as that field's description.
	 */
	private String sql;
	/**
	 * Code taken from ApplicationType; every constant here passes CORE's value, 1.
	 */
	private Integer applicationType;

	CustomFieldPredefined(Long key, CustomFieldPredefinedType type, String name, String description, String sql,
			Integer applicationType) {
		this.key = key;
		this.type = type;
		this.name = name;
		this.description = description;
		this.sql = sql;
		this.applicationType = applicationType;
	}

	public Long getKey() {
		return key;
	}

	public CustomFieldPredefinedType getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getSql() {
		return sql;
	}

	public Integer getApplicationType() {
		return applicationType;
	}

}
