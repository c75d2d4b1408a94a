/*
 * Active Objects storage for the SQL entries, at most one per custom field id as long as writes go
 * through this class. The write methods are synchronized, so the check for an existing entry and
 * the create that follows cannot interleave between threads on this instance. Because the lock is
 * reentrant, updateCustomFieldId can call addConfigItem. Each change is saved and then flushed.
 */
package com.norlafen.jira.jdbc.cf.aos.services.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.norlafen.jira.jdbc.cf.aos.ConfigItemEntity;
import com.norlafen.jira.jdbc.cf.aos.services.IConfigItemService;
import com.norlafen.jira.jdbc.cf.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;

public class ConfigItemService implements IConfigItemService{

	private final ActiveObjects ao;
	
	public ConfigItemService(ActiveObjects ao){
		this.ao = ao;
	}
	
	@Override
	public synchronized boolean addConfigItem(final Long customFieldId, final String sql) {
		boolean isAdd = false;
		if(null!=customFieldId && !Utils.isStringEmpty(sql)){
			// Returns false without writing when the id is null, the SQL is empty, or an entry
			// already exists.
			if(null == getConfigItemByCustomFieldId(customFieldId)){
				final ConfigItemEntity configItemEntity = ao.create(ConfigItemEntity.class,new DBParam[0]);
				configItemEntity.setCustomFieldId(customFieldId);
				configItemEntity.setSql(sql.trim());
				configItemEntity.save();
				ao.flush(configItemEntity);
				isAdd = true;
			}
		}
		return isAdd;
	}
	
	@Override
	public ConfigItemEntity getConfigItemByCustomFieldId(final Long customfieldId) {
		ConfigItemEntity configItemEntity = null;
		if(null!=customfieldId){
			Query query = Query.select().where("CUSTOM_FIELD_ID = ?", customfieldId);
			ConfigItemEntity[] temp = ao.find(ConfigItemEntity.class, query);
			// If several rows match, only the first one found is used.
			if(null!=temp && temp.length>0){
				configItemEntity = temp[0];
			}
		}
		return configItemEntity;
	}
	
	@Override
	public List<ConfigItemEntity> getAllConfigItems() {
		List<ConfigItemEntity> listElements = new ArrayList<ConfigItemEntity>();
		ConfigItemEntity[] temp = ao.find(ConfigItemEntity.class, Query.select().order("CUSTOM_FIELD_ID ASC"));
		if(null != temp && temp.length > 0){
			for (int i = 0; i < temp.length; i++) {
				listElements.add(temp[i]);
			}
		}
		return listElements;
	}

	@Override
	public synchronized ConfigItemEntity updateCustomFieldId(Long customFieldId,
			final String sql) {
		ConfigItemEntity configItemEntity = null;
		if (null != customFieldId) {
			configItemEntity = getConfigItemByCustomFieldId(customFieldId);
			if (null != configItemEntity) {
				// An existing entry keeps an empty string for empty SQL, while a new one is
				// refused by addConfigItem, so clearing a field that has no entry stores nothing.
				configItemEntity.setSql(Utils.isStringEmpty(sql) ? "" : sql.trim());
				configItemEntity.save();
				ao.flush(configItemEntity);
			} else {
				addConfigItem(customFieldId, sql);
			}
		}
		// Returns null when the entry was newly created or the id was null, and the updated entity
		// otherwise.
		return configItemEntity;
	}

	@Override
	public synchronized ConfigItemEntity removeConfigItem(final Long id) {
		
		// The argument is looked up as a custom field id, not as the entity's own id. The method
		// returns the deleted entity, or null when none matched.
		ConfigItemEntity configItemEntity = getConfigItemByCustomFieldId(id);
		
		if(null!=configItemEntity){
			ao.delete(configItemEntity);
			ao.flush(configItemEntity);
		}
		
		return configItemEntity;
	}

}
