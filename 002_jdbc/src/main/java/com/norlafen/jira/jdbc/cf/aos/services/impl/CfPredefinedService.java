/*
 * Stores and edits predefined SQL custom field rows through ActiveObjects, backed by the
 * CustomFieldPredefinedEntity table. Each lookup and update goes through getCfPredefinedByKey,
 * which matches on the KEY column rather than the entity id, so a key is expected to identify at
 * most one row. The update methods are synchronized on this instance and share one pattern: check
 * the inputs, load the row by key, set the column, save, then flush the entity. Invalid input or
 * an unknown key yields null, or false for an add, and leaves the table unchanged.
 */
package com.norlafen.jira.jdbc.cf.aos.services.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.norlafen.jira.jdbc.cf.aos.CustomFieldPredefinedEntity;
import com.norlafen.jira.jdbc.cf.aos.services.ICfPredefinedService;
import com.norlafen.jira.jdbc.cf.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import net.java.ao.Query;

public class CfPredefinedService implements ICfPredefinedService {
	
	/**
	 * ActiveObjects accessor handed in by the constructor; every read and write in this class goes
	 * through it.
	 */
	private final ActiveObjects ao;
	
	public CfPredefinedService(ActiveObjects ao){
		this.ao = ao;
	}

	/**
	 * Obtain all cf predefined
	 * @see com.norlafen.jira.jdbc.cf.aos.services.ICfPredefinedService#getAllCfPredefined()
	 */
	@Override
	public List<CustomFieldPredefinedEntity> getAllCfPredefined() {
		List<CustomFieldPredefinedEntity> listElements = new ArrayList<CustomFieldPredefinedEntity>();
		// Rows come back sorted by the KEY column ascending, so stored keys 3, 1, 2 are listed as
		// 1, 2, 3; an empty table gives an empty list, never null.
		CustomFieldPredefinedEntity[] temp = ao.find(CustomFieldPredefinedEntity.class, Query.select().order("KEY ASC"));
		if(null!=temp && temp.length>0){
			for(int i=0;i<temp.length;i++){
				listElements.add(temp[i]);
			}
		}
		return listElements;
	}

	/**
	 * Obtain the predefined custom field by key
	 * @see com.norlafen.jira.jdbc.cf.aos.services.ICfPredefinedService#getCfPredefinedByKey(java.lang.Long)
	 */
	@Override
	public CustomFieldPredefinedEntity getCfPredefinedByKey(Long key) {
		
		CustomFieldPredefinedEntity customFieldPredefinedEntity = null;
		
		// A null key skips the query entirely and returns null.
		if(null!=key){
			Query query = Query.select().where("KEY = ?", key);
			CustomFieldPredefinedEntity[] temp = ao.find(CustomFieldPredefinedEntity.class, query);
			if(null!=temp && temp.length>0){
				// If several rows shared a key, only the first one returned is used; the query
				// sets no order, so which row that is is not fixed.
				customFieldPredefinedEntity = temp[0];
			}
		}
		
		return customFieldPredefinedEntity;
	}

	/**
	 * Obtain the predefined custom field by custom field id
	 * @see com.norlafen.jira.jdbc.cf.aos.services.ICfPredefinedService#getCfPredefinedByCustomFieldId(java.lang.Long)
	 */
	@Override
	public CustomFieldPredefinedEntity getCfPredefinedByCustomFieldId(Long customFieldId){
		
		CustomFieldPredefinedEntity customFieldPredefinedEntity = null;
		
		if(null!=customFieldId){
			// Matches the row installed as this JIRA custom field id; rows not installed hold null
			// in that column and so never match.
			Query query = Query.select().where("CUSTOM_FIELD_ID = ?", customFieldId);
			CustomFieldPredefinedEntity[] temp = ao.find(CustomFieldPredefinedEntity.class, query);
			if(null!=temp && temp.length>0){
				customFieldPredefinedEntity = temp[0];
			}
		}
		
		return customFieldPredefinedEntity;
	}
	
