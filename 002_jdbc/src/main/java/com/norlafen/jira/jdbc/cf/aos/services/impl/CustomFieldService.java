package com.norlafen.jira.jdbc.cf.aos.services.impl;

import com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItemService;
import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.context.GlobalIssueContext;
import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.norlafen.jira.jdbc.cf.aos.services.ICustomFieldService;
import com.norlafen.jira.jdbc.cf.enums.CustomFieldPredefinedType;
import com.norlafen.jira.jdbc.cf.exceptions.SqlCustomFieldException;
import com.norlafen.jira.jdbc.cf.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.ofbiz.core.entity.GenericEntityException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates and removes JIRA custom fields of this app's three SQL field types.
 */
public class CustomFieldService implements ICustomFieldService {

	private final static Logger log = LoggerFactory.getLogger(CustomFieldService.class);
	
	private final CustomFieldManager customFieldManager;
	private final ManagedConfigurationItemService managedConfigurationItemService;
	
	public CustomFieldService(final CustomFieldManager customFieldManager,
							  final ManagedConfigurationItemService managedConfigurationItemService){
		this.customFieldManager = customFieldManager;
		this.managedConfigurationItemService = managedConfigurationItemService;
	}
	
	/**
	 * Create a new custom field in JIRA
	 * @see com.norlafen.jira.jdbc.cf.aos.services.ICustomFieldService#addCustomField(java.lang.Long, java.lang.String, java.lang.String)
	 */
	@Override
	public Long addCustomField(Long keyCfPredefinedType, String name, String description) throws SqlCustomFieldException {
		
		log.debug("Creating predefined custom field in JIRA...");
		
		// contexts and issues type
		List<JiraContextNode> contexts = new ArrayList<JiraContextNode>();
		// The global context and its issue type make the field apply to every project and issue
		// type.
		contexts.add(GlobalIssueContext.getInstance());			
		List<IssueType> issueTypes = new ArrayList<IssueType>();
		issueTypes.add(GlobalIssueContext.getInstance().getIssueType());		
		
		// creating custom field
		CustomField customFieldCreated = null;
		
		try {
			// No searcher is given. An unknown type key gives a null field type.
			customFieldCreated = customFieldManager.createCustomField(name, description, getCustomFieldType(keyCfPredefinedType), null, contexts, issueTypes);		
		} catch (GenericEntityException e) {
			// Wrapped so callers deal with a single exception type.
			throw new SqlCustomFieldException(e);
		}
		
		// locked custom field
		Utils.locked(customFieldCreated, managedConfigurationItemService);
		
		return customFieldCreated.getIdAsLong();
	}

	/**
	 * Obtain the custom field type for the predefined custom field
	 * @param keyCfPredefined
	 */
	private CustomFieldType<?, ?> getCustomFieldType(Long keyCfPredefined){
		
		CustomFieldType<?, ?> customFieldType = null;
				
		// Compares long values, because == on two Long objects compares references. A key matching
		// none of the three types returns null.
		if(keyCfPredefined.longValue()==CustomFieldPredefinedType.PROGRESS_BAR.getKey().longValue()){
			customFieldType = customFieldManager.getCustomFieldType("com.norlafen.jira.jdbc.cf.sql-custom-fields:norlafen-cf-sql-progress");
		}
		else if(keyCfPredefined.longValue()==CustomFieldPredefinedType.TABLE.getKey().longValue()){
			customFieldType = customFieldManager.getCustomFieldType("com.norlafen.jira.jdbc.cf.sql-custom-fields:norlafen-cf-sql-table");
		}
		else if(keyCfPredefined.longValue()==CustomFieldPredefinedType.VALUE.getKey().longValue()){
			customFieldType = customFieldManager.getCustomFieldType("com.norlafen.jira.jdbc.cf.sql-custom-fields:norlafen-cf-sql-value");
		}
		
		return customFieldType;
	}
	
	/**
	 * Remove the custom field of JIRA
	 * @see com.norlafen.jira.jdbc.cf.aos.services.ICustomFieldService#removeCustomField(java.lang.Long)
	 */
	@Override
	public boolean removeCustomField(Long custonfieldId) throws SqlCustomFieldException{
		
		// A null id returns false and nothing is removed.
		log.debug("Deleting predefined custom field in JIRA...");
		
		// deleted the custom field if is it possible
		boolean deleted = false;
		
		// if there are a correct custom field id...
		if(null!=custonfieldId){
			
			CustomField customField = customFieldManager.getCustomFieldObject(custonfieldId);
			
			// the custom field exists in JIRA, we try delete it..
			if(null!=customField){
				try {
					customFieldManager.removeCustomField(customField);
					deleted = true;
				} catch (RemoveException e) {
					throw new SqlCustomFieldException(e);
				}
			} else {
				// the custom field doesn't exists in JIRA, it has been deleted.. we marked it as deleted
				deleted = true;
			}
		}
		
		return deleted;
	}

}
