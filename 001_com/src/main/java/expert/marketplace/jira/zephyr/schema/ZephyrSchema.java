/*
 * Exposes Zephyr test data as SQL tables in an H2 schema named ZEPHYR. create() runs once to set
 * it up: it makes the schema, registers a function alias, declares tables whose rows come from
 * static methods of this class, and then adds indexes and foreign keys. Each table method gets a
 * connection, the argument array and a SimpleResultSet, fills the result set and returns it. Most
 * of these methods hand off to ZephyrDB.$.getDBRecords. The two summary tables instead call
 * ZephyrRESTClient and render HTML fragments. Shared static state is a lazily cached test issue
 * type id and one date formatter, which is used only under a synchronized method.
 */
package expert.marketplace.jira.zephyr.schema;

import com.norlafen.jira.jdbc.PluginUtils;
import com.norlafen.jira.jdbc.db.JiraDB;
import com.norlafen.jira.jdbc.schema.Schema;

import expert.marketplace.jira.zephyr.db.ZephyrDB;
import expert.marketplace.jira.zephyr.model.ZephyrCycle;
import expert.marketplace.jira.zephyr.model.ZephyrExecution;
import expert.marketplace.jira.zephyr.model.ZephyrExecutionSummary;
import expert.marketplace.jira.zephyr.model.ZephyrStatus;
import expert.marketplace.jira.zephyr.model.ZephyrTestIssueType;
import expert.marketplace.jira.zephyrclients.ZephyrRESTClient;

import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.h2.tools.SimpleResultSet;

/**
 * Implements SQL schema ZEPHYR.
 */
public class ZephyrSchema extends Schema
{

	/**
	 * Lazily filled by getTestIssueType; null means the REST lookup has not yet succeeded.
	 */
	static Long testIssueTypeId;

	public static final String SCHEMA_NAME = "ZEPHYR";

	public static final String TABLE_EXECUTION_SUMMARY = "EXECUTION_SUMMARY";

	public static final String TABLE_CYCLE_SUMMARY = "CYCLE_SUMMARY";
    /**
     * Non-lenient, so out-of-range fields fail parsing instead of rolling into the next month or
     * year. The instance is shared and SimpleDateFormat is not thread-safe, which is why
     * parseCycleDate is synchronized.
     */
    private final static SimpleDateFormat sdfCycleDates = new SimpleDateFormat("dd/MMM/yy");
    static
    {
        sdfCycleDates.setLenient(false);
    }

    /**
     * Evaluated once at class initialisation; callers append an optional execution id and a
     * "?query=" part after the "#".
     */
    private static final String EXECUTIONSURL = PluginUtils.getJIRABaseUrl() + "/secure/enav/#";
	
    /**
     * Overload for a source table in the ZEPHYR schema known only by name, such as the summary
     * tables; the target schema and alias come from the target column's table.
     */
    public static void zephyrFK( String srcTable, String srcColumn, JiraDB.JiraDBTable.JiraDBColumn tgtFKColumn )
	{
		JiraDB.JiraDBTable tgtTable = tgtFKColumn.getTable();
		createForeignKey( SCHEMA_NAME, srcTable, srcColumn, tgtTable.getSchemaName(), tgtTable.getAlias(), tgtFKColumn.getAlias());
	}

    /**
     * Overload where both sides are descriptor columns, so the source schema is taken from the
     * source column's table rather than fixed to ZEPHYR.
     */
    public static void zephyrFK( JiraDB.JiraDBTable.JiraDBColumn srcColumn, JiraDB.JiraDBTable.JiraDBColumn tgtFKColumn )
	{
    	JiraDB.JiraDBTable srcTable = srcColumn.getTable();
		JiraDB.JiraDBTable tgtTable = tgtFKColumn.getTable();
		createForeignKey( srcTable.getSchemaName(), srcTable.getAlias(), srcColumn.getAlias(), tgtTable.getSchemaName(), tgtTable.getAlias(), tgtFKColumn.getAlias());
	}

