/*
 * Describes the Zephyr plugin's database tables as Java objects for JDBC queries. Each inner class
 * extending ZephyrDBTable is one table, each nested column class gives one column's SQL type name,
 * and a public field of the same name holds the single instance. The static instance $ builds
 * every table once. Field initializers run in declaration order, so a table or column built from
 * another field (CYCLE_FOLDER, FROM_DATE, TO_DATE) must be declared after that field. A few tables
 * change values: timestamp columns turn stored numbers into Timestamp objects on output, and
 * ATTACHMENT and CHANGE_ZJEITEM rewrite whole rows in transformRecord.
 */
package expert.marketplace.jira.zephyr.db;

import com.norlafen.jira.jdbc.PluginUtils;
import com.norlafen.jira.jdbc.db.JiraDB;

import expert.marketplace.jira.zephyr.schema.ZephyrSchema;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

/***
 * The Zephyr Database Schema.
 * It provides each of the Zephyr schema tables a java table representation for querying via JDBC.
 * It exposes Zephyr schema tables as a field in ZephyrDB class and exposes columns of a Zephyr schema table as 
 * fields in the corresponding ZephyrSchemaTable representation.  
 *
 */
public class ZephyrDB extends JiraDB {
	
	// Timestamp column stored as epoch millis, bound to an explicitly given table
	class ZephyrDBColumnTimeStampBigint extends JiraDBTable.JiraDBColumn {
		/**
		 * Column that reads a numeric column value as epoch milliseconds and returns it as a
		 * Timestamp. Unlike the nested copy inside ZephyrDBTable, it takes its owning table as an
		 * argument, so it can be attached to any JiraDBTable instance.
		 */
		public ZephyrDBColumnTimeStampBigint(JiraDBTable table, String typeName) {
			// JiraDBColumn is an inner class of JiraDBTable, so its constructor needs an enclosing
			// table instance; the qualified form table.super(...) passes the given table as that
			// instance.
			table.super(typeName);
		}
		@Override
		public Object outputTransform(Connection conn, Object input) {
			// A SQL NULL stays null instead of becoming a Timestamp, which also keeps the toString
			// call below from running on null.
			if (input == null) { return null; }
			// The value is parsed from its decimal text, so a Long, BigDecimal or numeric String
			// all work; for example 1500 becomes a Timestamp 1500 milliseconds after the epoch.
			// Text that is not a whole number throws NumberFormatException.
			return new Timestamp(new Long(input.toString()));
		}
	}
	
	/**
	 * Shared instance that holds every table object. Building it runs all table and column field
	 * initializers below, in the order they are declared.
	 */
	public static final ZephyrDB $ = new ZephyrDB();

	@Override
	public String getAOPrefix() {
		// Fixed prefix string that the JiraDB base class asks for through this override; it is
		// returned unchanged and is the same for every table in this schema.
		return "AO_7DEABF_";
	}

	@Override
	public Class<?> getSchemaClass() {
		// Hands the base class the companion ZephyrSchema class for this database.
		return ZephyrSchema.class;
	}
	
	public String getSchemaName() {
		// Schema name that every ZephyrDBTable reports, through the delegating method inside
		// ZephyrDBTable.
		return "ZEPHYR";
	}
	
	/**
	 * Base class for all tables here. Because it is an inner class, each table is bound to the
	 * ZephyrDB instance that created it, which is what lets getSchemaName reach the outer object.
	 */
	public class ZephyrDBTable extends JiraDBTable {
		public String getSchemaName() {
			// Qualified this reaches the enclosing ZephyrDB, so every table reports the same
			// schema name as the database object.
			return ZephyrDB.this.getSchemaName();
		}
		
		/**
		 * Every table class in this file inherits this nested class, so its short name
		 * ZephyrDBColumnTimeStampBigint inside a table body resolves here, not to the outer class
		 * of the same name. The column's enclosing instance is then the table that declares it.
		 */
		class ZephyrDBColumnTimeStampBigint extends JiraDBColumn {
			public ZephyrDBColumnTimeStampBigint(String typeName) {
				super(typeName);
			}
			@Override
			public Object outputTransform(Connection conn, Object input) {
				if (input == null) { return null; }
				// Same conversion as the outer class: the value's decimal text is read as
				// milliseconds since the epoch; for example 0 becomes the epoch itself.
				return new Timestamp(new Long(input.toString()));
			}			
		}
	};
	
	/**
	 * Column fields are declared in alphabetical order. ATTACHMENT and CHANGE_ZJEITEM index row
	 * arrays by declaration order, so reordering fields in those tables changes which value each
	 * index refers to.
	 */
	public class CYCLE extends ZephyrDBTable {
		public class BUILD extends JiraDBColumn { 
			public BUILD() {
				super("VARCHAR");
			}
		}
		public final BUILD BUILD = new BUILD();
		
		public class CREATED_BY extends JiraDBColumnUserKey { 
			public CREATED_BY() {
				super("VARCHAR");
			}
		}
		public final CREATED_BY CREATED_BY = new CREATED_BY();
		
		public class DATE_CREATED extends JiraDBColumn { 
			public DATE_CREATED() {
				super("TIMESTAMP");
			}
		}
		public final DATE_CREATED DATE_CREATED = new DATE_CREATED();
		
		public class DESCRIPTION extends JiraDBColumn { 
			public DESCRIPTION() {
				super("VARCHAR");
			}
		}
		public final DESCRIPTION DESCRIPTION = new DESCRIPTION();
		
		/**
		 * END_DATE and START_DATE are declared with type name TIMESTAMP but use the
		 * numeric-to-Timestamp column, so their stored values are read as millisecond counts.
		 * DATE_CREATED and MODIFIED_DATE use the plain column and are returned without that
		 * conversion.
		 */
		public class END_DATE extends ZephyrDBColumnTimeStampBigint { 
			public END_DATE() {
				super("TIMESTAMP");
			}
		}
		public final END_DATE END_DATE = new END_DATE();
		
		public class ENVIRONMENT extends JiraDBColumn { 
			public ENVIRONMENT() {
				super("VARCHAR");
			}
		}
		public final ENVIRONMENT ENVIRONMENT = new ENVIRONMENT();
		
