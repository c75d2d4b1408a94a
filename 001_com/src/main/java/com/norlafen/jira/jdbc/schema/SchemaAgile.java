/*
 * Exposes Jira Agile REST data as SQL tables in an H2 schema named AGILE. create() builds the
 * schema, tables, indexes and foreign keys, and fills the shared header map. Each table is tied to
 * a static fetcher here, and the table's column order fixes which position in cols each fetcher
 * reads. A fetcher builds a REST path from those values and requests pages through
 * executeAgileGetMethod. It then parses each JSON page with Gson into the nested classes and
 * appends rows to the SimpleResultSet it was given.
 */
package com.norlafen.jira.jdbc.schema;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.norlafen.jira.jdbc.http.RESTClient;

import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.h2.tools.SimpleResultSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchemaAgile extends Schema {

	/**
	 * Parses timestamps with milliseconds and an ISO offset such as +02:00 or Z. This single
	 * instance is shared by all callers, which is why toDate locks on it.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSSXXX" );

	static {
		// With strict parsing, a text whose fields are out of range fails with ParseException
		// instead of rolling over into the next minute, day or month.
		sdf.setLenient( false );
	}


	public final static String SCHEMA_NAME = "AGILE";

	private static final Logger log = LoggerFactory.getLogger( SchemaAgile.class );

	/**
	 * Shared by every request made through the two execute methods. It stays empty until create()
	 * puts the experimental-API header in, so calls made before create() send no custom headers.
	 */
	private static final Map< String, String > customHeaders = new HashMap<>();


	/**
	 * Fixes this class and the AGILE schema for the inherited createTable. The method string
	 * matches a static method of this class taking (Connection, Object[], SimpleResultSet).
	 */
	public static void createTableAgile( String method, String tableName, String def ) {

		createTable( SchemaAgile.class, method, SCHEMA_NAME, tableName, def, null );
	}


	/**
	 * Both ends of the key lie in the AGILE schema.
	 */
	public static void createAgileForeignKey( String tableSource, String fieldSource,
						  String tableTarget, String fieldTarget ) {

		createForeignKey( SCHEMA_NAME, tableSource, fieldSource, SCHEMA_NAME, tableTarget, fieldTarget );
	}


	/**
	 * The order of steps matters. BOARDS is created before every table whose BOARDID references
	 * it. BOARDEPICS and BOARDSPRINTS exist before the issue tables that reference their ID
	 * columns.
	 */
	public static void create() {

		// The header is put in before any table is defined, so it is already present for any
		// request made afterwards.
		customHeaders.put( "X-ExperimentalApi", "true" );

		executeAdmin( "CREATE SCHEMA " + SCHEMA_NAME );

		createTableAgile( "getBoards", "BOARDS", "ID BIGINT, NAME VARCHAR, TYPE VARCHAR" );
		executeAdmin( "CREATE INDEX AGILE_BOARDS ON AGILE.BOARDS(ID)" );

		createTableAgile( "getBoardBacklogIssues", "BOARDBACKLOGISSUES", 
				  "BOARDID BIGINT, ISSUEID BIGINT" );
		executeAdmin( "CREATE INDEX AGILE_BOARDBACKLOGISSUES_BOARDID ON AGILE.BOARDBACKLOGISSUES(BOARDID)" );
		createAgileForeignKey( "BOARDBACKLOGISSUES", "BOARDID", "BOARDS", "ID" );

		createTableAgile( "getBoardIssues", "BOARDISSUES", 
				  "BOARDID BIGINT, ISSUEID BIGINT" );
		executeAdmin( "CREATE INDEX AGILE_BOARDISSUES_BOARDID ON AGILE.BOARDISSUES(BOARDID)" );
		createAgileForeignKey( "BOARDISSUES", "BOARDID", "BOARDS", "ID" );

		createTableAgile( "getBoardEpics", "BOARDEPICS",
				  "BOARDID BIGINT, ID BIGINT, NAME VARCHAR, SUMMARY VARCHAR, DONE BOOLEAN" );
		executeAdmin( "CREATE INDEX AGILE_BOARDEPICS_BOARDID ON AGILE.BOARDEPICS(BOARDID)" );
		executeAdmin( "CREATE INDEX AGILE_BOARDEPICS_BOARDID_EPICID ON AGILE.BOARDEPICS(BOARDID, ID)" );
		createAgileForeignKey( "BOARDEPICS", "BOARDID", "BOARDS", "ID" );

		createTableAgile( "getBoardEpicIssues", "BOARDEPICISSUES",
				  "BOARDID BIGINT, EPICID BIGINT, ISSUEID BIGINT" );
		executeAdmin( "CREATE INDEX AGILE_BOARDEPICISSUES_BOARDID_EPICID ON AGILE.BOARDEPICISSUES(BOARDID, EPICID)" );
		createAgileForeignKey( "BOARDEPICISSUES", "BOARDID", "BOARDS", "ID" );
		createAgileForeignKey( "BOARDEPICISSUES", "EPICID", "BOARDEPICS", "ID" );

		createTableAgile( "getBoardVersions", "BOARDVERSIONS",
				  "BOARDID BIGINT, ID BIGINT, NAME VARCHAR, PROJECTID BIGINT, DESCRIPTION VARCHAR, " +
				  "ARCHIVED BOOLEAN, RELEASED BOOLEAN, RELEASE DATE" );
		executeAdmin( "CREATE INDEX AGILE_BOARDVERSIONS_BOARDID ON AGILE.BOARDVERSIONS(BOARDID)" );
		createAgileForeignKey( "BOARDVERSIONS", "BOARDID", "BOARDS", "ID" );
		// Unlike the other keys here, this one targets a PROJECTS table through a different
		// inherited helper, not one inside AGILE.
		createAgilePublicForeignKey( "BOARDVERSIONS", "PROJECTID", "PROJECTS", "ID" );

		createTableAgile( "getSprints", "BOARDSPRINTS",
				  "BOARDID BIGINT, ID BIGINT, NAME VARCHAR, STATE VARCHAR, START DATE, END DATE, COMPLETE DATE" );
		executeAdmin( "CREATE INDEX AGILE_BOARDSPRINTS_BOARDID ON AGILE.BOARDSPRINTS(BOARDID)" );
		createAgileForeignKey( "BOARDSPRINTS", "BOARDID", "BOARDS", "ID" );

		createTableAgile( "getBoardSprintIssues", "BOARDSPRINTISSUES",
				  "BOARDID BIGINT, SPRINTID BIGINT, ISSUEID BIGINT" );
		executeAdmin( "CREATE INDEX AGILE_BOARDSPRINTISSUES_BOARDID_SPRINTID " +
			      "ON AGILE.BOARDSPRINTISSUES(BOARDID, SPRINTID)" );
		createAgileForeignKey( "BOARDSPRINTISSUES", "BOARDID", "BOARDS", "ID" );
		createAgileForeignKey( "BOARDSPRINTISSUES", "SPRINTID", "BOARDSPRINTS", "ID" );
	}


	/**
	 * Prefixes url with the Agile 1.0 base path and sends the shared customHeaders along with the
	 * GET.
	 */
	public static String executeAgileGetMethod( Connection conn, String url )

		throws SQLException {

		return RESTClient.getInstance().executeGetMethod( conn, "/rest/agile/1.0", url, true, customHeaders );
	}


	/**
	 * Same call as the Agile variant, but on the service desk base path.
	 */
	public static String executeServicedeskGetMethod( Connection conn, String url )

		throws SQLException {

		return RESTClient.getInstance().executeGetMethod( conn, "/rest/servicedeskapi", url, true, customHeaders );
	}


	/**
	 * cols[0], cols[1] and cols[2] are ID, NAME and TYPE, in the column order of BOARDS. A given
	 * ID fetches that one board directly, and NAME and TYPE are then not sent. Otherwise every
	 * board matching the optional filters is paged through.
	 */
	public static ResultSet getBoards( Connection conn, Object[] cols, SimpleResultSet rs ) 

		throws SQLException {
		
		List< Board > boards = new ArrayList<>();
		Gson gson = new GsonBuilder().create();
		
		if ( cols[ 0 ] != null ) {
			
			String json = executeAgileGetMethod( conn, "/board/" + cols[ 0 ] );
			final Board board = gson.fromJson( json, Board.class );
			boards.add( board );

		} else {
			
			List< String > params = new ArrayList<>();
			
			if ( cols[ 1 ] != null ) {
				// Only the name is URL-encoded, using the one-argument URLEncoder.encode with the
				// platform default charset. The type is appended as given.
				params.add( "name=" + URLEncoder.encode( cols[ 1 ].toString() ) );
			}

			if ( cols[ 2 ] != null ) {
				params.add( "type=" + cols[ 2 ] );
			}
			
			int startAt = 0;
			ResultBoard result;
			do {
				// startAt advances by the number of boards actually received, not by maxResults.
				// If the server caps a page at 50, the next request starts at 50 and no board is
				// skipped. The loop stops once a page reports isLast.
				String json = executeAgileGetMethod( conn, "/board?maxResults=1000&startAt=" + startAt + filter2str( params ) );
				result = gson.fromJson( json, ResultBoard.class );
				
				boards.addAll( Arrays.asList( result.values ) );
				
				startAt += result.values.length;
				
			} while ( !result.isLast );
		}
		
		for ( Board b : boards ) {
			rs.addRow( b.id, b.name, b.type );
		}
		
		return rs;
	}


	public static ResultSet getBoardBacklogIssues( Connection conn, Object[] cols, SimpleResultSet rs )
		
		throws SQLException {

		Gson gson = new GsonBuilder().create();

		// The backlog belongs to a board, so a query without BOARDID fails before any request is
		// made.
		if ( cols[ 0 ] == null ) {
			throw new SQLException( "AGILE.BOARDBACKLOGISSUES: Missing board id" );
		}

		int startAt = 0;
		while ( true ) {
			String json = executeAgileGetMethod( conn, "/board/" + cols[ 0 ] + "/backlog?startAt=" + startAt + "&maxResults=10000&fields=id" );
			final ResultBoardIssues result = gson.fromJson( json, ResultBoardIssues.class );

			// A non-numeric board id throws NumberFormatException here, after the first request
			// has already been sent.
			final long boardId = Long.parseLong( cols[ 0 ].toString() );
			for ( final Issue i : result.issues ) {
				rs.addRow( boardId, i.id );
			}
			
			// Example: a backlog of 120 issues arrives in one page. The second request, at
			// startAt=120, returns nothing and ends the loop, so each query costs one request more
			// than the pages that hold data.
			if ( result.issues.length == 0 ) {
				break;

			} else {
				startAt += result.issues.length;
			}
		}
		
		return rs;
	}
	

	public static ResultSet getBoardIssues( Connection conn, Object[] cols, SimpleResultSet rs )
		
		throws SQLException {

		Gson gson = new GsonBuilder().create();

		if ( cols[ 0 ] == null ) {
			throw new SQLException( "AGILE.BOARDISSUES: Missing board id" );
		}

		int startAt = 0;
		while ( true ) {
			// Uses the same empty-page paging as the backlog, over every issue of the board rather
			// than only its backlog.
			String json = executeAgileGetMethod( conn, "/board/" + cols[ 0 ] + "/issue?startAt=" + startAt + "&maxResults=10000&fields=id" );
			final ResultBoardIssues result = gson.fromJson( json, ResultBoardIssues.class );

			final long boardId = Long.parseLong( cols[ 0 ].toString() );
			for ( final Issue i : result.issues ) {
				rs.addRow( boardId, i.id );
			}
			
			if ( result.issues.length == 0 ) {
				break;

			} else {
				startAt += result.issues.length;
			}
		}
		
		return rs;
	}
	
	
	public static ResultSet getBoardEpics( Connection conn, Object[] cols, SimpleResultSet rs )
		
		throws SQLException {

		List< Epic > epics = new ArrayList<>();
		Gson gson = new GsonBuilder().create();

		if ( cols[ 0 ] == null ) {
			throw new SQLException( "AGILE.BOARDEPICS: Missing board id" );
		}

		// cols[1] is the epic ID. When it is given, only that epic is fetched and the DONE filter
		// is not sent.
		if ( cols[ 1 ] != null ) {
			
			String json = executeAgileGetMethod( conn, "/board/" + cols[ 0 ] + "/epic/" + cols[ 1 ] );
			final Epic epic = gson.fromJson( json, Epic.class );
			epics.add( epic );

		} else {
			
			final List< String > params = new ArrayList<>();

			// cols[4] is the DONE column of BOARDEPICS, passed on as the done= query filter.
			if ( cols[ 4 ] != null ) {
				params.add( "done=" + cols[ 4 ] );
			}
			
			int startAt = 0;
			ResultEpic result;
			do {
				String json = executeAgileGetMethod( conn, "/board/" + cols[ 0 ] + "/epic?startAt=" + startAt + "&maxResults=10000" + filter2str( params ) );
				result = gson.fromJson( json, ResultEpic.class );
				
				epics.addAll( Arrays.asList( result.values ) );
				
				startAt += result.values.length;
				
			} while ( !result.isLast );
		}

		// Every row gets the requested board id, because the epic JSON is not read for a board of
		// its own.
		final long boardId = Long.parseLong( cols[ 0 ].toString() );
		for ( final Epic e : epics ) {
			rs.addRow( boardId, e.id, e.name, e.summary, e.done );
		}
		
		return rs;
	}


	public static ResultSet getBoardEpicIssues( Connection conn, Object[] cols, SimpleResultSet rs )
		
		throws SQLException {

		Gson gson = new GsonBuilder().create();

		if ( cols[ 0 ] == null ) {
			throw new SQLException( "AGILE.BOARDEPICISSUES: Missing board id" );
		}

		// The issue path needs both ids, so either missing one fails the query before any request
		// is made.
		if ( cols[ 1 ] == null ) {
			throw new SQLException( "AGILE.BOARDEPICISSUES: Missing epic id" );
		}

		int startAt = 0;
		while ( true ) {

			String json = executeAgileGetMethod( conn, "/board/" + cols[ 0 ] + "/epic/" + cols[ 1 ] + "/issue" +
							       "?startAt=" + startAt + "&maxResults=10000&fields=id" );
			final ResultBoardIssues result = gson.fromJson( json, ResultBoardIssues.class );

			final long boardId = Long.parseLong( cols[ 0 ].toString() );
			final long epicId = Long.parseLong( cols[ 1 ].toString() );
			for ( final Issue i : result.issues ) {
				rs.addRow( boardId, epicId, i.id );
			}
			
			// Issue pages carry no isLast flag, so the loop stops on the first empty page.
			if ( result.issues.length == 0 ) {
				break;

			} else {
				startAt += result.issues.length;
			}
		}
		
		return rs;
	}
	
	
	public static ResultSet getBoardVersions( Connection conn, Object[] cols, SimpleResultSet rs )
		
		throws SQLException {

		List< Version > versions = new ArrayList<>();
		Gson gson = new GsonBuilder().create();

		if ( cols[ 0 ] == null ) {
			throw new SQLException( "AGILE.BOARDVERSIONS: Missing board id" );
		}

		List< String > params = new ArrayList<>();

		// cols[6] is the RELEASED column of BOARDVERSIONS, sent as the released= filter. The other
		// columns are not used to narrow the request.
		if ( cols[ 6 ] != null ) {
			params.add( "released=" + cols[ 6 ] );
		}
			
		final long boardId = Long.parseLong( cols[ 0 ].toString() );
		
		int startAt = 0;
		ResultVersion result;
		do {
			String json = executeAgileGetMethod( conn, "/board/" + cols[ 0 ] + "/version?startAt=" + startAt + "&maxResults=10000" + filter2str( params ) );
			result = gson.fromJson( json, ResultVersion.class );
				
			versions.addAll( Arrays.asList( result.values ) );
				
			startAt += result.values.length;
			
		} while ( !result.isLast );
		
		for ( final Version v : versions ) {
			Date releaseDate = null;
			// A missing release date stays NULL. A text that does not match the format also ends
			// up NULL, through toDate.
			if ( v.releaseDate != null ) {
				releaseDate = toDate( v.releaseDate );
			}
			rs.addRow( boardId, v.id, v.name, v.projectId, v.description, v.archived, v.released, releaseDate );
		}
		
		return rs;
	}
	

	public static ResultSet getSprints( Connection conn, Object[] cols, SimpleResultSet rs )
		
		throws SQLException {

		List< Sprint > sprints = new ArrayList<>();
		Gson gson = new GsonBuilder().create();

		// boardId is set only in the board branch, so rows fetched by sprint id carry a NULL
		// BOARDID. A given sprint id (cols[1]) takes precedence over the board id.
		Long boardId = null;
		if ( cols[ 1 ] != null ) {

			String json = executeAgileGetMethod( conn, "/sprint/" + cols[ 1 ] );
			final Sprint sprint = gson.fromJson( json, Sprint.class );
			sprints.add( sprint );
			
		} else if ( cols[ 0 ] != null ) {
			List< String > params = new ArrayList<>();
			
			// cols[3] is the STATE column of BOARDSPRINTS, sent as the state= filter.
			if ( cols[ 3 ] != null ) {
				params.add( "state=" + cols[ 3 ] );
			}

			boardId = Long.parseLong( cols[ 0 ].toString() );

			int startAt = 0;
			ResultSprint result;
			do {
				String json = executeAgileGetMethod( conn, "/board/" + boardId + "/sprint?startAt=" + startAt +
								     "&maxResults=10000" + filter2str( params ) );
				result = gson.fromJson( json, ResultSprint.class );
				
				sprints.addAll( Arrays.asList( result.values ) );
				
				startAt += result.values.length;
				
			} while ( !result.isLast );

		} else {
			throw new SQLException( "BOARDSPRINTS: Missing board or sprint id." );
		}

			
		for ( final Sprint s : sprints ) {
			// toDate returns null for a null text, so sprints without start, end or completion
			// dates yield NULL columns.
			rs.addRow( boardId, s.id, s.name, s.state, toDate( s.startDate ),
				   toDate( s.endDate ), toDate( s.completeDate ) );
		}
		
		return rs;
	}
	
	
	public static ResultSet getBoardSprintIssues( Connection conn, Object[] cols, SimpleResultSet rs )
		
		throws SQLException {

		Gson gson = new GsonBuilder().create();
		// Only the sprint id is required. The board id merely chooses between the board-scoped and
		// the plain sprint issue paths.
		if ( cols[ 1 ] == null ) {
			throw new SQLException( "AGILE.BOARDSPRINTISSUES: Missing sprint id" );
		}

		int startAt = 0;
		while ( true ) {
			
			String url = null;
			if ( cols[ 0 ] != null ) {
				url = "/board/" + cols[ 0 ] + "/sprint/" + cols[ 1 ] + "/issue?startAt=" + startAt + 
					"&maxResults=10000&fields=id";
			} else {
				url = "/sprint/" + cols[ 1 ] + "/issue?startAt=" + startAt + 
					"&maxResults=10000&fields=id";
			}
			
			String json = executeAgileGetMethod( conn, url );
			final ResultBoardIssues result = gson.fromJson( json, ResultBoardIssues.class );

			// Rows from the plain sprint path get a NULL BOARDID.
			final Long boardId = cols[ 0 ] == null ? null : Long.parseLong( cols[ 0 ].toString() );
			final long sprintId = Long.parseLong( cols[ 1 ].toString() );
			for ( final Issue i : result.issues ) {
				rs.addRow( boardId, sprintId, i.id );
			}
			
			if ( result.issues.length == 0 ) {
				break;

			} else {
				startAt += result.issues.length;
			}
		}
		
		return rs;
	}
	

	/**
	 * Converts the parsed instant to java.sql.Date through its epoch milliseconds.
	 */
	private static Date toDate( String dateTxt ) {

		if ( dateTxt == null ) {
			return null;
		}

		try {
			// SimpleDateFormat keeps parse state inside the instance, so concurrent queries
			// sharing sdf without the lock could produce wrong dates or exceptions.
			synchronized ( sdf ) {
				return new Date( sdf.parse( dateTxt ).getTime() );
			}

		} catch ( ParseException e ) {

			// The error is logged and the value becomes NULL, so one malformed date does not fail
			// the whole query.
			log.error( e.getMessage() );
			return null;
		}
	}

	
	/**
	 * Joins the filters with & and prefixes one more & so the result can follow an existing query
	 * string. Example: [name=x, type=scrum] gives "&name=x&type=scrum". An empty list gives an
	 * empty string.
	 */
	private static String filter2str( List< String > params ) {
		
		String filter  = "";
		for ( String param : params ) {
			if ( !filter.isEmpty() ) {
				filter += "&";
			}
			
			filter += param;
		}
		
		if ( !filter.isEmpty() ) {
			filter = "&" + filter;
		}

		return filter;
	}


	/**
	 * Mirrors the paging fields of the JSON responses. Gson fills fields by name and leaves absent
	 * ones at 0, false or null.
	 */
	static class Pagination {

		int maxResults;
			
		int startAt;

		int total;
	}
	
	
	/**
	 * isLast is what ends the do-while paging loops. A response without it leaves it false.
	 */
	static class PaginationWithLast extends Pagination {
			
		boolean isLast;
	}


	static class ResultBoard extends PaginationWithLast {

		Board[] values;
	}
		
	
	static class Board {
			
		long id;

		String name;

		String type;

		String self;
	}
		
	
	/**
	 * This response type has no isLast, which is why the issue loops stop on an empty page
	 * instead.
	 */
	static class ResultBoardIssues extends Pagination {

		Issue[] issues;
	}
		
	
	static class Issue {
			
		long id;
	}
		
	
	static class ResultEpic extends PaginationWithLast {
		
		Epic[] values;
	}
		
	
	static class Epic { 
			
		long id; 

		String name;

		String summary; 

		boolean done; 
	}

	
	/**
	 * releaseDate is kept as text and converted to a SQL date only when the row is built.
	 */
	static class Version { 

		long id;
			
		long projectId;
			
		String name;
			
		String description;
			
		boolean archived;
			
		boolean released;

		String releaseDate;
	}

		
	static class ResultVersion extends PaginationWithLast {
		
		Version[] values;
	}
	

	/**
	 * The three dates are kept as text so that toDate can turn each into a SQL date or NULL.
	 */
	static class Sprint { 
		long id; 
		String state; 
		String name; 
		String startDate; 
		String endDate; 
		String completeDate; 
		long originBoardId; 
	}
	

	static class ResultSprint extends PaginationWithLast{
		Sprint[] values; 
	}
}
