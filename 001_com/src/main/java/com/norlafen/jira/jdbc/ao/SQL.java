/*
 * Active Objects entity for a saved query: owner, name, modification time, SQL text of unlimited
 * length and a description of at most 450 characters.
 */
package com.norlafen.jira.jdbc.ao;

import java.util.Date;

import javax.inject.Named;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;

@Named("SQL")
@Preload
public interface SQL extends Entity {

	@Indexed
	@NotNull
	public Date getModified();

	public void setModified(java.util.Date modified);

	@Indexed
	@NotNull
	public String getUsername();

	public void setUsername(String username);

	@Indexed
	@NotNull
	public String getName();

	public void setName(String name);

	/**
	 * Only the query text is unlimited; the name and username are indexed lookup keys.
	 */
	@NotNull
	@StringLength(StringLength.UNLIMITED)
	public String getContent();

	public void setContent(String content);

	@StringLength(450)
	public String getDescription();

	public void setDescription(String description);

}
