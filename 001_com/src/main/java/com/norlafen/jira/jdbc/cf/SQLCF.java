/*
 * Base class for calculated custom fields whose value comes from an SQL query stored per custom
 * field. A subclass's getValueFromIssue fetches the stored SQL with getSqlForExecuteQuery, fills
 * in issue placeholders with replaceKeyInJql, runs the query over a JDBC connection, and releases
 * resources with closeStatement and closeConnection. The driver class is loaded once, when this
 * class is first initialized. The field offers one configuration item, through which the SQL is
 * edited.
 */
package com.norlafen.jira.jdbc.cf;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.impl.CalculatedCFType;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfigItemType;
import com.google.common.collect.Lists;
import com.norlafen.jira.jdbc.cf.aos.ConfigItemEntity;
import com.norlafen.jira.jdbc.cf.utils.ObjectInyection;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SQLCF extends CalculatedCFType<Object, Object>{

	private static final Logger log = LoggerFactory.getLogger(SQLCF.class);
	static {
        
        // If the driver class is missing, the error is only logged, so class loading still
        // succeeds and later connection attempts in the subclasses fail instead.
        try {
        	Class.forName("com.norlafen.jira.jdbc.Driver");
        } catch (ClassNotFoundException e) {
        	log.error(e.getMessage());
        }
    }
	
	public abstract Object getValueFromIssue(CustomField customfield, Issue issue);
	
	protected static void closeStatement(Statement st) {
		if (st != null) {
			try {
				st.close();
			} catch (SQLException e) {
				log.warn(e.getMessage());
			}
		}
	}
	
	protected static void closeConnection(Connection conn) {
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException e) {
				log.warn(e.getMessage());
			}
		}
	}
	
	/**
	 * The key and project placeholders are always substituted. For example, "WHERE k='${key}'" for
	 * issue ABC-12 becomes "WHERE k='ABC-12'". The id lookup runs only when "${id}" appears in the
	 * text. Null SQL is returned unchanged.
	 */
	protected String replaceKeyInJql(String sql, Issue issue){
		if(null!=sql){
			sql = sql.replaceAll("\\$\\{key\\}", issue.getKey());
			sql = sql.replaceAll("\\$\\{project\\}", issue.getProjectObject().getKey());
			if(sql.contains("${id}")){
				sql = sql.replaceAll("\\$\\{id\\}", issue.getId().toString());
			}
		}
		return sql;
	}
	
	/**
	 * Returns null when no configuration entry exists for the field, and the subclasses treat that
	 * the same as empty SQL.
	 */
	protected String getSqlForExecuteQuery(Long customfieldId) {
		String sql = null;
		ConfigItemEntity configItemEntity = ObjectInyection.getConfigItemService().getConfigItemByCustomFieldId(customfieldId);
		if(null!=configItemEntity){
			sql = configItemEntity.getSql();
		}
		return sql;
	}
	
	@Override
	public Object getSingularObjectFromString(String string)
			throws FieldValidationException {
		return null;
	}

	@Override
	public String getStringFromSingularObject(Object obj) {
		return null;
	}
	
	@Override
	public List<FieldConfigItemType> getConfigurationItemTypes() {
		List<FieldConfigItemType> result = Lists.newArrayList();
		result.add(ObjectInyection.getConfigItem());
        return result;
	}
}