	/**
	 * Added a custom field predefined
	 * @see com.norlafen.jira.jdbc.cf.aos.services.ICfPredefinedService#addCfPredefined(java.lang.Long, java.lang.Long, java.lang.String, java.lang.String, java.lang.String, java.lang.Boolean, java.lang.Integer, java.lang.Long)
	 */
	@Override
	public synchronized boolean addCfPredefined(Long key, Long typeKey, String name, String description, String sql, Boolean isValid, Integer applicationType, Long customFieldId) {
		
		boolean isAdd = false;
		
		// Every field except customFieldId is required, and the last check rejects a duplicate
		// key, so adding key 5 twice creates one row and returns false the second time. Because
		// the method is synchronized, two concurrent adds on this instance cannot both pass the
		// duplicate check.
		if(null!=key && null!=typeKey && !Utils.isStringEmpty(name) && !Utils.isStringEmpty(description) && !Utils.isStringEmpty(sql) && null!=isValid && null!=applicationType && null==getCfPredefinedByKey(key)){
			
			CustomFieldPredefinedEntity customFieldPredefinedEntity = ao.create(CustomFieldPredefinedEntity.class);
			customFieldPredefinedEntity.setKey(key);
			customFieldPredefinedEntity.setTypeKey(typeKey);
			customFieldPredefinedEntity.setName(name);
			customFieldPredefinedEntity.setDescription(description);
			customFieldPredefinedEntity.setSql(sql);
			customFieldPredefinedEntity.setValid(isValid);
			customFieldPredefinedEntity.setApplicationType(applicationType);
			customFieldPredefinedEntity.setCustomFieldId(customFieldId);
			// Every new row starts with the same default min and max colours;
			// updateColoursCfPredefinedByKey is the way to change them later.
			customFieldPredefinedEntity.setMinColour("#3aeabb");
			customFieldPredefinedEntity.setMaxColour("#fdd250");
			customFieldPredefinedEntity.save();
			// save writes the row, and flush then drops the cached values for this entity so later
			// reads load it again.
			ao.flush(customFieldPredefinedEntity);
			
			isAdd = true;
		}
		
		return isAdd;
	}

	/**
	 * Delete a custom field predefined by key
	 * @see com.norlafen.jira.jdbc.cf.aos.services.ICfPredefinedService#removeCfPredefined(java.lang.Long)
	 */
	@Override
	public synchronized CustomFieldPredefinedEntity removeCfPredefined(Long key){
		
		// A null or unknown key deletes nothing and returns null; otherwise the entity returned is
		// the one just deleted.
		CustomFieldPredefinedEntity customFieldPredefinedEntity = getCfPredefinedByKey(key);
	
		if(null!=customFieldPredefinedEntity){
			ao.delete(customFieldPredefinedEntity);
			ao.flush(customFieldPredefinedEntity);
		}
		
		return customFieldPredefinedEntity;
	}

	/**
	 * Update the custom field id with the key
	 * @see com.norlafen.jira.jdbc.cf.aos.services.ICfPredefinedService#updateCustomFieldIdCfPredefinedByKey(java.lang.Long, java.lang.Long)
	 */
	@Override
	public synchronized CustomFieldPredefinedEntity updateCustomFieldIdCfPredefinedByKey(Long key, Long customFieldId) {
		
		// Unlike the other updates, customFieldId itself may be null; AdminConfiguration.doRemove
		// passes null to clear the installed id once the JIRA field is gone.
		if(null!=key){
			
			CustomFieldPredefinedEntity customFieldPredefinedEntity = getCfPredefinedByKey(key);
			
			if(null!=customFieldPredefinedEntity){
				customFieldPredefinedEntity.setCustomFieldId(customFieldId);
				customFieldPredefinedEntity.save();
				ao.flush(customFieldPredefinedEntity);
			}
			
			// Returns null for an unknown key, the same result as for a null key, so callers
			// cannot tell the two cases apart.
			return customFieldPredefinedEntity;
		}
		
		return null;
	}