    /*
     * Registers a static method of this class as an SQL function in the ZEPHYR schema
     */
    private static void createAliasZephyr( String alias, String methodName ) throws SQLException
    {
    	// Produces, for example, CREATE ALIAS ZEPHYR.TESTISSUETYPE FOR "<this class
    	// name>.getTestIssueType", so H2 calls that static method when SQL uses the alias.
    	executeAdmin( "CREATE ALIAS " + SCHEMA_NAME + "." + alias + " FOR \"" + ZephyrSchema.class.getName() + "." + methodName + "\"" );
	}


    public static void create() throws SQLException
    {
		// The schema has to exist before any alias, table or index is placed in it.
		executeAdmin( "CREATE SCHEMA " + SCHEMA_NAME );

		createAliasZephyr("TESTISSUETYPE","getTestIssueType");

		// Each first argument matches a getDB... method defined below, and each second argument is
		// the table descriptor that method passes to getDBRecords.
		ZephyrDB.$.createJiraDBTable("getDBCycles",ZephyrDB.$.CYCLE);
		ZephyrDB.$.createJiraDBTable("getDBCycleFolders",ZephyrDB.$.CYCLE_FOLDER);
		ZephyrDB.$.createJiraDBTable("getDBCustomFields",ZephyrDB.$.CUSTOM_FIELD);
		ZephyrDB.$.createJiraDBTable("getDBCustomFieldOptions",ZephyrDB.$.CUSTOM_FIELD_OPTION);
		ZephyrDB.$.createJiraDBTable("getDBCustomFieldProject",ZephyrDB.$.CUSTOM_FIELD_PROJECT);
		ZephyrDB.$.createJiraDBTable("getDBExecutions",ZephyrDB.$.SCHEDULE);
		ZephyrDB.$.createJiraDBTable("getDBExecution_CFs",ZephyrDB.$.EXECUTION_CF);
		ZephyrDB.$.createJiraDBTable("getDBExecutionDefects",ZephyrDB.$.SCHEDULE_DEFECT);
		ZephyrDB.$.createJiraDBTable("getDBTestSteps",ZephyrDB.$.TESTSTEP);
		ZephyrDB.$.createJiraDBTable("getDBAttachments",ZephyrDB.$.ATTACHMENT);
		ZephyrDB.$.createJiraDBTable("getDBStepResults",ZephyrDB.$.STEP_RESULT);
		ZephyrDB.$.createJiraDBTable("getDBStepDefects",ZephyrDB.$.STEP_DEFECT);
		ZephyrDB.$.createJiraDBTable("getDBChangeGroups",ZephyrDB.$.CHANGE_ZJEGROUP);
		ZephyrDB.$.createJiraDBTable("getDBChangeItems",ZephyrDB.$.CHANGE_ZJEITEM);
		ZephyrDB.$.createJiraDBTable("getDBTestStepCFs",ZephyrDB.$.TEST_STEP_CF);

		// The six column definitions must stay in the same order as the six values each row
		// receives in getExecutionSummaries.
		createZephyrTable("getExecutionSummaries", TABLE_EXECUTION_SUMMARY, new String[] {
	    		"EXECUTION_ID INT",
	    		"DEFECT_COUNT INT",
	    		"STEP_DEFECT_COUNT INT",
	    		"TOTAL_DEFECTCOUNT INT",
	    		"HTML_STATUS VARCHAR",
	    		"ZQL VARCHAR",
	    });

		// getExecutionSummaries reads the first argument as EXECUTION_ID and the last as ZQL, and
		// falls back to throwNoIndexException when neither is given, so these are the indexed
		// lookup columns.
		createIndex( TABLE_EXECUTION_SUMMARY, Arrays.asList( "EXECUTION_ID" ));
		createIndex( TABLE_EXECUTION_SUMMARY, Arrays.asList( "ZQL" ));
		
		// The five columns line up with the five values per row built in getCycleSummary; CYCLE_ID
		// is the first argument that method reads.
		createZephyrTable("getCycleSummary", TABLE_CYCLE_SUMMARY, new String[] {
	    		"CYCLE_ID BIGINT",
	    		"TOTAL_EXECUTIONS INT",
	    		"TOTAL_EXECUTED INT",
	    		"CYCLE_EXECUTION INT",
	    		"HTML_SUMMARY VARCHAR",
	    });
		createIndex( TABLE_CYCLE_SUMMARY, Arrays.asList( "CYCLE_ID" ));

	    //
	    // Foreign keys
	    //
	    ZephyrDB Z = ZephyrDB.$;
		// Foreign keys are added only after every table above exists, because each one references
		// tables on both sides.
		zephyrFK( Z.SCHEDULE.CYCLE_ID, Z.CYCLE.ID );
		zephyrFK( Z.CYCLE_FOLDER.getAlias(), Z.CYCLE_FOLDER.CYCLE_ID.getAlias(), Z.CYCLE.ID );

		// Written out in full so that both the source and the target use SCHEDULE's schema name:
		// SCHEDULE.FOLDER_ID points to CYCLE_FOLDER.ID.
		createForeignKey( Z.SCHEDULE.getSchemaName(), Z.SCHEDULE.getAlias(), Z.SCHEDULE.FOLDER_ID.getAlias(), Z.SCHEDULE.getSchemaName(), Z.CYCLE_FOLDER.getAlias(), Z.CYCLE_FOLDER.ID.getAlias());
    	zephyrFK( Z.SCHEDULE_DEFECT.SCHEDULE_ID, Z.SCHEDULE.ID );
	    zephyrFK( Z.STEP_RESULT.SCHEDULE_ID, Z.SCHEDULE.ID ); 
	    zephyrFK( Z.STEP_RESULT.STEP_ID, Z.TESTSTEP.ID );

		zephyrFK( Z.STEP_DEFECT.STEP_ID, Z.TESTSTEP.ID );
		zephyrFK( Z.STEP_DEFECT.STEP_RESULT_ID, Z.STEP_RESULT.ID );
		zephyrFK( Z.TEST_STEP_CF.CUSTOM_FIELD_ID, Z.CUSTOM_FIELD.ID );
		zephyrFK( Z.EXECUTION_CF.EXECUTION_ID, Z.SCHEDULE.ID );
		zephyrFK( Z.EXECUTION_CF.CUSTOM_FIELD_ID, Z.CUSTOM_FIELD.ID );
		zephyrFK( Z.CUSTOM_FIELD_OPTION.CUSTOM_FIELD_ID, Z.CUSTOM_FIELD.ID );
		zephyrFK( Z.CUSTOM_FIELD_PROJECT.CUSTOM_FIELD_ID, Z.CUSTOM_FIELD.ID );
		zephyrFK( Z.CHANGE_ZJEITEM.CHANGE_ZJEGROUP_ID, Z.CHANGE_ZJEGROUP.ID );

		// The summary tables are not descriptor objects, so they use the name-based overload to
		// link their id columns to CYCLE and SCHEDULE.
		zephyrFK(TABLE_CYCLE_SUMMARY, "CYCLE_ID", Z.CYCLE.ID );
		zephyrFK(TABLE_EXECUTION_SUMMARY, "EXECUTION_ID", Z.SCHEDULE.ID );

    }

