/*
 * Operations on the stored SQL entries, each keyed by custom field id. The service can add, look
 * up, list, update-or-create and remove an entry.
 */
package com.norlafen.jira.jdbc.cf.aos.services;

import com.norlafen.jira.jdbc.cf.aos.ConfigItemEntity;

import java.util.List;

public interface IConfigItemService {

	public boolean addConfigItem(Long customfieldId, String sql);
	
	public ConfigItemEntity getConfigItemByCustomFieldId(Long customfieldId);
	
	public List<ConfigItemEntity> getAllConfigItems();
	
	public ConfigItemEntity updateCustomFieldId(Long customfieldId, String sql);
	
	public ConfigItemEntity removeConfigItem(Long id);
	
}