		public class ID extends JiraDBColumn { 
			public ID() {
				super("INTEGER", true);
			}
		}
		public final ID ID = new ID();
		
		public class MODIFIED_BY extends JiraDBColumnUserKey { 
			public MODIFIED_BY() {
				super("VARCHAR");
			}
		}
		public final MODIFIED_BY MODIFIED_BY = new MODIFIED_BY();
		
		public class MODIFIED_DATE extends JiraDBColumn { 
			public MODIFIED_DATE() {
				super("TIMESTAMP");
			}
		}
		public final MODIFIED_DATE MODIFIED_DATE = new MODIFIED_DATE();
		
		public class NAME extends JiraDBColumn { 
			public NAME() {
				super("VARCHAR");
			}
		}
		public final NAME NAME = new NAME();
		
		public class ORDER_ID extends JiraDBColumn { 
			public ORDER_ID() {
				super("INTEGER");
			}
		}
		public final ORDER_ID ORDER_ID = new ORDER_ID();
		
		public class PROJECT_ID extends JiraDBColumn { 
			public PROJECT_ID() {
				super("BIGINT", true);
			}
		}
		public final PROJECT_ID PROJECT_ID = new PROJECT_ID();

		public class SPRINT_ID extends JiraDBColumn { 
			public SPRINT_ID() {
				super("BIGINT", true);
			}
		}
		public final SPRINT_ID SPRINT_ID = new SPRINT_ID();

		public class START_DATE extends ZephyrDBColumnTimeStampBigint { 
			public START_DATE() {
				super("TIMESTAMP");
			}
		}
		public final START_DATE START_DATE = new START_DATE();

		public class VERSION_ID extends JiraDBColumn { 
			public VERSION_ID() {
				super("BIGINT", true);
			}
		}
		public final VERSION_ID VERSION_ID = new VERSION_ID();
	};
	
	/**
	 * Declared final, like TEST_STEP_CF; the other table fields are not final and could be
	 * reassigned after construction.
	 */
	public final CYCLE CYCLE = new CYCLE();

	public class FOLDER extends ZephyrDBTable {
		public class CREATED_BY extends JiraDBColumnUserKey { 
			public CREATED_BY() {
				super("VARCHAR");
			}
		}
		public final CREATED_BY CREATED_BY = new CREATED_BY();
		
		public class DATE_CREATED extends JiraDBColumn { 
			public DATE_CREATED() {
				super("TIMESTAMP");
			}
		}
		public final DATE_CREATED DATE_CREATED = new DATE_CREATED();
		
		public class DESCRIPTION extends JiraDBColumn { 
			public DESCRIPTION() {
				super("VARCHAR");
			}
		}
		public final DESCRIPTION DESCRIPTION = new DESCRIPTION();
		
		public class ID extends JiraDBColumn { 
			public ID() {
				super("INTEGER", true);
			}
		}
		public final ID ID = new ID();
		
		public class MODIFIED_BY extends JiraDBColumnUserKey { 
			public MODIFIED_BY() {
				super("VARCHAR");
			}
		}
		public final MODIFIED_BY MODIFIED_BY = new MODIFIED_BY();
		
		public class MODIFIED_DATE extends JiraDBColumn { 
			public MODIFIED_DATE() {
				super("TIMESTAMP");
			}
		}
		public final MODIFIED_DATE MODIFIED_DATE = new MODIFIED_DATE();
		
		public class NAME extends JiraDBColumn { 
			public NAME() {
				super("VARCHAR");
			}
		}
		public final NAME NAME = new NAME();
		
		public class ORDER_ID extends JiraDBColumn { 
			public ORDER_ID() {
				super("INTEGER");
			}
		}
		public final ORDER_ID ORDER_ID = new ORDER_ID();		
	};
	
	/**
	 * Must stay above CYCLE_FOLDER: that table's field initializers read FOLDER's columns, and a
	 * field declared later would still be null when they run.
	 */
	public FOLDER FOLDER = new FOLDER();

	public class FOLDER_CYCLE_MAPPING extends ZephyrDBTable {
		public class CREATED_BY extends JiraDBColumnUserKey { 
			public CREATED_BY() {
				super("VARCHAR");
			}
		}
		public final CREATED_BY CREATED_BY = new CREATED_BY();
		
		public class CYCLE_ID extends JiraDBColumn { 
			public CYCLE_ID() {
				super("INTEGER", true);
			}
		}
		public final CYCLE_ID CYCLE_ID = new CYCLE_ID();
		
		public class DATE_CREATED extends JiraDBColumn { 
			public DATE_CREATED() {
				super("TIMESTAMP");
			}
		}
		public final DATE_CREATED DATE_CREATED = new DATE_CREATED();
		
		public class FOLDER_ID extends JiraDBColumn { 
			public FOLDER_ID() {
				super("INTEGER", true);
			}
		}
		public final FOLDER_ID FOLDER_ID = new FOLDER_ID();
		
		public class ID extends JiraDBColumn { 
			public ID() {
				super("INTEGER", true);
			}
		}
		public final ID ID = new ID();
		
		public class PROJECT_ID extends JiraDBColumn { 
			public PROJECT_ID() {
				super("BIGINT", true);
			}
		}
		public final PROJECT_ID PROJECT_ID = new PROJECT_ID();
		
		public class SPRINT_ID extends JiraDBColumn { 
			public SPRINT_ID() {
				super("BIGINT", true);
			}
		}
		public final SPRINT_ID SPRINT_ID = new SPRINT_ID();
		
		public class VERSION_ID extends JiraDBColumn { 
			public VERSION_ID() {
				super("BIGINT");
			}
		}
		public final VERSION_ID VERSION_ID = new VERSION_ID();
	};
	
	/**
	 * Must also stay above CYCLE_FOLDER, which reads its CYCLE_ID and FOLDER_ID columns while
	 * being built.
	 */
	public FOLDER_CYCLE_MAPPING FOLDER_CYCLE_MAPPING = new FOLDER_CYCLE_MAPPING();

