/*
 * Exposes stored and ad-hoc SQL queries over REST and runs them through the plugin's "jdbc:jira:"
 * JDBC connection. Stored queries are looked up by numeric id through the AOUtils SQL service.
 * Their results come back either as a JSON array of arrays with a header row first, or as CSV text
 * that H2's Csv tool writes to a temporary file. Positional statement parameters come from the
 * request parameters param1, param2 and so on, read from the current HTTP request. Ad-hoc queries
 * require a logged-in user with console access, and each run opens and closes its own connection
 * and statement.
 */
package com.norlafen.jira.jdbc.rest;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.ExecutingHttpRequest;
import com.google.common.io.Files;
import com.norlafen.jira.jdbc.PluginUtils;
import com.norlafen.jira.jdbc.ao.AOUtils;
import com.norlafen.jira.jdbc.ao.SQL;
import com.norlafen.jira.jdbc.permissions.PermissionsHelper;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.lang3.StringUtils;
import org.h2.tools.Csv;
import org.json.JSONArray;
import org.json.JSONObject;

@Path("/sql")
public class SQLRestSrv {
	/**
	 * Injected through the constructor and used to identify the caller.
	 */
	private final JiraAuthenticationContext jiraAuthenticationContext;

	public SQLRestSrv(JiraAuthenticationContext jiraAuthenticationContext) {
		this.jiraAuthenticationContext = jiraAuthenticationContext;
	}

	@GET
	@Path("/list")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response getCurrentUserSQLs() throws Exception {
		ApplicationUser u = jiraAuthenticationContext.getLoggedInUser();
		String username = u == null ? null : u.getUsername();
		// Without a logged-in user the username stays null and the request ends with an exception.
		if (username == null) {
			Response.status(Status.UNAUTHORIZED);
			throw new Exception("Anonymous access is not allowed.");
		}

		JSONArray res = new JSONArray();
		List<SQL> sorted = new ArrayList<>();
		for (SQL sql : AOUtils.getSqlService().getAll())
			sorted.add(sql);
		// Sorts by descending id, so ids 3, 7, 5 come out as 7, 5, 3.
		sorted.sort((sql1, sql2) -> sql2.getID() - sql1.getID());
		for (SQL sql : sorted) {
			JSONObject jrow = new JSONObject();
			// Each entry is a one-key object that maps the id, as a string, to the query name, for
			// example {"7":"Open bugs"}.
			jrow.put(Integer.toString(sql.getID()), sql.getName());
			res.put(jrow);
		}
		return responseOK(res.toString());
	}

	private Response responseOK(String s) {
		return Response.ok(s).build();
	}

	private Response response(String s, Status status) {
		return Response.status(status).entity(s).build();
	}

	@GET
	@Path("/runQueryId")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response executeSQLId(@QueryParam("sqlId") String sqlId) {
		// A missing or empty id is rejected as a client error before any lookup.
		if (StringUtils.isEmpty(sqlId)) {
			return response("Missing sqlId parameter.", Status.BAD_REQUEST);
		}
		Integer id = null;
		try {
			// Non-numeric input such as "abc" ends in a 400 response that echoes the raw text.
			id = Integer.parseInt(sqlId);
		} catch (Exception ex) {
			return response("SqlId parameter is not an integer: " + sqlId, Status.BAD_REQUEST);
		}
		SQL aoSQL = AOUtils.getSqlService().get(id);
		// An unknown id also returns 400.
		if (aoSQL == null)
			return response("No query found for the id = " + id, Status.BAD_REQUEST);
		String sql = aoSQL.getContent();
		// Name and description are passed along so that an error message can identify the stored
		// query.
		return sqlResultsAsJson(sql, aoSQL.getName(), aoSQL.getDescription());
	}

	@POST
	@Path("/runQuery")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response executeSQL(@FormParam("sql") String sql) {
		ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
		if (user == null) {
			return response("No logged in Jira.", Status.UNAUTHORIZED);
		}
		// Raw SQL needs console access, which administrators have or which comes from the console
		// permission.
		if (!PermissionsHelper.hasConsoleAccessPermission(user)) {
			return response("Missing permissions to run raw queries.", Status.UNAUTHORIZED);
		}
		if (StringUtils.isEmpty(sql)) {
			return response("Missing sql parameter.", Status.BAD_REQUEST);
		}
		// A null name keeps query details out of the error message.
		return sqlResultsAsJson(sql, null, null);
	}