	private static void createZephyrTable(String methodName, String tableName, String[] fields) throws SQLException {
		// The definitions are joined into one list, e.g. "CYCLE_ID BIGINT,TOTAL_EXECUTIONS
		// INT,..."; methodName names the static row supplier in this class.
		createTable(ZephyrSchema.class, methodName, SCHEMA_NAME, tableName, String.join(",", fields), null );
	}

    private static void createIndex(String tableName, List<String> fieldNames) throws SQLException {
		createIndex(SCHEMA_NAME,tableName, fieldNames );
	}

   public static Long getTestIssueType() throws SQLException
   {
	   // Only the first successful call reaches the REST client; later calls return the cached id.
	   if ( testIssueTypeId == null )
	   {
		  	ZephyrRESTClient restClient = ZephyrRESTClient.getInstance();
		  	
		  	ZephyrTestIssueType issueType = restClient.getTestIssueType();
		  	// A missing issue type is reported as an SQLException, and nothing is cached, so the
		  	// next call retries.
		  	if ( issueType == null )
		  		throw new SQLException( "Zephyr Issue Type not found." );
		  		
		  	// Long.parseLong throws NumberFormatException if the id text is not numeric, and the
		  	// cache stays null in that case.
		  	testIssueTypeId = Long.parseLong( issueType.testcaseIssueTypeId );
	   }
	   
	   return testIssueTypeId;
	}