	/***
	 * The following is an utility table used to report Zephyr cycles by Zephyr folders.
	 * Each row of this table is a pair of rows one from FOLDER_CYCLE_MAPPING table and the other from
	 * the FOLDER Table. 
	 * 
	 */
	public class CYCLE_FOLDER extends ZephyrDBTable {
		/**
		 * CYCLE_FOLDER declares no columns of its own. Each field points at the column object
		 * already held by FOLDER_CYCLE_MAPPING or FOLDER, so the joined table exposes one mapping
		 * column, CYCLE_ID, plus the folder columns.
		 */
		public FOLDER_CYCLE_MAPPING.CYCLE_ID CYCLE_ID = FOLDER_CYCLE_MAPPING.CYCLE_ID;
		public FOLDER.CREATED_BY CREATED_BY = FOLDER.CREATED_BY;
		public FOLDER.DATE_CREATED DATE_CREATED = FOLDER.DATE_CREATED;
		public FOLDER.DESCRIPTION DESCRIPTION = FOLDER.DESCRIPTION;
		public FOLDER.ID ID = FOLDER.ID;
		public FOLDER.MODIFIED_BY MODIFIED_BY = FOLDER.MODIFIED_BY;
		public FOLDER.MODIFIED_DATE MODIFIED_DATE = FOLDER.MODIFIED_DATE;
		public FOLDER.NAME NAME = FOLDER.NAME;
		/**
		 * The field name ODER_ID differs from the column class it points to, FOLDER.ORDER_ID; code
		 * that looks the field up by name must use ODER_ID.
		 */
		public FOLDER.ORDER_ID ODER_ID = FOLDER.ORDER_ID;
		
		@Override
		protected String getQuery() {			
			// Joins each mapping row to the folder whose ID equals the mapping's FOLDER_ID, so a
			// folder linked to three cycles yields three rows that differ in CYCLE_ID. The table
			// and column objects are turned into SQL text by string concatenation. The text ends
			// with WHERE and a space, so a condition has to be appended before the statement is
			// valid SQL.
			return "SELECT " + getSelectColumns() + " FROM " + FOLDER_CYCLE_MAPPING + " JOIN " + FOLDER + " ON " + FOLDER.ID + "=" + FOLDER_CYCLE_MAPPING.FOLDER_ID + " WHERE ";
		}		
	}
	/**
	 * Built after FOLDER and FOLDER_CYCLE_MAPPING, so every column reference in the class is
	 * non-null when its initializers run.
	 */
	public CYCLE_FOLDER CYCLE_FOLDER = new CYCLE_FOLDER();
	
	public class CUSTOM_FIELD extends ZephyrDBTable {
		public class ALIAS_NAME extends JiraDBColumn { 
			public ALIAS_NAME() {
				super("VARCHAR");
			}
		}
		public final ALIAS_NAME ALIAS_NAME = new ALIAS_NAME();
		
		public class CREATED_BY extends JiraDBColumnUserKey { 
			public CREATED_BY() {
				super("VARCHAR");
			}
		}
		public final CREATED_BY CREATED_BY = new CREATED_BY();
		
		public class CREATED_ON extends JiraDBColumn { 
			public CREATED_ON() {
				super("TIMESTAMP");
			}
		}
		public final CREATED_ON CREATED_ON = new CREATED_ON();
		
		public class CUSTOM_FIELD_TYPE extends JiraDBColumn { 
			public CUSTOM_FIELD_TYPE() {
				super("VARCHAR");
			}
		}
		public final CUSTOM_FIELD_TYPE CUSTOM_FIELD_TYPE = new CUSTOM_FIELD_TYPE();
		
			
		public class DEFAULT_VALUE extends JiraDBColumn { 
			public DEFAULT_VALUE() {
				super("VARCHAR");
			}
		}
		public final DEFAULT_VALUE DEFAULT_VALUE = new DEFAULT_VALUE();
		
		public class DESCRIPTION extends JiraDBColumn { 
			public DESCRIPTION() {
				super("VARCHAR");
			}
		}
		public final DESCRIPTION DESCRIPTION = new DESCRIPTION();
		
		public class DISPLAY_FIELD_TYPE extends JiraDBColumn { 
			public DISPLAY_FIELD_TYPE() {
				super("VARCHAR");
			}
		}
		public final DISPLAY_FIELD_TYPE DISPLAY_FIELD_TYPE = new DISPLAY_FIELD_TYPE();
		
		public class DISPLAY_NAME extends JiraDBColumn { 
			public DISPLAY_NAME() {
				super("VARCHAR");
			}
		}
		public final DISPLAY_NAME DISPLAY_NAME = new DISPLAY_NAME();
		
		public class ID extends JiraDBColumn { 
			public ID() {
				super("INTEGER", true);
			}
		}
		public final ID ID = new ID();
		
		public class IS_ACTIVE extends JiraDBColumn { 
			public IS_ACTIVE() {
				super("BOOLEAN");
			}
		}
		public final IS_ACTIVE IS_ACTIVE = new IS_ACTIVE();
		
		public class MODIFIED_BY extends JiraDBColumnUserKey { 
			public MODIFIED_BY() {
				super("VARCHAR");
			}
		}
		public final MODIFIED_BY MODIFIED_BY = new MODIFIED_BY();
		
		public class MODIFIED_ON extends JiraDBColumn { 
			public MODIFIED_ON() {
				super("TIMESTAMP");
			}
		}
		public final MODIFIED_ON MODIFIED_ON = new MODIFIED_ON();
		
		public class NAME extends JiraDBColumn { 
			public NAME() {
				super("VARCHAR");
			}
		}
		public final NAME NAME = new NAME();
		
		public class PROJECT_ID extends JiraDBColumn { 
			public PROJECT_ID() {
				super("BIGINT");
			}
		}
		public final PROJECT_ID PROJECT_ID = new PROJECT_ID();
		
		public class ZFJENTITY_TYPE extends JiraDBColumn { 
			public ZFJENTITY_TYPE() {
				super("VARCHAR");
			}
		}
		public final ZFJENTITY_TYPE ZFJENTITY_TYPE = new ZFJENTITY_TYPE();

	}
	public CUSTOM_FIELD CUSTOM_FIELD = new CUSTOM_FIELD();

