package com.norlafen.jira.jdbc.ao;

import java.util.List;

/**
 * Saved SQL queries, keyed by name and owning username. get and getByName return null unless
 * exactly one row matches.
 */
public interface SQLService {

	/**
	 * Saves the given sql under the given name
	 * @param sql
	 * @param name
	 */
	int save(String sql, String name,String username, String description) throws Exception;

	/**
	 * Get a sql by id
	 * @param id
	 * @return
	 */
	SQL get(int id);
	
	/**
	 * Get a list of sql by username
	 * @param username
	 * @return
	 */
	List<SQL> getByUsername(String username);

	/**
	 * Get a sql by name
	 * @param name
	 * @return
	 */
	SQL getByName(String name, String username);

	/**
	 * Get a list with all sql
	 * @return
	 */
	List<SQL> getAll();

	/**
	 * Removes a sql
	 * @param id
	 */
	void delete(int id);

}