	public static ResultSet getDBCycles(Connection conn, Object[] data, SimpleResultSet rs) throws SQLException
    {
    	// Each getDB... method only pairs one table descriptor with H2's arguments and returns
    	// whatever getDBRecords returns.
    	return ZephyrDB.$.getDBRecords( ZephyrDB.$.CYCLE, conn, data, rs );
    }
	
	public static ResultSet getDBFolders(Connection conn, Object[] data, SimpleResultSet rs) throws SQLException
	{
		return ZephyrDB.$.getDBRecords( ZephyrDB.$.FOLDER, conn, data, rs );
	}
	
	public static ResultSet getDBFolderCycles(Connection conn, Object[] data, SimpleResultSet rs) throws SQLException
	{
		return ZephyrDB.$.getDBRecords( ZephyrDB.$.FOLDER_CYCLE_MAPPING, conn, data, rs );
	}

	public static ResultSet getDBCustomFields(Connection conn, Object[] data, SimpleResultSet rs) throws SQLException
	{
		return ZephyrDB.$.getDBRecords( ZephyrDB.$.CUSTOM_FIELD, conn, data, rs );
	}

	public static ResultSet getDBExecution_CFs(Connection conn, Object[] data, SimpleResultSet rs) throws SQLException
	{
		return ZephyrDB.$.getDBRecords( ZephyrDB.$.EXECUTION_CF, conn, data, rs );
	}
	
	public static ResultSet getDBCustomFieldOptions(Connection conn, Object[] data, SimpleResultSet rs) throws SQLException
	{
		return ZephyrDB.$.getDBRecords( ZephyrDB.$.CUSTOM_FIELD_OPTION, conn, data, rs );
	}

	public static ResultSet getDBCustomFieldProject(Connection conn, Object[] data, SimpleResultSet rs) throws SQLException
	{
		return ZephyrDB.$.getDBRecords( ZephyrDB.$.CUSTOM_FIELD_PROJECT, conn, data, rs );
	}

	public static ResultSet getDBExecutions(Connection conn, Object[] data, SimpleResultSet rs) throws SQLException
	{
		return ZephyrDB.$.getDBRecords( ZephyrDB.$.SCHEDULE, conn, data, rs );
	}

	public static ResultSet getDBExecutionDefects(Connection conn, Object[] data, SimpleResultSet rs) throws SQLException
	{
		return ZephyrDB.$.getDBRecords( ZephyrDB.$.SCHEDULE_DEFECT, conn, data, rs );
	}	

	public static ResultSet getDBCycleFolders(Connection conn, Object[] data, SimpleResultSet rs) throws SQLException
	{
		return ZephyrDB.$.getDBRecords( ZephyrDB.$.CYCLE_FOLDER, conn, data, rs );
	}

	public static ResultSet getDBTestSteps(Connection conn, Object[] data, SimpleResultSet rs) throws SQLException
	{
		return ZephyrDB.$.getDBRecords( ZephyrDB.$.TESTSTEP, conn, data, rs );
	}