	/**
	 * Value columns are split by SQL type (TIMESTAMP, CLOB, DOUBLE, VARCHAR), and CUSTOM_FIELD_ID
	 * and EXECUTION_ID carry the keys. TEST_STEP_CF below repeats this layout, with TEST_STEP_ID
	 * in place of EXECUTION_ID.
	 */
	public class EXECUTION_CF extends ZephyrDBTable {
		public class CUSTOM_FIELD_ID extends JiraDBColumn { 
			public CUSTOM_FIELD_ID() {
				super("INTEGER", true);
			}
		}
		public final CUSTOM_FIELD_ID CUSTOM_FIELD_ID = new CUSTOM_FIELD_ID();
		
		public class DATE_VALUE extends JiraDBColumn { 
			public DATE_VALUE() {
				super("TIMESTAMP");
			}
		}
		public final DATE_VALUE DATE_VALUE = new DATE_VALUE();
		
		public class EXECUTION_ID extends JiraDBColumn { 
			public EXECUTION_ID() {
				super("INTEGER", true);
			}
		}
		public final EXECUTION_ID EXECUTION_ID = new EXECUTION_ID();
		
		public class ID extends JiraDBColumn { 
			public ID() {
				super("INTEGER", true);
			}
		}
		public final ID ID = new ID();
		
		public class LARGE_VALUE extends JiraDBColumn { 
			public LARGE_VALUE() {
				super("CLOB");
			}
		}
		public final LARGE_VALUE LARGE_VALUE = new LARGE_VALUE();
		
		public class NUMBER_VALUE extends JiraDBColumn { 
			public NUMBER_VALUE() {
				super("DOUBLE");
			}
		}
		public final NUMBER_VALUE NUMBER_VALUE = new NUMBER_VALUE();

		public class SELECTED_OPTIONS extends JiraDBColumn { 
			public SELECTED_OPTIONS() {
				super("VARCHAR");
			}
		}
		public final SELECTED_OPTIONS SELECTED_OPTIONS = new SELECTED_OPTIONS();

		public class STRING_VALUE extends JiraDBColumn { 
			public STRING_VALUE() {
				super("VARCHAR");
			}
		}
		public final STRING_VALUE STRING_VALUE = new STRING_VALUE();

	}
	public EXECUTION_CF EXECUTION_CF = new EXECUTION_CF();

	public class CUSTOM_FIELD_OPTION extends ZephyrDBTable {
		public class CUSTOM_FIELD_ID extends JiraDBColumn { 
			public CUSTOM_FIELD_ID() {
				super("INTEGER", true);
			}
		}
		public final CUSTOM_FIELD_ID CUSTOM_FIELD_ID = new CUSTOM_FIELD_ID();

		public class ID extends JiraDBColumn { 
			public ID() {
				super("INTEGER", true);
			}
		}
		public final ID ID = new ID();
		
		public class IS_DISABLED extends JiraDBColumn { 
			public IS_DISABLED() {
				super("BOOLEAN");
			} 
		}
		public final IS_DISABLED IS_DISABLED = new IS_DISABLED();

		public class OPTION_VALUE extends JiraDBColumn { 
			public OPTION_VALUE() {
				super("VARCHAR");
			}
		}
		public final OPTION_VALUE OPTION_VALUE = new OPTION_VALUE();

		public class PARENT_OPTION_ID extends JiraDBColumn { 
			public PARENT_OPTION_ID() {
				super("BIGINT");
			}
		}
		public final PARENT_OPTION_ID PARENT_OPTION_ID = new PARENT_OPTION_ID();

		public class SEQUENCE extends JiraDBColumn { 
			public SEQUENCE() {
				super("INTEGER");
			}
		}
		public final SEQUENCE SEQUENCE = new SEQUENCE();
	}
	public CUSTOM_FIELD_OPTION CUSTOM_FIELD_OPTION = new CUSTOM_FIELD_OPTION();

	public class CUSTOM_FIELD_PROJECT extends ZephyrDBTable {
		public class CUSTOM_FIELD_ID extends JiraDBColumn { 
			public CUSTOM_FIELD_ID() {
				super("INTEGER", true);
			}
		}
		public final CUSTOM_FIELD_ID CUSTOM_FIELD_ID = new CUSTOM_FIELD_ID();
		
		public class ID extends JiraDBColumn { 
			public ID() {
				super("INTEGER", true);
			}
		}
		public final ID ID = new ID();
		
		public class IS_ACTIVE extends JiraDBColumn { 
			public IS_ACTIVE() {
				super("BOOLEAN", true);
			}
		}
		public final IS_ACTIVE IS_ACTIVE = new IS_ACTIVE();
		
		public class PROJECT_ID extends JiraDBColumn { 
			public PROJECT_ID() {
				super("BIGINT", true);
			}
		}
		public final PROJECT_ID PROJECT_ID = new PROJECT_ID();
	}
	public CUSTOM_FIELD_PROJECT CUSTOM_FIELD_PROJECT = new CUSTOM_FIELD_PROJECT();

	public class SCHEDULE extends ZephyrDBTable {
		/**
		 * SCHEDULE is given the alias EXECUTION. The same pairing recurs elsewhere: SCHEDULE_ID
		 * columns are aliased EXECUTION_ID, and ATTACHMENT.TYPE maps EXECUTION to SCHEDULE.
		 */
		@Override
		public String getAlias() {
			return "EXECUTION";
		}
		public class ACTUAL_EXECUTION_TIME extends JiraDBColumn { 
			public ACTUAL_EXECUTION_TIME() {
				super("BIGINT");
			}
		}
		public final ACTUAL_EXECUTION_TIME ACTUAL_EXECUTION_TIME = new ACTUAL_EXECUTION_TIME();

		/**
		 * ASSIGNED_TO and EXECUTED_BY are declared as user-key columns. These two names are the
		 * ones CHANGE_ZJEITEM checks before converting old and new values.
		 */
		public class ASSIGNED_TO extends JiraDBColumnUserKey { 
			public ASSIGNED_TO() {
				super("VARCHAR", true);
			}			
		}
		public final ASSIGNED_TO ASSIGNED_TO = new ASSIGNED_TO();

