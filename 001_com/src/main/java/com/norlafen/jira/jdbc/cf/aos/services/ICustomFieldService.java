package com.norlafen.jira.jdbc.cf.aos.services;

import com.norlafen.jira.jdbc.cf.exceptions.SqlCustomFieldException;

/*
 * Service that creates/deletes the custom fields into JIRA
 */
public interface ICustomFieldService {
	
	/**
	 * Returns the id of the new JIRA field.
	 */
	public Long addCustomField(Long keyCfPredefinedType, String name, String description) throws SqlCustomFieldException;

	/**
	 * Also returns true when the field no longer exists.
	 */
	public boolean removeCustomField(Long custonfieldId) throws SqlCustomFieldException;
	
}
