package com.norlafen.jira.jdbc.schema;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.DateCFType;
import com.atlassian.jira.issue.customfields.impl.DateTimeCFType;
import com.atlassian.jira.issue.customfields.impl.NumberCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutItem;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutItemImpl;
import com.atlassian.jira.issue.fields.layout.column.ExcelColumnLayoutItem;
import com.atlassian.jira.user.ApplicationUser;

import java.io.IOException;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.htmlparser.jericho.Source;

import org.apache.commons.lang.StringEscapeUtils;
import org.h2.tools.SimpleResultSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class creates the schema named DEPRECATED in the embebded database.
 * 
 */
public class SchemaDeprecated extends Schema
{
	/**
	 * This schema is used for tables that inherited from past deprecated implementation.
	 */
	public static final String SCHEMA_DEPRECATED = "DEPRECATED";
	
	private final static Logger log = LoggerFactory.getLogger(SchemaDeprecated.class);
	
	private static Map<String, CustomField> customFields = new HashMap<String, CustomField>();
	private static List<ColumnLayoutItem> issueTableColumns = new ArrayList<ColumnLayoutItem>();
	
	/**
	 * This method will create a table from a set of fields, using some method ID.
	 * 
	 * @param method method ID
	 * @param table table name
	 * @param fields comma separated list of fields (field definitions)
	 */
	public static void createTableDeprecated(String method, String table, String fields)
	{
		createTable(SchemaDeprecated.class, method, SCHEMA_DEPRECATED, table, fields, null);
	}
	
	/**
	 * This method will create a foreign key between tables in schema deprecated -> public schema.
	 *  
	 * @param sourceTable the source table (into schema deprecated)
	 * @param sourceField the field into source
	 * @param targetTable the target table (into schema public)
	 * @param targetField the field into target
	 */
	public static void createDeprecatedToPublicForeignKey(String sourceTable, String sourceField,
														  String targetTable, String targetField)
	{
		createForeignKey(SCHEMA_DEPRECATED, sourceTable, sourceField, "PUBLIC", targetTable, targetField);
	}	
	
	/**
	 * This method will create the schema in the embebded database.
	 * 
	 */
	public static void create()
	{
		// The schema must exist before any table in it is created.
		executeAdmin("CREATE SCHEMA " + SchemaDeprecated.SCHEMA_DEPRECATED);

		/* -------------------------------- ISSUE CUSTOM FIELDS -------------------------------- */
		
		// Table with one column per custom field, one row per issue
		try
		{
			createIssueCustomFieldValuesTable();
			
			// Indexes on the last created table
			executeAdmin("CREATE INDEX ISSUECUSTOMFIELDS_ID_INDEX ON " + SchemaDeprecated.SCHEMA_DEPRECATED
				+ ".ISSUECUSTOMFIELDS(ISSUEID)");
			
			// Restraints on the last created table
			createDeprecatedToPublicForeignKey("ISSUECUSTOMFIELDS", "ISSUEID", 
											   "ISSUES", "ID");
		}
		catch (SQLException ex)
		{
			// A failure here is only logged. The ISSUECUSTOMFIELDVALUES table below is still
			// created.
			log.error(ex.getMessage());
		}
		
		/* ------------------------------- ISSUE CUSTOM FIELDS VALUES -------------------------------- */

		// Table  with custom fields for each issue
		createTableDeprecated("getCustomFieldIssueValues", "ISSUECUSTOMFIELDVALUES",
					   "ISSUEID BIGINT, " +
					   "CUSTOMFIELDID BIGINT, " +
					   "VALUE VARCHAR");
		// Indexes on last table
		executeAdmin("CREATE INDEX ISSUECUSTOMFIELDVALUES_ISSUEID_INDEX ON " + SchemaDeprecated.SCHEMA_DEPRECATED
					+ ".ISSUECUSTOMFIELDVALUES(ISSUEID)");
		// The (ISSUEID, CUSTOMFIELDID) index serves the lookup that has both IDs. The
		// single-column index serves the per-issue listing.
		executeAdmin("CREATE INDEX ISSUECUSTOMFIELDVALUES_ISSUEID_CUSTOMFIELDID_INDEX ON " + SchemaDeprecated.SCHEMA_DEPRECATED
					+ ".ISSUECUSTOMFIELDVALUES(ISSUEID, CUSTOMFIELDID)");
		
		// Restraints
		createDeprecatedToPublicForeignKey("ISSUECUSTOMFIELDVALUES", "CUSTOMFIELDID", 
										   "ISSUECUSTOMFIELDDEFINITIONS", "ID");
		createDeprecatedToPublicForeignKey("ISSUECUSTOMFIELDVALUES", "ISSUEID", 
										   "ISSUES", "ID");
	}
	