		public class COMMENT extends JiraDBColumn { 
			public COMMENT() {
				super("VARCHAR");
			}
		}
		public final COMMENT COMMENT = new COMMENT();
		
		public class CREATED_BY extends JiraDBColumnUserKey { 
			public CREATED_BY() {
				super("VARCHAR");
			}			
		}
		public final CREATED_BY CREATED_BY = new CREATED_BY();
		
		public class CYCLE_ID extends JiraDBColumn { 
			public CYCLE_ID() {
				super("INTEGER", true);
			}
		}
		public final CYCLE_ID CYCLE_ID = new CYCLE_ID();
		
		public class DATE_CREATED extends JiraDBColumn { 
			public DATE_CREATED() {
				super("TIMESTAMP");
			}
		}
		public final DATE_CREATED DATE_CREATED = new DATE_CREATED();
		
		public class ESTIMATED_TIME extends JiraDBColumn { 
			public ESTIMATED_TIME() {
				super("BIGINT");
			}
		}
		public final ESTIMATED_TIME ESTIMATED_TIME = new ESTIMATED_TIME();
		
		public class EXECUTED_BY extends JiraDBColumnUserKey { 
			public EXECUTED_BY() {
				super("VARCHAR", true);
			}			
		}
		public final EXECUTED_BY EXECUTED_BY = new EXECUTED_BY();
		
		/**
		 * EXECUTED_ON is read as milliseconds, while DATE_CREATED and MODIFIED_DATE in this table
		 * are plain TIMESTAMP columns.
		 */
		public class EXECUTED_ON extends ZephyrDBColumnTimeStampBigint { 
			public EXECUTED_ON() {
				super("TIMESTAMP");
			}
		}
		public final EXECUTED_ON EXECUTED_ON = new EXECUTED_ON();
		
		public class EXECUTION_WORKFLOW_STATUS extends JiraDBColumn { 
			public EXECUTION_WORKFLOW_STATUS() {
				super("VARCHAR");
			}
		}
		public final EXECUTION_WORKFLOW_STATUS EXECUTION_WORKFLOW_STATUS = new EXECUTION_WORKFLOW_STATUS();

		public class FOLDER_ID extends JiraDBColumn { 
			public FOLDER_ID() {
				super("INTEGER", true);
			}
		}
		public final FOLDER_ID FOLDER_ID = new FOLDER_ID();
		
		public class ID extends JiraDBColumn { 
			public ID() {
				super("INTEGER", true);
			}
		}
		public final ID ID = new ID();
		
		public class ISSUE_ID extends JiraDBColumn { 
			public ISSUE_ID() {
				super("BIGINT", true);
			}
		}
		public final ISSUE_ID ISSUE_ID = new ISSUE_ID();
		
		public class LOGGED_TIME extends JiraDBColumn { 
			public LOGGED_TIME() {
				super("BIGINT");
			}
		}
		public final LOGGED_TIME LOGGED_TIME = new LOGGED_TIME();

		public class MODIFIED_BY extends JiraDBColumnUserKey { 
			public MODIFIED_BY() {
				super("VARCHAR");
			}
		}
		public final MODIFIED_BY MODIFIED_BY = new MODIFIED_BY();

		public class MODIFIED_DATE extends JiraDBColumn { 
			public MODIFIED_DATE() {
				super("TIMESTAMP");
			}
		}
		public final MODIFIED_DATE MODIFIED_DATE = new MODIFIED_DATE();

		public class ORDER_ID extends JiraDBColumn { 
			public ORDER_ID() {
				super("INTEGER");
			}
		}
		public final ORDER_ID ORDER_ID = new ORDER_ID();

		public class PROJECT_ID extends JiraDBColumn { 
			public PROJECT_ID() {
				super("BIGINT", true);
			}
		}
		public final PROJECT_ID PROJECT_ID = new PROJECT_ID();

		public class STATUS extends JiraDBColumn { 
			public STATUS() {
				super("VARCHAR", true);
			}			
		}
		public final STATUS STATUS = new STATUS();

		public class VERSION_ID extends JiraDBColumn { 
			public VERSION_ID() {
				super("BIGINT", true);
			}
		}
		public final VERSION_ID VERSION_ID = new VERSION_ID();
	};
	public SCHEDULE SCHEDULE = new SCHEDULE();

	public class SCHEDULE_DEFECT extends ZephyrDBTable {
		public class DEFECT_ID extends JiraDBColumn { 
			public DEFECT_ID() {
				super("BIGINT", true);
			}
		}
		public final DEFECT_ID DEFECT_ID = new DEFECT_ID();

		public class ID extends JiraDBColumn { 
			public ID() {
				super("INTEGER", true);
			}
		}
		public final ID ID = new ID();
		
		public class SCHEDULE_ID extends JiraDBColumn { 
			/**
			 * The stored column is SCHEDULE_ID, but its alias is EXECUTION_ID, matching the
			 * EXECUTION alias of the SCHEDULE table. STEP_RESULT, STEP_DEFECT and CHANGE_ZJEGROUP
			 * do the same.
			 */
			@Override
			public String getAlias() {
				return "EXECUTION_ID";
			}
			public SCHEDULE_ID() {
				super("INTEGER", true);
			}
		}
		public final SCHEDULE_ID SCHEDULE_ID = new SCHEDULE_ID();
		
		/**
		 * The table alias follows the same SCHEDULE-to-EXECUTION renaming as its SCHEDULE_ID
		 * column.
		 */
		@Override
		public String getAlias() {
			return "EXECUTION_DEFECT";
		}

	}
	public SCHEDULE_DEFECT SCHEDULE_DEFECT = new SCHEDULE_DEFECT();
	
	public class TESTSTEP extends ZephyrDBTable {
		/**
		 * The alias TEST_STEP differs from the class name TESTSTEP.
		 */
		@Override
		public String getAlias() {
			return "TEST_STEP";
		}

		public class CREATED_BY extends JiraDBColumnUserKey { 
			public CREATED_BY() {
				super("VARCHAR");
			}
			
		}
		public final CREATED_BY CREATED_BY = new CREATED_BY();

		public class DATA extends JiraDBColumn { 
			public DATA() {
				super("VARCHAR");
			}
		}
		public final DATA DATA = new DATA();