	private Response sqlResultsAsJson(String sql, String name, String description) {
		JSONArray json = new JSONArray();
		Connection conn = null;
		PreparedStatement ps = null;
		// Read before the connection opens; the list may be empty, and then nothing is bound.
		List<String> params = getRequestSequentialParameters();
		try {
			conn = DriverManager.getConnection("jdbc:jira:");
			ps = conn.prepareStatement(sql);
			// JDBC parameter indexes are 1-based, so param1 binds to the first placeholder.
			for (int i = 0; i < params.size(); i++) {
				ps.setString(i + 1, params.get(i));
			}
			ResultSet rs = ps.executeQuery();

			ResultSetMetaData rsmd = rs.getMetaData();
			int numColumns = rsmd.getColumnCount();
			JSONArray jHeaders = new JSONArray();
			for (int i = 1; i <= numColumns; i++) {
				// column numbers starting from 1
				jHeaders.put(rsmd.getColumnLabel(i));
			}
			// The header row goes first, so an empty result yields an array that holds only the
			// column labels.
			json.put(jHeaders);
			while (rs.next()) {
				JSONArray jRow = new JSONArray();
				for (int i = 1; i <= numColumns; i++) {
					// column numbers starting from 1
					jRow.put(rs.getObject(i));
				}
				json.put(jRow);
			}
			rs.close();
		} catch (Exception ex) {
			// Any failure, such as invalid SQL or an unbound placeholder, becomes a 500 response
			// carrying the exception message, and for stored queries the name and description are
			// appended.
			String s = ex.getMessage();
			if (name != null) {
				s += " --- Quey name = \"" + name + "\" --- Query Description= \"" + description + "\"";
			}
			return response(s, Status.INTERNAL_SERVER_ERROR);
		} finally {
			// Runs on the success path and on the error return alike.
			PluginUtils.closeStatement(ps);
			PluginUtils.closeConnection(conn);
		}
		return responseOK(json.toString());
	}

	@GET
	@Path("/csv")
	@Produces({ MediaType.TEXT_PLAIN })
	public Response getCSV(@QueryParam("sqlId") String sqlId) {
		if (StringUtils.isEmpty(sqlId)) {
			return response("Missing sqlId parameter.", Status.BAD_REQUEST);
		}
		Integer id = null;
		try {
			id = Integer.parseInt(sqlId);
		} catch (Exception ex) {
			return response("SqlId parameter is not an integer =" + sqlId, Status.BAD_REQUEST);
		}

		SQL aoSQL = AOUtils.getSqlService().get(id);
		if (aoSQL == null)
			return response("No query found for the id = " + id, Status.BAD_REQUEST);
		String sql = aoSQL.getContent();

		Connection conn = null;
		File f = null;
		PreparedStatement ps = null;
		List<String> params = getRequestSequentialParameters();
		try {
			conn = DriverManager.getConnection("jdbc:jira:");
			// The CSV is written to this temporary file first and then read back into memory.
			f = File.createTempFile("sql", ".cvs");
			ps = conn.prepareStatement(sql);
			for (int i = 0; i < params.size(); i++) {
				ps.setString(i + 1, params.get(i));
			}
			ResultSet rs = ps.executeQuery();
			// H2's Csv writes every row of the result set to the file in UTF-8.
			new Csv().write(f.getAbsolutePath(), rs, StandardCharsets.UTF_8.name());
			rs.close();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			BufferedOutputStream bos = new BufferedOutputStream(baos);
			// Copies the whole file into memory, so the response body holds the complete CSV text.
			Files.copy(f, bos);
			bos.flush();
			bos.close();
			// Deleted here on success, and again in finally for failures that happen before this
			// point.
			f.delete();
			return responseOK(new String(baos.toByteArray(), StandardCharsets.UTF_8));
		} catch (Exception ex) {
			// Unlike the JSON path, this always appends the stored query's name and description.
			return response(
					ex.getMessage() + " --- Quey name = \"" + aoSQL.getName() + "\" --- Query Description= \""
							+ aoSQL.getDescription() + "\"",
					Status.INTERNAL_SERVER_ERROR);
		} finally {
			PluginUtils.closeStatement(ps);
			PluginUtils.closeConnection(conn);
			if (f != null)
				f.delete();
		}
	}

	/**
	 * Retrieves the values of the request parameters param1, param2, ... in order, stopping at the first missing one.
	 * 
	 * @return the parameter values in sequence
	 */
	public List<String> getRequestSequentialParameters() {
		// Reads the request bound to the current thread rather than one passed in.
		HttpServletRequest req = ExecutingHttpRequest.get();
		List<String> res = new ArrayList<>();
		int i = 1;
		// Stops at the first gap: if only param1 and param3 are set, the result holds just param1.
		while (true) {
			String paramName = "param" + i;
			String value = req.getParameter(paramName);
			if (value == null)
				break;
			res.add(value);
			i++;
		}
		return res;
	}
}