	/**
     * Creates the DEPRECATED.ISSUECUSTOMFIELDS table, with the CF names in columns and their values in rows
     * (1 single record per issue).
     * 
     * @throws SQLException if the custom field columns cannot be computed
     */
    public static synchronized void createIssueCustomFieldValuesTable() throws SQLException
    {
    	// ISSUEID always comes first. getIssueCustomFieldValuesRow puts the issue ID first too,
    	// then one value per custom field column in the same order.
    	String fields = "ISSUEID BIGINT";
		// Add the custom fill fields columns
		String dbCustomFieldColumms = getIssueCustomFiledColumns();
		// With no usable custom fields, the table holds only ISSUEID.
		if (!dbCustomFieldColumms.isEmpty())
		{
			fields += ", " + dbCustomFieldColumms; 
		}
		
		createTableDeprecated("getIssueCustomFieldValues", "ISSUECUSTOMFIELDS", fields);
    }
    
    /**
     * Returns the column definitions for issue custom fields that will be needed to be added to a
     * table in order to store all custom fields.
     * 
     * @return String with list columns, ready to use in a SQL statement
     * @throws SQLException if something fails
     */
    private static String getIssueCustomFiledColumns() throws SQLException
    {
    	// Both static collections are rebuilt from scratch on every call. If a later step throws,
    	// they stay partly filled.
    	customFields.clear();
    	issueTableColumns.clear();
    	
        try
        {
        	// Looks for the columns that JIRA manages for issues table 
        	FieldManager fieldManager = ComponentAccessor.getFieldManager();
        	Set<NavigableField> availableFields = fieldManager.getAllAvailableNavigableFields();

            // Exclude columns that we aren't able to use
            for (Iterator<NavigableField> iterator = availableFields.iterator(); iterator.hasNext();)
            {
            	NavigableField field = iterator.next();
            	if (field instanceof CustomField)
            	{
	       			CustomField customField = (CustomField) field;
	       			if (!customField.getCustomFieldType().getDescriptor().isViewTemplateExists() && !customField.getCustomFieldType().getDescriptor().isColumnViewTemplateExists())
	       			{
	       				// Values are read from the field's rendered HTML, so a field with neither
	       				// a view nor a column view template gets no column.
	       				iterator.remove();
	       				continue;
	       			}
	       		    // Positions follow insertion order (0, 1, 2, ...). This list's order fixes
	       		    // both the column order and the row value order.
	       		    issueTableColumns.add(new ExcelColumnLayoutItem(field, issueTableColumns.size()));
            	}
            }
            
        	StringBuffer sb = new StringBuffer();
        	List<String> alreadyCustomFields = new ArrayList<String>();
        	for (ColumnLayoutItem column : issueTableColumns)
        	{
        		CustomField cf = (CustomField) column.getNavigableField();

        		// A separator goes before every column but the first.
        		if (sb.length() > 0) sb.append(", ");
				String fieldName = cf.getFieldName();    
				
			    log.debug("... found custom field: " +  fieldName);
				String customFieldDBType = getBDTypeForCustomField(cf.getCustomFieldType());
				log.debug("... with H2 database data type: " + customFieldDBType);
				
				// The field name may contain spaces and other characters (brackets, commas, etc...).
				// It is turned into a column name this way:
				//
				// 	1.- Upper case and unescape HTML entities
				// 	2.- Replace spaces with underscore
				// 	3.- Keep only these characters, dropping the rest:
				// 		A - Z
				// 		_
				//		0 - 9
				StringWriter sw = new StringWriter();
			    try
			    { 
			    	StringEscapeUtils.unescapeHtml(sw, fieldName.toUpperCase().trim()); 
			    } 
			    catch (IOException ex) 
			    { 
			    	log.error("Unescpaing colum name: " + ex.getMessage());
			    }
				String filenNameSQL = sw.toString();
						
				// Example: "Story Points (est.)" becomes "STORY POINTS (EST.)", then
				// "STORY_POINTS_(EST.)", then "STORY_POINTS_EST". Letters outside A-Z are dropped,
				// so "Café" gives "CAF".
				String withoutSpaces = filenNameSQL.replaceAll(" ", "_");
				String onlyNumsAndLetters = "";
				for (int i=0; i < withoutSpaces.length(); i++)
				{
					char c = withoutSpaces.charAt(i);
					
					if (c == '_')
					{
						onlyNumsAndLetters += c;
					}
					else if (c >= 'A' && c <= 'Z')
					{
						onlyNumsAndLetters += c;
					}
					else if (c >= '0' && c <= '9')
					{
						onlyNumsAndLetters += c;
					}
				}
				
				// Collapse repeated underscores, trim them at both ends and make the name unique
				int oldLength;
				// One replaceAll pass only halves a run ("____" becomes "__"), so it repeats until
				// the length stops changing.
				do {
					oldLength = onlyNumsAndLetters.length();
					onlyNumsAndLetters = onlyNumsAndLetters.replaceAll("__", "_");
				} while (onlyNumsAndLetters.length() != oldLength);
				// After collapsing, at most one underscore is left at each end, so a single trim
				// per side is enough.
				if (onlyNumsAndLetters.endsWith("_")) {
					onlyNumsAndLetters = onlyNumsAndLetters.substring(0, onlyNumsAndLetters.length() - 1);
				}
				if (onlyNumsAndLetters.startsWith("_")) {
					onlyNumsAndLetters = onlyNumsAndLetters.substring(1, onlyNumsAndLetters.length());
				}
				// A name made only of dropped characters still needs a column name, so it becomes
				// "_".
				if (onlyNumsAndLetters.isEmpty()) {
					onlyNumsAndLetters = "_";
				}
				// Two fields can reduce to the same name. The later one gets a suffix built from
				// its field ID.
				if (alreadyCustomFields.contains(onlyNumsAndLetters)) {
					onlyNumsAndLetters += "_" + cf.getId().replaceAll("customfield_", "");
				}				
				// The map key is the final column name, the same text used in the table
				// definition.
				customFields.put(onlyNumsAndLetters, cf);
			                
				// The quoted identifier keeps the exact generated name as the column name.
				sb.append("\"").append(onlyNumsAndLetters).append("\"").append(" ").append(customFieldDBType);
				alreadyCustomFields.add(onlyNumsAndLetters);
				log.debug("... added with database name : " +  onlyNumsAndLetters);
        	}
        	
        	return sb.toString();
        }
        catch (Exception e)
		{
    	    // Any failure, runtime ones included, reaches callers as an SQLException.
    	    throw new SQLException(e);
		}    
    }
    
    
    /**
     * Column types here must match the value types getCustomFieldValue returns. Keep the
     * instanceof checks in the same order in both methods.
     */
    private static String getBDTypeForCustomField(CustomFieldType cft)
    {
    	if (cft instanceof DateCFType)
    	{
    		return "DATE";
    	}
    	else if (cft instanceof DateTimeCFType)
    	{
    		return "TIMESTAMP";
    	}
    	else if (cft instanceof NumberCFType)
    	{
    		return "DOUBLE";
    	}
		
		return "VARCHAR";    	
    }