		public class ID extends JiraDBColumn { 
			public ID() {
				super("INTEGER", true);
			}
		}
		public final ID ID = new ID();

		public class ISSUE_ID extends JiraDBColumn { 
			public ISSUE_ID() {
				super("BIGINT", true);
			}
		}
		public final ISSUE_ID ISSUE_ID = new ISSUE_ID();

		public class MODIFIED_BY extends JiraDBColumnUserKey { 
			public MODIFIED_BY() {
				super("VARCHAR");
			}
		}
		public final MODIFIED_BY MODIFIED_BY = new MODIFIED_BY();

		public class ORDER_ID extends JiraDBColumn { 
			public ORDER_ID() {
				super("INTEGER");
			}
		}
		public final ORDER_ID ORDER_ID = new ORDER_ID();
		
		public class RESULT extends JiraDBColumn { 
			public RESULT() {
				super("VARCHAR");
			}
		}
		public final RESULT RESULT = new RESULT();
		
		public class STEP extends JiraDBColumn { 
			public STEP() {
				super("VARCHAR");
			}
		}
		public final STEP STEP = new STEP();
	}
	public TESTSTEP TESTSTEP = new TESTSTEP();
	
	public class ATTACHMENT extends ZephyrDBTable {
		/**
		 * Overwrites the DOWNLOAD_URL slot in place. Whatever that column held before is replaced
		 * on every row, including when ID or FILE_NAME is null: those then appear as the text null
		 * in the link.
		 */
		@Override
		public Object[] transformRecord(Connection conn, Object[] values) throws SQLException { 
			// The indices follow the order in which the columns are declared below: 5 is
			// FILE_NAME, 6 is ID and 9 is DOWNLOAD_URL. Inserting, removing or reordering a column
			// field shifts them, and the link is then built from the wrong values. For ID 12 and
			// file name a.txt, the result is the JIRA base URL followed by
			// "/plugins/servlet/schedule/viewAttachment?id=12&name=a.txt". The file name is URL-encoded.
			values[9] = PluginUtils.getJIRABaseUrl() + "/plugins/servlet/schedule/viewAttachment?id="+values[6]+"&name="+URLEncoder.encode(String.valueOf(values[5]), StandardCharsets.UTF_8);
			// The same array that was passed in is returned, now changed.
			return values;
		}

		public class AUTHOR extends JiraDBColumnUserKey { 
			public AUTHOR() {
				super("VARCHAR");
			}
		}
		public final AUTHOR AUTHOR = new AUTHOR();

		public class COMMENT extends JiraDBColumn { 
			public COMMENT() {
				super("VARCHAR");
			}
			
		}
		public final COMMENT COMMENT = new COMMENT();

		public class DATE_CREATED extends JiraDBColumn { 
			public DATE_CREATED() {
				super("TIMESTAMP");
			}
		}
		public final DATE_CREATED DATE_CREATED = new DATE_CREATED();

		public class ENTITY_ID extends JiraDBColumn { 
			public ENTITY_ID() {
				super("BIGINT", true);
			}
		}
		public final ENTITY_ID ENTITY_ID = new ENTITY_ID();

		public class FILESIZE extends JiraDBColumn { 
			public FILESIZE() {
				super("BIGINT");
			}
		}
		public final FILESIZE FILESIZE = new FILESIZE();
		
		public class FILE_NAME extends JiraDBColumn { 
			public FILE_NAME() {
				super("VARCHAR");
			}
		}
		public final FILE_NAME FILE_NAME = new FILE_NAME();
		
		public class ID extends JiraDBColumn { 
			public ID() {
				super("INTEGER", true);
			}
			
		}
		public final ID ID = new ID();
		
		public class MIMETYPE extends JiraDBColumn { 
			public MIMETYPE() {
				super("VARCHAR");
			}
			
		}
		public final MIMETYPE MIMETYPE = new MIMETYPE();
		
		public class TYPE extends JiraDBColumn { 
			@Override
			public Object inputTransform(Connection conn, Object input) throws SQLException {
				// Changes values going into the database: a value EXECUTION is stored and matched
				// as SCHEDULE, and any other value goes through the base conversion.
				if (input.equals("EXECUTION")) { return "SCHEDULE"; }
				return super.inputTransform(conn, input);
			}
			@Override 
			public Object outputTransform(Connection conn, Object output) {
				// Reverse of inputTransform: a stored SCHEDULE is shown as EXECUTION, so a value
				// written as EXECUTION reads back as EXECUTION. Other values are returned
				// unchanged, without the base output conversion.
				if (output.equals("SCHEDULE")) { return "EXECUTION"; }
				return output;
			}
			public TYPE() {
				super("VARCHAR");
			}
			
		}
		public final TYPE TYPE = new TYPE();
		
		public class DOWNLOAD_URL extends JiraDBColumn { 
			public DOWNLOAD_URL() {
				// Last column in declaration order, so it is index 9 in the row array that
				// transformRecord fills with the built link.
				super("VARCHAR",false,true);
			}
		}
		public DOWNLOAD_URL DOWNLOAD_URL = new DOWNLOAD_URL();
	}
	public ATTACHMENT ATTACHMENT = new ATTACHMENT();

	public class STEP_RESULT extends ZephyrDBTable {
		public class COMMENT extends JiraDBColumn { 
			public COMMENT() {
				super("VARCHAR");
			}
			
		}
		public final COMMENT COMMENT = new COMMENT();

		public class CREATED_BY extends JiraDBColumnUserKey { 
			public CREATED_BY() {
				super("VARCHAR");
			}
			
		}
		public final CREATED_BY CREATED_BY = new CREATED_BY();

		public class EXECUTED_BY extends JiraDBColumnUserKey { 
			public EXECUTED_BY() {
				super("VARCHAR");
			}			
		}
		public final EXECUTED_BY EXECUTED_BY = new EXECUTED_BY();

		public class EXECUTED_ON extends ZephyrDBColumnTimeStampBigint { 
			public EXECUTED_ON() {
				super("TIMESTAMP");
			}
			
		}
		public final EXECUTED_ON EXECUTED_ON = new EXECUTED_ON();