	public static ResultSet getDBAttachments(Connection conn, Object[] data, SimpleResultSet rs) throws SQLException
	{
		return ZephyrDB.$.getDBRecords( ZephyrDB.$.ATTACHMENT, conn, data, rs );
	}

	public static ResultSet getDBStepResults(Connection conn, Object[] data, SimpleResultSet rs) throws SQLException
	{
		return ZephyrDB.$.getDBRecords( ZephyrDB.$.STEP_RESULT, conn, data, rs );
	}

	public static ResultSet getDBStepDefects(Connection conn, Object[] data, SimpleResultSet rs) throws SQLException
	{
		return ZephyrDB.$.getDBRecords( ZephyrDB.$.STEP_DEFECT, conn, data, rs );
	}
	
	public static ResultSet getDBChangeGroups(Connection conn, Object[] data, SimpleResultSet rs) throws SQLException
	{
		return ZephyrDB.$.getDBRecords( ZephyrDB.$.CHANGE_ZJEGROUP, conn, data, rs );
	}
	
	public static ResultSet getDBChangeItems(Connection conn, Object[] data, SimpleResultSet rs) throws SQLException
	{
		return ZephyrDB.$.getDBRecords( ZephyrDB.$.CHANGE_ZJEITEM, conn, data, rs );
	}
	
	public static ResultSet getDBTestStepCFs(Connection conn, Object[] data, SimpleResultSet rs) throws SQLException
	{
		return ZephyrDB.$.getDBRecords( ZephyrDB.$.TEST_STEP_CF, conn, data, rs );
	}
	
// Utilities

	static String toNull( String s ) 
	{
		// Both null and "" map to null, so empty strings reach SQL as NULL.
		if ( StringUtils.isEmpty( s ))
			return null;
		return s;
	}
	
	/**
	 * escapeHtml4 leaves single quotes as they are. The generated markup uses single-quoted
	 * attributes, so quotes become &#39;.
	 */
	private static String escapeHtml( String s )
	{
		if ( s == null )
			return null;
		// A null input returns null rather than an empty string.
		return StringEscapeUtils.escapeHtml4( s ).replace( "'", "&#39;" );
	}

	private static synchronized Date parseCycleDate( String s ) throws SQLException
	{
		// Empty or null text is treated as no date.
		if ( StringUtils.isEmpty( s ))
			return null;
		try
		{
			return sdfCycleDates.parse( s );
		}
		catch ( ParseException e )
		{
            // Only the parse message is kept; the ParseException itself is not attached as the
            // cause.
            throw new SQLException( e.getMessage() );
		}
	}

	static String buildCycleExecutionSummaryPannel( String zql, long executionId, ZephyrStatus status )
	{
		// The status must be non-null: its color, name and description are escaped and placed in a
		// style and a title attribute.
		String div = "<div id=\"executionStatus-value-schedule\" class=\"labels exec-status-container\" style=\"display: block;\"><dl class=\"zfj-editable-field\"><dd  class=\"new-session-status\" style=\"background-color:"+  escapeHtml( status.color ) +";\" title=\""
				+ escapeHtml( status.name ) + ": " + escapeHtml( status.description ) + "\">" + escapeHtml( status.name ) + "</dd></dl></div>"; 

		StringBuilder sb = new StringBuilder();
		// URLEncoder.encode turns spaces into "+", which is swapped for "%20". For example,
		// "execution = 5" becomes "execution%20%3D%205".
		sb.append("<a href='" + EXECUTIONSURL + executionId + "?query=" + URLEncoder.encode( zql ).replaceAll( "\\+", "%20" ) + "' target='_blank'>");
		sb.append( div );
		sb.append("</a>");
		return sb.toString();
	}
	