    /**
     * Returns a list with elements with all values for the custom fields in an issue. Text values are 
     * taken from the HTML rendered by the Excel export column layout items. Only custom fields with a
     * view template are included.
     * 
     * @param issue the Issue to recover CF
     * @return List<Object> the list with all custom fields found in the record
     */
    private static List<Object> getIssueCustomFieldValuesRow(Issue issue)
    {
    	List<Object> row = new ArrayList<Object>();
    	
    	row.add(issue.getId());
        
        for (ColumnLayoutItem column : issueTableColumns)
        {
            if (!(column.getNavigableField() instanceof CustomField))
            {
            	continue;
            }
    		
    		CustomField cf = (CustomField) column.getNavigableField();
    		
    		row.add(getCustomFieldValue(column, cf, issue));
        }
        
        return row;
    }

    public static ResultSet getIssueCustomFieldValues(Connection conn, Object[] cols, SimpleResultSet rs) 
            throws SQLException
	{
    	ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();

    	// cols[0] is the ISSUEID column. Without it the request goes to throwNoIndexException.
    	if (null != cols[0]) {
			IssueService issueService = ComponentAccessor.getIssueService();
			// The issue is fetched as the logged-in user. A non-numeric ID throws
			// NumberFormatException.
			Issue issue = issueService.getIssue(user, new Long(cols[0].toString())).getIssue();
			// When no issue comes back, the result set is returned with no row added.
			if (issue == null) {
				return rs;
			}
			rs.addRow(getIssueCustomFieldValuesRow(issue).toArray());
		} else {
			throwNoIndexException(SCHEMA_DEPRECATED + ".ISSUECUSTOMFIELDS", conn);
			return rs;
		}
    
        return rs;
	}
    
