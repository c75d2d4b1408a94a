package com.norlafen.jira.jdbc.cf.aos;

import com.atlassian.activeobjects.tx.Transactional;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * One row per predefined SQL custom field, stored in table "kintosoftcf".
 */
@Transactional
@Table("kintosoftcf")
public interface CustomFieldPredefinedEntity extends Entity {
	
	// the predefined custom field key/id
	public Long getKey();
	/**
	 * Lookups by key return the first row found, so each key must be unique.
	 */
	public void setKey(Long key);
	
	// the predefined custom field type key
	public Long getTypeKey();
	public void setTypeKey(Long typeKey);
	
	// the name of custom field
	public String getName();
	public void setName(String name);
	
	// the description of custom field
	@StringLength(StringLength.UNLIMITED)
	public String getDescription();
	@StringLength(StringLength.UNLIMITED)
	public void setDescription(String description);
	
	// if the predefined custom field is valid
	public Boolean isValid();
	public void setValid(Boolean isValid);

	// the custom field id on JIRA, NULL if it is not installed
	public Long getCustomFieldId();
	/**
	 * Null means the field is not installed; installing sets it and removing clears it.
	 */
	public void setCustomFieldId(Long customFiledId);
	
	// the sql query of predefined custom field
	@StringLength(StringLength.UNLIMITED)
	public String getSql();
	@StringLength(StringLength.UNLIMITED)
	public void setSql(String sql);
	
	public Integer getApplicationType();
	public void setApplicationType(Integer applicationType);
	
	/**
	 * New rows start with "#3aeabb" here and "#fdd250" for the max colour.
	 */
	public String getMinColour();
	public void setMinColour(String minColour);
	
	public String getMaxColour();
	public void setMaxColour(String maxColour);
	
}
