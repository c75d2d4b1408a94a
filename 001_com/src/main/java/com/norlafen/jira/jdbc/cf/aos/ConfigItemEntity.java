/*
 * Active Objects entity mapped to the table norlafenCfItem, holding SQL text keyed by a custom
 * field id.
 */
package com.norlafen.jira.jdbc.cf.aos;

import com.atlassian.activeobjects.tx.Transactional;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Transactional
@Table("norlafenCfItem")
public interface ConfigItemEntity extends Entity {

    /**
     * Indexed because every lookup in the service filters on this column.
     */
    @Indexed
    public Long getCustomFieldId();  
    
    public void setCustomFieldId(Long customFieldId);
    
    @StringLength(StringLength.UNLIMITED)
    public String getSql();
    
    @StringLength(StringLength.UNLIMITED)
    public void setSql(String sql);

}
