/*
 * Declares the operations on stored predefined SQL custom field rows: listing them, finding one by
 * its own key or by the JIRA custom field id it was installed as, adding one, removing one, and
 * changing single columns by key. The update and remove methods hand back the affected entity.
 */
package com.norlafen.jira.jdbc.cf.aos.services;

import com.norlafen.jira.jdbc.cf.aos.CustomFieldPredefinedEntity;

import java.util.List;

/*
 * Service that implements Active Objects of Predefined SQL Custom fields
 */
public interface ICfPredefinedService {
	
	public List<CustomFieldPredefinedEntity> getAllCfPredefined();
	
	public CustomFieldPredefinedEntity getCfPredefinedByKey(Long key);
	
	public CustomFieldPredefinedEntity getCfPredefinedByCustomFieldId(Long customFieldId);
	
	public boolean addCfPredefined(Long key, Long typeKey, String key_name, String description, String sql, Boolean isValid, Integer applicationType, Long customFieldId);
	
	public CustomFieldPredefinedEntity removeCfPredefined(Long key);
	
	/**
	 * Passing a null customFieldId is how AdminConfiguration marks a row as no longer installed
	 * after its JIRA field is deleted.
	 */
	public CustomFieldPredefinedEntity updateCustomFieldIdCfPredefinedByKey(Long key, Long customFieldId);

	public CustomFieldPredefinedEntity updateColoursCfPredefinedByKey(Long key, String minColour, String maxColour);
	
	public CustomFieldPredefinedEntity updateIsValidCfPredefinedByKey(Long key, Boolean isValid);
	
	public CustomFieldPredefinedEntity updateSqlCfPredefinedByKey(Long key, String sql);
	
	public CustomFieldPredefinedEntity updateNameCfPredefinedByKey(Long key, String name);
	
	public CustomFieldPredefinedEntity updateDescriptionCfPredefinedByKey(Long key, String description);
	
}