		public class ID extends JiraDBColumn { 
			public ID() {
				super("INTEGER", true);
			}
			
		}
		public final ID ID = new ID();

		public class MODIFIED_BY extends JiraDBColumnUserKey { 
			public MODIFIED_BY() {
				super("VARCHAR");
			}
			
		}
		public final MODIFIED_BY MODIFIED_BY = new MODIFIED_BY();

		public class PROJECT_ID extends JiraDBColumn { 
			public PROJECT_ID() {
				super("BIGINT");
			}
		}
		public final PROJECT_ID PROJECT_ID = new PROJECT_ID();

		public class SCHEDULE_ID extends JiraDBColumn { 
			@Override
			public String getAlias() {
				return "EXECUTION_ID";
			}
			public SCHEDULE_ID() {
				super("INTEGER", true);
			}
		}
		public final SCHEDULE_ID SCHEDULE_ID = new SCHEDULE_ID();

		public class STATUS extends JiraDBColumn { 
			public STATUS() {
				super("VARCHAR");
			}			
		}
		public final STATUS STATUS = new STATUS();

		public class STEP_ID extends JiraDBColumn { 
			public STEP_ID() {
				super("INTEGER");
			}			
		}
		public final STEP_ID STEP_ID = new STEP_ID();

	}
	public STEP_RESULT STEP_RESULT = new STEP_RESULT();

	public class STEP_DEFECT extends ZephyrDBTable {
		public class DEFECT_ID extends JiraDBColumn { 
			public DEFECT_ID() {
				super("INTEGER", true);
			}
			
		}
		public final DEFECT_ID DEFECT_ID = new DEFECT_ID();

		public class ID extends JiraDBColumn { 
			public ID() {
				super("BIGINT", true);
			}
			
		}
		public final ID ID = new ID();

		public class SCHEDULE_ID extends JiraDBColumn { 
			@Override
			public String getAlias() {
				return "EXECUTION_ID";
			}
			public SCHEDULE_ID() {
				super("INTEGER", true);
			}
		}
		public final SCHEDULE_ID SCHEDULE_ID = new SCHEDULE_ID();

		public class STEP_ID extends JiraDBColumn { 
			public STEP_ID() {
				super("INTEGER");
			}			
		}
		public final STEP_ID STEP_ID = new STEP_ID();

		public class STEP_RESULT_ID extends JiraDBColumn { 
			public STEP_RESULT_ID() {
				super("INTEGER", true);
			}			
		}
		public final STEP_RESULT_ID STEP_RESULT_ID = new STEP_RESULT_ID();
	}
	public STEP_DEFECT STEP_DEFECT = new STEP_DEFECT();

	public class CHANGE_ZJEGROUP extends ZephyrDBTable {
		/**
		 * The alias CHANGE_GROUP differs from the class name CHANGE_ZJEGROUP; the items table's
		 * CHANGE_ZJEGROUP_ID column is aliased CHANGE_GROUP_ID to match.
		 */
		@Override
		public String getAlias() {
			return "CHANGE_GROUP";
		}

		public class AUTHOR extends JiraDBColumnUserKey { 
			public AUTHOR() {
				super("VARCHAR");
			}
		}
		public final AUTHOR AUTHOR = new AUTHOR();
		
		/**
		 * CREATED is read as milliseconds and is the column both FROM_DATE and TO_DATE are built
		 * on.
		 */
		public class CREATED extends ZephyrDBColumnTimeStampBigint { 
			public CREATED() {
				super("TIMESTAMP");
			}
		}
		public final CREATED CREATED = new CREATED();
		
		public class CYCLE_ID extends JiraDBColumn { 
			public CYCLE_ID() {
				super("INTEGER", true);
			}
			
		}
		public final CYCLE_ID CYCLE_ID = new CYCLE_ID();

		public class ID extends JiraDBColumn { 
			public ID() {
				super("INTEGER", true);
			}
			
		}
		public final ID ID = new ID();

		public class ISSUE_ID extends JiraDBColumn { 
			public ISSUE_ID() {
				super("INTEGER", true);
			}			
		}
		public final ISSUE_ID ISSUE_ID = new ISSUE_ID();

		public class PROJECT_ID extends JiraDBColumn { 
			public PROJECT_ID() {
				super("BIGINT");
			}
		}
		public final PROJECT_ID PROJECT_ID = new PROJECT_ID();

		public class SCHEDULE_ID extends JiraDBColumn { 
			@Override
			public String getAlias() {
				return "EXECUTION_ID";
			}
			public SCHEDULE_ID() {
				super("INTEGER", true);
			}
			
		}
		public final SCHEDULE_ID SCHEDULE_ID = new SCHEDULE_ID();

		public class ZEPHYR_ENTITY_EVENT extends JiraDBColumn { 
			public ZEPHYR_ENTITY_EVENT() {
				super("VARCHAR", true);
			}
		}
		public final ZEPHYR_ENTITY_EVENT ZEPHYR_ENTITY_EVENT = new ZEPHYR_ENTITY_EVENT();

		public class ZEPHYR_ENTITY_ID extends JiraDBColumn { 
			public ZEPHYR_ENTITY_ID() {
				super("INTEGER");
			}
		}
		public final ZEPHYR_ENTITY_ID ZEPHYR_ENTITY_ID = new ZEPHYR_ENTITY_ID();

		public class ZEPHYR_ENTITY_TYPE extends JiraDBColumn { 
			public ZEPHYR_ENTITY_TYPE() {
				super("VARCHAR", true);
			}
		}
		public final ZEPHYR_ENTITY_TYPE ZEPHYR_ENTITY_TYPE = new ZEPHYR_ENTITY_TYPE();
		
		/**
		 * The constructor passes CREATED, which is declared earlier in this class, so that field
		 * is already set when this initializer runs. Declaring FROM_DATE above CREATED would pass
		 * null.
		 */
		public class FROM_DATE extends JiraDBColumnFromDate { 
			public FROM_DATE() {
				super(CREATED);
			}
			/**
			 * Returns the boundary as a boxed Long millisecond count instead of a converted date
			 * value, which matches CREATED's stored form of milliseconds since the epoch.
			 */
			@Override
			public Object postTransform(long time) { return time; }
		}
		public FROM_DATE FROM_DATE = new FROM_DATE();
		