    public static ResultSet getExecutionSummaries(Connection conn, Object[] data, SimpleResultSet rs) throws SQLException
    {
    	// The first argument is the EXECUTION_ID constraint and the last is the ZQL constraint,
    	// matching the first and last table columns.
    	Long id = xToLong( data[ 0 ] );
    	Object oZQL = data[ data.length - 1 ];
    	String zql = oZQL == null ? null : (String)oZQL;
    	if ( zql == null )
    	{
	    	// Without a ZQL argument, an execution id alone is turned into the query "execution =
	    	// <id>".
	    	if ( id != null )
	    		zql = "execution = " + id;
	    	else
	    		throwNoIndexException( TABLE_EXECUTION_SUMMARY, conn );
    	}

    	// The third argument is true only when the caller supplied the ZQL itself rather than
    	// having it derived from the id.
    	List<ZephyrExecution> executions = ZephyrRESTClient.getInstance().getExecutionsZql( conn, zql, oZQL != null  );
    	for ( ZephyrExecution e: executions )
    	{
    		// The per-row ZQL narrows the query to one execution by its project key, version name,
    		// cycle name and id, and it drives the link in the HTML cell.
    		String zqlExecution = "project = \"" + e.projectKey + "\" AND fixVersion = \"" + e.versionName + "\" AND cycleName in (\""+ e.cycleName + "\") AND execution=" + e.id; 
    		// The ZQL column echoes the caller's ZQL when one was given, so rows match an equality
    		// filter on that column; otherwise it holds the per-row ZQL.
    		rs.addRow( new Object[] { 
    				e.id,
    				e.executionDefectCount,
    				e.stepDefectCount,
    				e.totalDefectCount,
    				ZephyrSchema.buildCycleExecutionSummaryPannel( zqlExecution, e.id, e.status ),
    				oZQL == null ? zqlExecution : oZQL
    		});
    	}
    	
    	return rs;
    }
    
    static String buildCycleExecutionSummaryPannel( String zql, List<ZephyrExecutionSummary> executions )
	{
    	int totalCounts = 0;
        // Zero counts add nothing, and if every count is zero the later loops skip every entry, so
        // the divisions by totalCounts are never reached.
        for ( ZephyrExecutionSummary execution :  executions )
        {
        	if ( execution.count == 0 )
        		continue;
        	totalCounts += execution.count;
        }

        // LinkedHashMap keeps the input order, so tooltip lines and bar segments appear in the
        // same order.
        Map<ZephyrExecutionSummary, String> percents = new LinkedHashMap<>();
        
        int maxNameLength = 0;
        int maxPercentLength = 0;
        for ( ZephyrExecutionSummary execution :  executions )
        {
        	if ( execution.count == 0)
        		continue;
        	
        	// Take counts of 3 and 1: the total is 4, giving "3 / 75%" and "1 / 25%". floorDiv
        	// rounds down, so the shown percentages can total less than 100.
        	String percent = execution.count + " / " + Math.floorDiv(100 * execution.count, totalCounts ) + "%";
            maxPercentLength = Math.max( maxPercentLength, percent.length() );
            maxNameLength = Math.max( maxNameLength, execution.statusName.length() );
        	percents.put( execution, percent );        	
        }
        
        // The extra 3 is space for a gap. With names of length 4 and percent strings of length 7,
        // every line is 14 characters wide, e.g. "PASS   3 / 75%".
        int toolTipLength = maxNameLength + 3 + maxPercentLength; 

        StringBuilder tooltipSB = new StringBuilder();
        for ( Map.Entry<ZephyrExecutionSummary, String> entry: percents.entrySet() )
        {
        	if ( tooltipSB.length() > 0 )
        		tooltipSB.append( "&#10;" );
        	// Padding is applied before escaping, so widths count raw characters rather than
        	// entity text. "&#10;" is a line break inside the title attribute.
        	tooltipSB.append( escapeHtml( StringUtils.rightPad( entry.getKey().statusName, toolTipLength - entry.getValue().length() ) ) );
        	tooltipSB.append( entry.getValue() );
        }   
        
		StringBuilder sb = new StringBuilder();
		sb.append("<a href='" + EXECUTIONSURL + "?query=" + URLEncoder.encode( zql ).replaceAll( "\\+", "%20" ) + "' target='_blank'>");
		sb.append("<div class='sql4jql-executionSummaryBar sql4jql-showSummary' title='" + tooltipSB + "' style='cursor: pointer;'>");
        for ( ZephyrExecutionSummary execution :  percents.keySet() )
        {
    		// Integer division truncates the widths; three equal counts give 33% each, leaving
    		// part of the bar empty.
    		sb.append("<span class='sql4jql-showSummary' style='width : " + 100 * execution.count / totalCounts + "%; background-color: " + escapeHtml( execution.statusColor ) + "'></span>");
        } 
		sb.append("</div>");
		sb.append("</a>");
		return sb.toString();
	}