    public static Map<String, CustomField> getCustomFields()
    {
    	return customFields;
    }
    
    
    public List<ColumnLayoutItem> getIssueTableColumns()
    {
    	return issueTableColumns;
    }
    
 
	/**
	 * Returns rows (issueID - customFieldID - value) with the custom field values of an issue. If cols[1]
	 * is null then all custom fields for the given issue will be retrieved.
	 * 
	 * @param conn connection
	 * @param cols columns to search: cols[0] is the issue ID, cols[1] the custom field ID.
	 * @param rs simple results set to save the rows
	 * @return rs simple results set loaded with values
	 * @throws SQLException if no issue ID is given
	 */
	public static ResultSet getCustomFieldIssueValues(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException
	{
		// A value is read directly only when both issue ID and custom field ID are given. An issue
		// ID alone lists all its custom fields. Without an issue ID the request goes to
		// throwNoIndexException.
		if ((null == cols[0]) || (null == cols[1]))
		{
			if (null != cols[0]) {
				getAllCustomFieldValuesByIssueId(new Long(cols[0].toString()), rs);
				return rs;
			}
			else {
				// Not index on CUSTOMFIELDVALUES table
				throwNoIndexException(SCHEMA_DEPRECATED + ".ISSUECUSTOMFIELDVALUES", conn);
				return rs;
			}
		}
		
		getCustomFieldValueByIssueIdAndCfId(new Long(cols[0].toString()), new Long(cols[1].toString()), rs);
		
		return rs;
	}

	private static void getCustomFieldValueByIssueIdAndCfId(Long issueId, Long customFieldId, SimpleResultSet rs) throws SQLException
	{
		CustomFieldManager customFieldManager = ComponentAccessor.getCustomFieldManager();
		CustomField customField  = customFieldManager.getCustomFieldObject(customFieldId);

		IssueService issueService = ComponentAccessor.getIssueService();
		IssueService.IssueResult result = issueService.getIssue(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(), issueId);
		
		if ((null != result) && (result.isValid()) && (null != result.getIssue()))
		{
			// Rows are added only for fields that exist, have a value, and render to something
			// non-null.
			if ((null != customField) && customField.hasValue(result.getIssue()))
			{
				Object value = getIssueCustomFieldValue(customField, result.getIssue());
		    	if (null != value)
		    	{
		    		rs.addRow(new Object[] {issueId, customField.getIdAsLong(), value.toString()});
		    	}
			}
		}
	}
	
	private static void getAllCustomFieldValuesByIssueId(Long issueId, SimpleResultSet rs) throws SQLException
	{
		CustomFieldManager customFieldManager = ComponentAccessor.getCustomFieldManager();
		List<CustomField> lCustomField = customFieldManager.getCustomFieldObjects();

		IssueService issueService = ComponentAccessor.getIssueService();
		IssueService.IssueResult result = issueService.getIssue(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(), issueId);
		
		if ((null != result) && (result.isValid()) && (null != result.getIssue()))
		{
			for (CustomField customField : lCustomField)
			{
				if (customField.hasValue(result.getIssue()))
		        {
					Object value = getIssueCustomFieldValue(customField, result.getIssue());
		        	if (null != value)
		        	{
		        		rs.addRow(new Object[] {issueId, customField.getIdAsLong(), value.toString()});
		        	}
		        }
			}
		}
	}
	
    private static Object getIssueCustomFieldValue(CustomField customField, Issue issue) throws SQLException 
	{
	    // The layout item only renders this one field. Its position does not affect the value.
	    return getCustomFieldValue(new ColumnLayoutItemImpl(customField, 1), customField, issue);
	}
    
    /**
     * Returns the value of a custom field in an issue. When called from getIssueCustomFieldValuesRow,
     * cf must always be the field of column.getNavigableField().
     * 
     * @return Object the value
     */
    private static Object getCustomFieldValue(ColumnLayoutItem column, CustomField cf, Issue issue)
    {
        Object value = issue.getCustomFieldValue(cf);
		
		CustomFieldType<?, ?> cft = cf.getCustomFieldType();
		if (cft instanceof DateCFType)
		{
			// For date fields
			return (null == value) ? null : new java.sql.Date(((Timestamp) value).getTime());
		}
		else if (cft instanceof DateTimeCFType)
		{
			// For datetime fields
			return value;
		}
		else if (cft instanceof NumberCFType)
		{
			// For float fields
			return (null == value) ? null : new Double(value.toString());
		}
		else
		{
			// Default to string values, extracted from the rendered HTML
			String html = column.getHtml(new HashMap<String, Object>(), issue);

			if (null == html)
			{
				return null;
			} 

			Source source = new Source (html);
			String text = source.getTextExtractor().toString();
			text = StringEscapeUtils.unescapeHtml(text);
			
			// Remove duplicated spaces
			text = text.trim().replaceAll(" +", " ");
			
			
	    	// An empty rendering or the text "None" becomes SQL NULL, not a string.
	    	if (text.equals("None") || text.isEmpty())
	    	{
	    		text = null;
	    	}
	    	
	    	return text;
		}
    }
}
