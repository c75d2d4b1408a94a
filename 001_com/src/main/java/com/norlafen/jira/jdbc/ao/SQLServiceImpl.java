/*
 * Stores named SQL queries per user in the SQL entity through ActiveObjects. save upserts by name
 * and username after checking that a console user is logged in, and it uses getByName to find an
 * existing row. get, getByUsername and getAll read rows, and delete removes one by ID. Every
 * successful write is followed by flushAll.
 */
package com.norlafen.jira.jdbc.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.norlafen.jira.jdbc.permissions.PermissionsHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;
import net.java.ao.RawEntity;

public class SQLServiceImpl implements SQLService {

	private final ActiveObjects ao;

	final JiraAuthenticationContext jiraAutheticationContext;

	public SQLServiceImpl(ActiveObjects ao, JiraAuthenticationContext jiraAutheticationContext) {
		this.ao = ao;
		this.jiraAutheticationContext = jiraAutheticationContext;
	}

	@Override
	public int save(String sql, String name, String username, String description) throws Exception {
		// The permission check uses the logged-in user, not the username argument, which only keys
		// the saved row.
		ApplicationUser user = jiraAutheticationContext.getLoggedInUser();
		if (user == null)
			throw new Exception("No logged in Jira!");
		//Only console users can save query names
		if (!PermissionsHelper.hasConsoleAccessPermission(user)) {
			throw new Exception("You do not have permissions to save queries.");
		}
		// getByName returns null unless exactly one row matches, and a null here inserts a new row
		// stamped with the current time.
		SQL savedQuery = getByName(name, username);
		if (savedQuery == null) {
			savedQuery = ao.create(SQL.class, new DBParam("MODIFIED", new Date()), new DBParam("NAME", name), new DBParam("USERNAME", username),
					new DBParam("CONTENT", sql), new DBParam("DESCRIPTION", description));
		} else {
			savedQuery.setContent(sql);
			savedQuery.setDescription(description);
			savedQuery.setModified(new java.util.Date());
		}
		savedQuery.save();
		ao.flushAll();
		return savedQuery.getID();
	}

	@Override
	public SQL get(int id) {
		final SQL[] res = ao.find(SQL.class, Query.select().where("ID = ?", id).order("NAME"));
		if (res != null && res.length == 1)
			return res[0];
		return null;
	}

	@Override
	public List<SQL> getByUsername(String username) {
		final List<SQL> res = new ArrayList<SQL>();
		// Only the listed columns are loaded, and rows arrive newest ID first; the callback
		// collects them into the list.
		ao.stream(SQL.class, Query.select("ID, NAME, MODIFIED, DESCRIPTION, USERNAME, CONTENT").where("USERNAME = ?", username).order("ID DESC"),
				new EntityStreamCallback<SQL, Integer>() {
					@Override
					public void onRowRead(SQL schema) {
						res.add(schema);
					}
				});
		return res;
	}

	@Override
	public SQL getByName(String name, String username) {
		final SQL[] res = ao.find(SQL.class, Query.select().where("NAME = ? AND USERNAME = ?", name, username));
		if (res != null && res.length == 1)
			return res[0];
		return null;
	}

	
	@Override
	public void delete(int id) {
		SQL savedQuery = get(id);
		if (savedQuery != null) {
			// Unknown IDs are skipped, so deleting the same ID twice is a no-op.
			ao.delete(new RawEntity[]{savedQuery});
			ao.flushAll();
		}
	}

	@Override
	public List<SQL> getAll() {
		final List<SQL> res = new ArrayList<SQL>();
		// Streams the saved queries of all users, with no order requested.
		ao.stream(SQL.class, new EntityStreamCallback<SQL, Integer>() {
			@Override
			public void onRowRead(SQL schema) {
				res.add(schema);
			}
		});
		return res;
	}

}