	/**
	 * Reads the project and version ids of a cycle from the local CYCLE table and returns null
	 * when no row matches. getLong yields 0 for an SQL NULL value.
	 */
	static Pair<Long, Long> getCachedCyleParentId( Connection conn, long cycleId ) throws SQLException
	{
		String sql = "SELECT " + ZephyrDB.$.CYCLE.PROJECT_ID.getAlias()
				+ ","
				+ ZephyrDB.$.CYCLE.VERSION_ID.getAlias() 
				+ " FROM " 
				+ ZephyrDB.$.CYCLE.getSchemaName() 
				+ "." 
				+ ZephyrDB.$.CYCLE.getAlias()
				+ " WHERE "
				+ ZephyrDB.$.CYCLE.ID.getAlias()
				+ "=?";
		    	PreparedStatement ps = null;
		    	Pair<Long, Long> res = null;
		    	try
		    	{
		    		ps = conn.prepareStatement( sql );
		    		ps.setLong( 1, cycleId );
		    		ResultSet rs = ps.executeQuery();
		    		if ( rs.next() )
		    			res = Pair.of( rs.getLong( 1 ), rs.getLong( 2 ) );
		    		// The result set is closed inside the try, while the statement is always
		    		// closed in finally, even when the query throws.
		    		rs.close();
		    	}
		    	finally
		    	{
		    		PluginUtils.closeStatement( ps );
		    	}
				return res;
	}

	public static ResultSet getCycleSummary(Connection conn, Object[] data, SimpleResultSet rs) throws SQLException
    {
    	// The first argument is the CYCLE_ID constraint; when it is missing, throwNoIndexException
    	// is called.
    	Long cycleId = xToLong( data[ 0 ] );
    	
    	if ( cycleId == null )
    	{
    		throwNoIndexException( TABLE_CYCLE_SUMMARY, conn );
    	}
    	
    	Pair<Long, Long> pair = getCachedCyleParentId( conn, cycleId );
    	// A cycle unknown to the local table gives an empty result without contacting the REST
    	// service.
    	if ( pair == null )
    		return rs;

    	// The REST call is scoped by the project and version found above, together with the
    	// requested cycle id.
    	List<ZephyrCycle> cycles = ZephyrRESTClient.getInstance().getProjectVersionCycles( conn, pair.getLeft(), pair.getRight(), cycleId );
    	for ( ZephyrCycle c: cycles )
    	{
			// The query selects the cycle by its project key, version name and cycle name in
			// quotes. It is used only for the link behind the summary bar.
			String zql = "project = \"" + c.projectKey + "\" AND fixVersion = \"" + c.versionName + "\" AND cycleName in (\""+ c.name + "\")"; 
			Object[] row = new Object[] {
					c.id,
					c.totalExecutions,
					c.totalExecuted,
					c.totalCycleExecutions,
					ZephyrSchema.buildCycleExecutionSummaryPannel( zql, c.executionSummaries.executionSummary )
			};
			rs.addRow( row );
    	}
    	
    	return rs;
    }
}
