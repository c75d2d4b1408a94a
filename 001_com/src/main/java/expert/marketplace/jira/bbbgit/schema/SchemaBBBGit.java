/*
 * Exposes Git integration data as SQL tables in the BBBGIT schema, each bound to one static row
 * method in this class. create() creates the schema, declares every table with its columns and
 * indexes, and registers buildCommitLink as the SQL function COMMITLINK. Each row method receives
 * the query's column values in cols, indexed in the order the columns are declared in create(). It
 * resolves the issue or project those values name, asks BBBRESTClient for the matching data, and
 * appends one row per item to the supplied SimpleResultSet. When the columns a table needs are
 * missing, the method calls throwNoIndexException instead of fetching.
 */
package expert.marketplace.jira.bbbgit.schema;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.norlafen.jira.jdbc.PluginUtils;
import com.norlafen.jira.jdbc.schema.Schema;

import expert.marketplace.jira.bbbgit.client.BBBRESTClient;
import expert.marketplace.jira.bbbgit.model.Commit;
import expert.marketplace.jira.bbbgit.model.File;
import expert.marketplace.jira.bbbgit.model.Repository;
import expert.marketplace.jira.bbbgit.model.Tag;
import expert.marketplace.jira.bbbgit.response.ResponseTags;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.h2.tools.SimpleResultSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchemaBBBGit extends Schema {

	/**
	 * Fetched once when the class loads, so the Jira component must already be available at that
	 * point.
	 */
	private final static ProjectManager projectManager = ComponentAccessor.getProjectManager();

	public static final String SCHEMA_NAME = "BBBGIT";
	public static final String TABLE_REPOSITORIES = "REPOSITORIES";
	public static final String TABLE_PROJECTREPOSITORIES = "PROJECTREPOSITORIES";
	public static final String TABLE_ISSUECOMMITS = "ISSUECOMMITS";
	public static final String TABLE_COMMITISSUES = "COMMITISSUES";
	public static final String TABLE_ISSUECOMMITFILES = "ISSUECOMMITFILES";
	public static final String TABLE_ISSUEBRACNHES = "ISSUEBRANCHES";
	public static final String TABLE_ISSUETAGS = "ISSUETAGS";

	private static final Logger log = LoggerFactory.getLogger(SchemaBBBGit.class);

	/**
	 * Both formatters are shared by every row method; toTimestamp is synchronized because
	 * SimpleDateFormat keeps mutable parse state.
	 */
	protected static final SimpleDateFormat sdfGeneric = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	/**
	 * Parses text month names and AM/PM markers using the JVM default locale, which the tag date
	 * strings must match.
	 */
	protected static final SimpleDateFormat sdfTags = new SimpleDateFormat("MMMM dd, yyyy hh:mm:ss a Z");
	static {
		// Non-lenient parsing rejects out-of-range fields, such as a 32nd day, instead of rolling
		// them into the next month.
		sdfGeneric.setLenient(false);
		sdfTags.setLenient(false);
	}

	public final static String BBBNULL = "com.bigbrassband.jira.git.ao.model.NullGitRepository";
	/**
	 * Looks up a public no-argument method by name on the runtime class, including inherited ones,
	 * and returns its result; any reflection failure propagates to the caller.
	 */
	private static Object getFieldValue(Object target, String methodName) throws NoSuchMethodException, SecurityException,
			IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		Method getter = target.getClass().getMethod(methodName);
		getter.setAccessible(true);
		return getter.invoke(target);
	}

	/**
	 * Joins the column definitions with commas, so {"A BIGINT", "B VARCHAR"} becomes "A BIGINT,B
	 * VARCHAR", and passes this class with methodName so the table is tied to that row method.
	 */
	private static void createBBBGitTable(String methodName, String tableName, String[] columns) throws SQLException {
		createTable(SchemaBBBGit.class, methodName, SCHEMA_NAME, tableName, String.join(",", columns), null);
	}

	private static void createIndex(String tableName, List<String> columnNames) throws SQLException {
		Schema.createIndex(SCHEMA_NAME, tableName, columnNames);
	}

	public static void create() throws SQLException {

		executeAdmin("CREATE SCHEMA " + SCHEMA_NAME);

		createBBBGitTable("getCommitsByIssue", TABLE_ISSUECOMMITS,
				new String[] { "ISSUEID BIGINT", "ISSUEKEY VARCHAR", "COMMITID VARCHAR", "AUTHOR VARCHAR", "CREATED TIMESTAMP", "MESSAGE VARCHAR",
						"REPOSITORYID BIGINT", "REPOSITORYNAME VARCHAR" });
		// Two single-column indexes, because getCommitsByIssue accepts either ISSUEID or ISSUEKEY.
		createIndex(TABLE_ISSUECOMMITS, Arrays.asList(new String[] { "ISSUEID" }));
		createIndex(TABLE_ISSUECOMMITS, Arrays.asList(new String[] { "ISSUEKEY" }));

		createBBBGitTable("getIssuesByCommit", TABLE_COMMITISSUES,
				new String[] { "REPOSITORYID BIGINT", "COMMITID VARCHAR", "ISSUEID BIGINT", "ISSUEKEY VARCHAR", });
		// One composite index, because getIssuesByCommit requires both REPOSITORYID and COMMITID.
		createIndex(TABLE_COMMITISSUES, Arrays.asList(new String[] { "REPOSITORYID", "COMMITID" }));

		createBBBGitTable("getFilesByIssue", TABLE_ISSUECOMMITFILES,
				new String[] { "ISSUEID BIGINT", "ISSUEKEY VARCHAR", "COMMITID VARCHAR", "AUTHOR VARCHAR", "CREATED TIMESTAMP", "MESSAGE VARCHAR",
						"REPOSITORYID BIGINT", "REPOSITORYNAME VARCHAR", "PATH VARCHAR", "LINESADDED INT", "LINESMODIFIED INT", "LINESDELETED INT",
						"ACTION CHAR" });
		createIndex(TABLE_ISSUECOMMITFILES, Arrays.asList(new String[] { "ISSUEID" }));
		createIndex(TABLE_ISSUECOMMITFILES, Arrays.asList(new String[] { "ISSUEKEY" }));

		createBBBGitTable("getBranchesByIssue", TABLE_ISSUEBRACNHES,
				new String[] { "ISSUEID BIGINT", "ISSUEKEY VARCHAR", "BRANCH VARCHAR" });
		createIndex(TABLE_ISSUEBRACNHES, Arrays.asList(new String[] { "ISSUEID" }));
		createIndex(TABLE_ISSUEBRACNHES, Arrays.asList(new String[] { "ISSUEKEY" }));

		createBBBGitTable("getTagsByIssue", TABLE_ISSUETAGS,
				new String[] { "ISSUEID BIGINT", "ISSUEKEY VARCHAR", "NAME VARCHAR", "CREATED TIMESTAMP", "MESSAGE VARCHAR",
						"COMMITERNAME VARCHAR", "COMMITEREMAIL VARCHAR", "COMMITID VARCHAR", "REPOSITORYID BIGINT", "REPOSITORYNAME VARCHAR",
						"ISTAGFEATUREENABLED BOOLEAN", "HASMORE BOOLEAN", "TAGSPERREPOSITORY INT" });
		// TAGSPERREPOSITORY is part of both indexes because getTagsByIssue requires it as well as
		// the issue id or key.
		createIndex(TABLE_ISSUETAGS, Arrays.asList(new String[] { "ISSUEID", "TAGSPERREPOSITORY" }));
		createIndex(TABLE_ISSUETAGS, Arrays.asList(new String[] { "ISSUEKEY", "TAGSPERREPOSITORY" }));

		createBBBGitTable("getProjectRepositories", TABLE_PROJECTREPOSITORIES, new String[] {
				"PROJECTID BIGINT",
				"PROJECTKEY VARCHAR",
				"PROJECTNAME VARCHAR",
				"REPOSITORYID BIGINT", "REPOSITORYNAME VARCHAR", "ORIGIN VARCHAR", "ROOT VARCHAR", "MAINBRANCH VARCHAR", "DISABLED BOOLEAN", "ENABLEFETCHES BOOLEAN", "SENDCOMMITEMAILS BOOLEAN", "MAXMINCOMMITSTOEMAIL INT", "GLOBAL BOOLEAN",
				"HOSTED BOOLEAN", "INITDATE TIMESTAMP", "REVISIONINDEXING BOOLEAN", "REVSIONCACHESIZE INT", "GITVIEWERENABLED BOOLEAN",
				"DISABLESSLVERIFICATION BOOLEAN", "SMARTCOMMITSENABLED BOOLEAN", "COMMITSVALIDATIONREQUIRED BOOLEAN", "TAGSFILTER VARCHAR",
				"SHOWALLTACGS BOOLEAN", "SUPPORTEXTERNALAPI BOOLEAN", "SOURCESDIFFVIEWENABLED BOOLEAN", "LIMITGITDATA BOOLEAN" });
		createIndex(TABLE_PROJECTREPOSITORIES, Arrays.asList(new String[] { "PROJECTID" }));
		createIndex(TABLE_PROJECTREPOSITORIES, Arrays.asList(new String[] { "PROJECTKEY" }));

		// No index here, and getRepositories ignores its constraints, so every repository the
		// client returns becomes a row.
		createBBBGitTable("getRepositories", TABLE_REPOSITORIES, new String[] { "REPOSITORYID BIGINT", "REPOSITORYNAME VARCHAR", "ORIGIN VARCHAR",
				"ROOT VARCHAR", "MAINBRANCH VARCHAR", "DISABLED BOOLEAN", "ENABLEFETCHES BOOLEAN", "SENDCOMMITEMAILS BOOLEAN", "MAXMINCOMMITSTOEMAIL INT",
				"GLOBAL BOOLEAN", "HOSTED BOOLEAN", "INITDATE TIMESTAMP", "REVISIONINDEXING BOOLEAN", "REVSIONCACHESIZE INT", "GITVIEWERENABLED BOOLEAN",
				"DISABLESSLVERIFICATION BOOLEAN", "SMARTCOMMITSENABLED BOOLEAN", "COMMITSVALIDATIONREQUIRED BOOLEAN", "TAGSFILTER VARCHAR",
				"SHOWALLTACGS BOOLEAN", "SUPPORTEXTERNALAPI BOOLEAN", "SOURCESDIFFVIEWENABLED BOOLEAN", "LIMITGITDATA BOOLEAN" });

		// The quoted name is the fully qualified class plus method, so a query can call, for
		// example, BBBGIT.COMMITLINK(REPOSITORYID, COMMITID, '_blank') to produce an HTML anchor.
		executeAdmin("CREATE ALIAS " + SCHEMA_NAME + ".COMMITLINK FOR \"" + SchemaBBBGit.class.getName() + ".buildCommitLink\"");
	}

	public static String buildCommitLink(Long repoId, String commitId, String target) {
		// The whole URL is HTML-escaped afterwards, so its '&' shows up as "&amp;" inside href,
		// which the browser reads back as '&'.
		String url = PluginUtils.getJIRABaseUrl() + "/secure/bbb.gp.gitviewer.Commit.jspa?commitId=" + commitId + "&repoId=" + repoId;
		// The commit id serves both as the link text and as the commitId query parameter.
		return buildAnchor(url, target, commitId);
	}

	public static String buildAnchor(String url, String target, String text) {
		// Each part is escaped separately; a null argument comes back from escapeHtml as null and
		// string concatenation then writes the literal text "null".
		return "<a href=\"" + escapeHtml(url) + "\" target=\"" + escapeHtml(target) + "\">" + escapeHtml(text) + "</a>";
	}

	/**
	 * Replaces the five HTML-special characters with entities and leaves every other character as
	 * is, so a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. Null passes through as null.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private static void repoToRecord(List<Object[]> rows, Object repo) throws NoSuchMethodException, SecurityException, IllegalAccessException,
			IllegalArgumentException, InvocationTargetException {

		if (repo == null) {
			return;
		}
		if (repo.getClass().getName().equals(BBBNULL)) {
			return;
		}
		int id = (int) getFieldValue(repo, "getID");
		String name = (String) getFieldValue(repo, "getDisplayName");
		rows.add(new Object[] { id, name });
	}

	/**
	 * cols[0] is ISSUEID and cols[1] is ISSUEKEY; when both are set the id is used. An unknown
	 * issue yields the empty rs, and otherwise each commit becomes one row.
	 */
	public static ResultSet getCommitsByIssue(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {

		if ((cols[0] == null) && (cols[1] == null)) {
			// Without an id or a key there is no issue to look up.
			throwNoIndexException("BBBGIT.ISSUECOMMITS", conn);
		}

		Issue issue = null;
		if (cols[0] != null) {
			issue = PluginUtils.getCachedIssueById(conn, Long.parseLong(cols[0].toString()));
		} else {
			issue = PluginUtils.getCachedIssueByKey(conn, cols[1].toString());
		}
		if (issue == null) {
			return rs;
		}

		List<Commit> commits = BBBRESTClient.getInstance().getCommitsbyIssue(conn, issue.getKey(), false);
		for (Commit c : commits) {
			// A commit without a repository still gets a row, with null REPOSITORYID and
			// REPOSITORYNAME.
			Long repositoryId = c.repository == null ? null : Long.valueOf(c.repository.id);
			String repositoryName = c.repository == null ? null : c.repository.name;
			rs.addRow(new Object[] { issue.getId(), issue.getKey(), c.commitId, c.author, toTimestamp(c.date, sdfGeneric), c.message, repositoryId, repositoryName });
		}
		return rs;
	}

	/**
	 * Both null input and unparseable text produce a null column value; a parse error is only
	 * logged, so the query continues.
	 */
	private static synchronized Timestamp toTimestamp(String s, SimpleDateFormat sdf) {
		if (s == null) {
			return null;
		}

		try {
			Date d = sdf.parse(s);
			return new Timestamp(d.getTime());

		} catch (ParseException e) {
			log.error(e.getMessage());
			return null;
		}
	}

	public static ResultSet getIssuesByCommit(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {

		// Both the repository id and the commit id are required, which matches the single
		// composite index on this table.
		if ((cols[0] == null) || (cols[1] == null)) {
			throwNoIndexException("BBBGIT.COMMITISSUES", conn);
		}
		// Long.parseLong throws NumberFormatException if the value is not numeric text.
		long repositoryId = Long.parseLong(cols[0].toString());
		String commitId = cols[1].toString();
		
		List<String> issueKeys = BBBRESTClient.getInstance().getIssuesByCommit(conn, repositoryId, commitId);
		for (String issueKey : issueKeys) {
			Issue issue = PluginUtils.getCachedIssueByKey(conn, issueKey);
			// Skip keys referenced by the commit that no longer resolve to an issue
			if (issue == null) {
				continue;
			}
			rs.addRow(new Object[] { repositoryId, commitId, issue.getId(), issueKey });
		}
		
		return rs;
	}

	/**
	 * Emits one row per file per commit, repeating the commit columns. A commit touching three
	 * files gives three rows, and a commit with no files gives none. The client is called with
	 * true here, and false in getCommitsByIssue.
	 */
	public static ResultSet getFilesByIssue(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {

		if ((cols[0] == null) && (cols[1] == null)) {
			throwNoIndexException("BBBGIT.ISSUECOMMITFILES", conn);
		}
		Issue issue = null;
		if (cols[0] != null) {
			issue = PluginUtils.getCachedIssueById(conn, Long.parseLong(cols[0].toString()));
		} else {
			issue = PluginUtils.getCachedIssueByKey(conn, cols[1].toString());
		}
		if (issue == null) {
			return rs;
		}

		List<Commit> commits = BBBRESTClient.getInstance().getCommitsbyIssue(conn, issue.getKey(), true);

		for (Commit c : commits) {
			Long repositoryId = c.repository == null ? null : Long.valueOf(c.repository.id);
			String repositoryName = c.repository == null ? null : c.repository.name;
			for (File f : c.files) {
				// The added flag is checked first, so a file flagged as both added and deleted is
				// reported as 'A'; a file with neither flag is 'M'.
				char action = 'M';
				if (f.added) {
					action = 'A';
				} else if (f.deleted) {
					action = 'D';
				}
				// f.linesChanged fills the LINESMODIFIED column.
				rs.addRow(new Object[] { issue.getId(), issue.getKey(), c.commitId, c.author, toTimestamp(c.date, sdfGeneric), c.message, repositoryId,
						repositoryName, f.path, f.linesAdded, f.linesChanged, f.linesDeleted, action });
			}
		}

		return rs;
	}

	/**
	 * Same issue lookup as getCommitsByIssue, then one row per branch name the client returns.
	 */
	public static ResultSet getBranchesByIssue(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {

		if ((cols[0] == null) && (cols[1] == null)) {
			throwNoIndexException("BBBGIT.ISSUEBRANCHES", conn);
		}
		Issue issue = null;
		if (cols[0] != null) {
			issue = PluginUtils.getCachedIssueById(conn, Long.parseLong(cols[0].toString()));
		} else {
			issue = PluginUtils.getCachedIssueByKey(conn, cols[1].toString());
		}
		if (issue == null) {
			return rs;
		}

		List<String> branches = BBBRESTClient.getInstance().getBranchesByIssue(conn, issue.getKey());
		for (String b : branches) {
			rs.addRow(new Object[] { issue.getId(), issue.getKey(), b });
		}
		return rs;
	}

	public static ResultSet getTagsByIssue(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {

		if ((cols[0] == null) && (cols[1] == null)) {
			throwNoIndexException("BBBGIT.ISSUETAGS", conn);
		}
		// cols[12] is TAGSPERREPOSITORY, the thirteenth declared column, and serves as the
		// per-repository tag limit passed to the client.
		Object maxObj = cols[12];
		if (maxObj == null) {
			throwNoIndexException("BBBGIT.ISSUETAGS", conn);
		}
		Issue issue = null;
		if (cols[0] != null) {
			issue = PluginUtils.getCachedIssueById(conn, Long.parseLong(cols[0].toString()));
		} else {
			issue = PluginUtils.getCachedIssueByKey(conn, cols[1].toString());
		}
		if (issue == null) {
			return rs;
		}

		// Parsed only after the issue resolves, so an unknown issue returns empty rows without the
		// value being checked as a number.
		Integer max = Integer.parseInt(maxObj.toString());

		ResponseTags r = BBBRESTClient.getInstance().getTagsByIssue(conn, issue.getKey(), max);
		for (Tag t : r.tags) {
			// TAGSPERREPOSITORY receives the original maxObj, so each row carries the same value
			// the query filtered on. isTagsFeatureEnabled and hasMore are repeated on every row,
			// which means they are not visible when no tags come back.
			rs.addRow(new Object[] { issue.getId(), issue.getKey(), t.name, toTimestamp(t.creationDateFormatted, sdfTags), t.message, t.committerName,
					t.committerEmail, t.commitId, t.repoId, t.repoName, r.isTagsFeatureEnabled, r.hasMore, maxObj });
		}

		return rs;
	}

	public static ResultSet getProjectRepositories(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {

		// cols[0] is PROJECTID and cols[1] is PROJECTKEY; the id takes precedence when both are
		// given.
		Object projectId = cols[0];
		Object projectKey = cols[1];

		if ((projectId == null) && (projectKey == null)) {
			throwNoIndexException("BBBGIT.PROJECTREPOSITORIES", conn);
		}

		Project project = null;
		if (projectId != null) {
			// A lookup by id uses getProjectObj, while a lookup by key uses
			// getProjectByCurrentKey.
			project = projectManager.getProjectObj(Long.parseLong(projectId.toString()));
		} else {
			project = projectManager.getProjectByCurrentKey(projectKey.toString());
		}

		if (project == null) {
			// An unknown project gives an empty result rather than an error.
			return rs;
		}

		List<Repository> repositories = BBBRESTClient.getInstance().getProjectReposirtories(conn, project.getKey());
		for (Repository r : repositories) {
			// initDate goes through the Timestamp(long) constructor and is therefore read as epoch
			// milliseconds.
			rs.addRow(new Object[] { project.getId(), project.getKey(), project.getName(), r.id, r.displayName, r.origin, r.root, r.mainBranch, r.disabled,
					r.enableFetches, r.sendCommitEmails, r.maxMinsToCommitEmail, r.global, r.hosted, new Timestamp(r.initDate), r.revisionIndexing,
					r.revisionCacheSize, r.gitViewerEnabled, r.disableSslVerification, r.smartCommitsEnabled, r.commitsValidationRequired, r.tagsFilter,
					r.showAllTags, r.supportsExternalApi, r.sourcesDiffViewEnabled, r.limitGitData });
		}

		return rs;

	}

	public static ResultSet getRepositories(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {

		// Calls the same client method as getProjectRepositories but with null in place of a
		// project key. The row layout is the PROJECTREPOSITORIES layout without its three leading
		// project columns.
		List<Repository> repositories = BBBRESTClient.getInstance().getProjectReposirtories(conn, null);
		for (Repository r : repositories) {
			rs.addRow(new Object[] { r.id, r.displayName, r.origin, r.root, r.mainBranch, r.disabled, r.enableFetches, r.sendCommitEmails,
					r.maxMinsToCommitEmail, r.global, r.hosted, new Timestamp(r.initDate), r.revisionIndexing, r.revisionCacheSize, r.gitViewerEnabled,
					r.disableSslVerification, r.smartCommitsEnabled, r.commitsValidationRequired, r.tagsFilter, r.showAllTags, r.supportsExternalApi,
					r.sourcesDiffViewEnabled, r.limitGitData });
		}

		return rs;
	}

}