		public class TO_DATE extends JiraDBColumnToDate { 
			public TO_DATE() {
				// Same rule as FROM_DATE: CREATED must be declared before this field so the
				// constructor receives a non-null column.
				super(CREATED);
			}
			/**
			 * Also keeps the upper bound as a raw millisecond count, so both bounds use the same
			 * units as the stored CREATED values.
			 */
			@Override
			public Object postTransform(long time) { return time; }
		}
		public TO_DATE TO_DATE = new TO_DATE();
	}
	public CHANGE_ZJEGROUP CHANGE_ZJEGROUP = new CHANGE_ZJEGROUP();

	public class CHANGE_ZJEITEM extends ZephyrDBTable {
		@Override
		public String getAlias() {
			return "CHANGE_ITEM";
		}

		/**
		 * The stored name CHANGE_ZJEGROUP_ID is exposed as CHANGE_GROUP_ID, in line with the
		 * CHANGE_GROUP alias of the parent table.
		 */
		public class CHANGE_ZJEGROUP_ID extends JiraDBColumn { 
			@Override
			public String getAlias() {
				return "CHANGE_GROUP_ID";
			}
			public CHANGE_ZJEGROUP_ID() {
				super("INTEGER", true);
			}
			
		}
		public final CHANGE_ZJEGROUP_ID CHANGE_ZJEGROUP_ID = new CHANGE_ZJEGROUP_ID();

		public class ID extends JiraDBColumn { 
			public ID() {
				super("INTEGER", true);
			}
			
		}
		public final ID ID = new ID();

		public class NEW_VALUE extends JiraDBColumn { 
			public NEW_VALUE() {
				super("VARCHAR");
			}
		}
		public final NEW_VALUE NEW_VALUE = new NEW_VALUE();

		public class OLD_VALUE extends JiraDBColumn { 
			public OLD_VALUE() {
				super("VARCHAR");
			}
		}
		public final OLD_VALUE OLD_VALUE = new OLD_VALUE();

		public class ZEPHYR_FIELD extends JiraDBColumn { 
			public ZEPHYR_FIELD() {
				super("VARCHAR");
			}
		}
		public final ZEPHYR_FIELD ZEPHYR_FIELD = new ZEPHYR_FIELD();

		public class ZEPHYR_FIELD_TYPE extends JiraDBColumn { 
			public ZEPHYR_FIELD_TYPE() {
				super("VARCHAR");
			}
		}
		public final ZEPHYR_FIELD_TYPE ZEPHYR_FIELD_TYPE = new ZEPHYR_FIELD_TYPE();
		
		/**
		 * Rewrites user-key changes into user names. With declaration order, index 2 is NEW_VALUE,
		 * 3 is OLD_VALUE and 4 is ZEPHYR_FIELD; reordering the column fields above moves these
		 * slots.
		 */
		@Override
		public Object[] transformRecord(Connection conn, Object[] values) throws SQLException {
			// The cast expects ZEPHYR_FIELD to arrive as a String; any other type throws
			// ClassCastException.
			String zephyrField = (String) values[4];
			// Only these two names are converted. They match SCHEDULE's user-key columns
			// ASSIGNED_TO and EXECUTED_BY. For a row whose ZEPHYR_FIELD is STATUS, both values
			// pass through unchanged.
			if (zephyrField.equals("ASSIGNED_TO") || zephyrField.equals("EXECUTED_BY")) {
				// Each side is first read as a string through getStringFromCblob and then looked
				// up by key, so the old and new values are converted independently of each other.
				values[2] = PluginUtils.getCachedUsernameByKey(conn, getStringFromCblob(values[2]));
				values[3] = PluginUtils.getCachedUsernameByKey(conn, getStringFromCblob(values[3]));
			}
			// The same array is returned, with at most the two value slots replaced.
			return values;
		}
		
	}
	public CHANGE_ZJEITEM CHANGE_ZJEITEM = new CHANGE_ZJEITEM();

	public class TEST_STEP_CF extends ZephyrDBTable {

		public class CUSTOM_FIELD_ID extends JiraDBColumn { 
			public CUSTOM_FIELD_ID() {
				super("INTEGER", true);
			}
		}
		public final CUSTOM_FIELD_ID CUSTOM_FIELD_ID = new CUSTOM_FIELD_ID();

		public class DATE_VALUE extends JiraDBColumn { 
			public DATE_VALUE() {
				super("TIMESTAMP");
			}
		}
		public final DATE_VALUE DATE_VALUE = new DATE_VALUE();
		
		public class ID extends JiraDBColumn { 
			public ID() {
				super("INTEGER", true);
			}
		}
		public final ID ID = new ID();
		
		public class LARGE_VALUE extends JiraDBColumn { 
			public LARGE_VALUE() {
				super("CLOB");
			}
		}
		public final LARGE_VALUE LARGE_VALUE = new LARGE_VALUE();
		
		public class NUMBER_VALUE extends JiraDBColumn { 
			public NUMBER_VALUE() {
				super("DOUBLE");
			}
		}
		public final NUMBER_VALUE NUMBER_VALUE = new NUMBER_VALUE();

		public class SELECTED_OPTIONS extends JiraDBColumn { 
			public SELECTED_OPTIONS() {
				super("VARCHAR");
			}
		}
		public final SELECTED_OPTIONS SELECTED_OPTIONS = new SELECTED_OPTIONS();

		public class STRING_VALUE extends JiraDBColumn { 
			public STRING_VALUE() {
				super("VARCHAR");
			}
		}
		public final STRING_VALUE STRING_VALUE = new STRING_VALUE();

		public class TEST_STEP_ID extends JiraDBColumn { 
			public TEST_STEP_ID() {
				super("INTEGER", true);
			}
			
		}
		public final TEST_STEP_ID TEST_STEP_ID = new TEST_STEP_ID();
	}
	/**
	 * Declared last, so constructing $ finishes after this table's columns are built; no other
	 * table here reads its fields.
	 */
	public final TEST_STEP_CF TEST_STEP_CF = new TEST_STEP_CF();
}