	/**
	 * update the colours for the min value and max value (only for SQL Table custom field)
	 * @see com.norlafen.jira.jdbc.cf.aos.services.ICfPredefinedService#updateColoursCfPredefinedByKey(java.lang.Long, java.lang.String, java.lang.String)
	 */
	@Override
	public synchronized CustomFieldPredefinedEntity updateColoursCfPredefinedByKey(Long key, String minColour, String maxColour) {
		
		// Both colours must be non-empty; if either is missing, neither column is touched and null
		// is returned.
		if(null!=key && !Utils.isStringEmpty(minColour) && !Utils.isStringEmpty(maxColour)){
			
			CustomFieldPredefinedEntity customFieldPredefinedEntity = getCfPredefinedByKey(key);
			
			if(null!=customFieldPredefinedEntity){
				customFieldPredefinedEntity.setMinColour(minColour);
				customFieldPredefinedEntity.setMaxColour(maxColour);
				customFieldPredefinedEntity.save();
				ao.flush(customFieldPredefinedEntity);
			}
			
			return customFieldPredefinedEntity;
		}
		
		return null;
	}

	/**
	 * Update is valid custom field
	 * @see com.norlafen.jira.jdbc.cf.aos.services.ICfPredefinedService#updateIsValidCfPredefinedByKey(java.lang.Long, java.lang.Boolean)
	 */
	@Override
	public synchronized CustomFieldPredefinedEntity updateIsValidCfPredefinedByKey(Long key, Boolean isValid) {
		
		// A null isValid is rejected rather than stored, so the column keeps its old value;
		// AdminConfiguration.doDefault calls this once for each predefined enum key.
		if(null!=key && null!=isValid){
			
			CustomFieldPredefinedEntity customFieldPredefinedEntity = getCfPredefinedByKey(key);
			
			if(null!=customFieldPredefinedEntity){
				customFieldPredefinedEntity.setValid(isValid);
				customFieldPredefinedEntity.save();
				ao.flush(customFieldPredefinedEntity);
			}
			
			return customFieldPredefinedEntity;
		}
		
		return null;
	}

	/**
	 * Update the sql query
	 * @see com.norlafen.jira.jdbc.cf.aos.services.ICfPredefinedService#updateSqlCfPredefinedByKey(java.lang.Long, java.lang.String)
	 */
	@Override
	public synchronized CustomFieldPredefinedEntity updateSqlCfPredefinedByKey(Long key, String sql) {
		
		// Empty SQL is rejected, so this method cannot clear the stored query.
		if(null!=key && !Utils.isStringEmpty(sql)){
			
			CustomFieldPredefinedEntity customFieldPredefinedEntity = getCfPredefinedByKey(key);
			
			if(null!=customFieldPredefinedEntity){
				customFieldPredefinedEntity.setSql(sql);
				customFieldPredefinedEntity.save();
				ao.flush(customFieldPredefinedEntity);
			}
			
			return customFieldPredefinedEntity;
		}
		
		return null;
	}

	/**
	 * update the name of the custom field
	 * @see com.norlafen.jira.jdbc.cf.aos.services.ICfPredefinedService#updateNameCfPredefinedByKey(java.lang.Long, java.lang.String)
	 */
	@Override
	public synchronized CustomFieldPredefinedEntity updateNameCfPredefinedByKey(Long key, String name) {
		
		// Same rule for the name: an empty name is ignored and null is returned.
		if(null!=key && !Utils.isStringEmpty(name)){
			
			CustomFieldPredefinedEntity customFieldPredefinedEntity = getCfPredefinedByKey(key);
			
			if(null!=customFieldPredefinedEntity){
				customFieldPredefinedEntity.setName(name);
				customFieldPredefinedEntity.save();
				ao.flush(customFieldPredefinedEntity);
			}
			
			return customFieldPredefinedEntity;
		}
		
		return null;
	}
	
	/**
	 * Update the description of the custom field
	 * @see com.norlafen.jira.jdbc.cf.aos.services.ICfPredefinedService#updateDescriptionCfPredefinedByKey(java.lang.Long, java.lang.String)
	 */
	@Override
	public synchronized CustomFieldPredefinedEntity updateDescriptionCfPredefinedByKey(Long key, String description) {
		
		// An empty description is ignored and null is returned, leaving the row with its old text.
		if(null!=key && !Utils.isStringEmpty(description)){
			
			CustomFieldPredefinedEntity customFieldPredefinedEntity = getCfPredefinedByKey(key);
			
			if(null!=customFieldPredefinedEntity){
				customFieldPredefinedEntity.setDescription(description);
				customFieldPredefinedEntity.save();
				ao.flush(customFieldPredefinedEntity);
			}
			
			return customFieldPredefinedEntity;
		}
		
		return null;
	}
	
}
