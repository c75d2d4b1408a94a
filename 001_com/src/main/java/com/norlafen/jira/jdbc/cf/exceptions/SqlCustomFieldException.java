package com.norlafen.jira.jdbc.cf.exceptions;

/**
 * A failure of the host while adding or removing an SQL custom field.
 */
public class SqlCustomFieldException extends Exception {
	private static final long serialVersionUID = 1L;

	public SqlCustomFieldException(Throwable cause) {
		super(cause);
	}
}
