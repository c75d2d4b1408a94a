package com.norlafen.jira.jdbc.schema;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.worklog.TimeTrackingConfiguration;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.CascadingSelectCFType;
import com.atlassian.jira.issue.customfields.impl.DateCFType;
import com.atlassian.jira.issue.customfields.impl.DateTimeCFType;
import com.atlassian.jira.issue.customfields.impl.LabelsCFType;
import com.atlassian.jira.issue.customfields.impl.MultiGroupCFType;
import com.atlassian.jira.issue.customfields.impl.MultiSelectCFType;
import com.atlassian.jira.issue.customfields.impl.MultiUserCFType;
import com.atlassian.jira.issue.customfields.impl.NumberCFType;
import com.atlassian.jira.issue.customfields.impl.ProjectCFType;
import com.atlassian.jira.issue.customfields.impl.UserCFType;
import com.atlassian.jira.issue.customfields.impl.VersionCFType;
import com.atlassian.jira.issue.customfields.option.LazyLoadedOption;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectImpl;
import com.atlassian.jira.project.version.VersionImpl;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.DelegatingApplicationUser;
import com.atlassian.jira.web.ExecutingHttpRequest;
import com.norlafen.jira.jdbc.DBMgr;
import com.norlafen.jira.jdbc.PluginUtils;
import com.norlafen.jira.jdbc.ao.AOUtils;
import com.norlafen.jira.jdbc.ao.SQL;
import com.norlafen.jira.jdbc.ao.SQLService;
import com.norlafen.jira.jdbc.beans.ValueOptionBean;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.htmlparser.jericho.Source;

import org.apache.commons.lang3.StringEscapeUtils;
import org.h2.engine.Session;
import org.h2.jdbc.JdbcConnection;
import org.h2.tools.SimpleResultSet;
import org.joda.time.Days;
import org.joda.time.DurationFieldType;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Auxiliary functions and tables.
 */
public class SchemaAux extends Schema {
    public static final String SCHEMA_AUX = "AUX";
    private static final Logger log = LoggerFactory.getLogger(SchemaAux.class);

    /**
     * method names a static method of this class that fills the table, and fields lists its
     * columns. Those methods read the query's filter values from cols by position in this list,
     * e.g. cols[10] and cols[11] of TIMEBYDAY are STARTDATE and ENDDATE.
     */
    public static void createTableAux(final String method, final String table, final String fields) {
        createTable(SchemaAux.class, method, SCHEMA_AUX, table, fields, null);
    }
    
    /**
     * Create schema auxiliary.
     */
    public static void create() {
        // The schema must exist before any table is created in AUX.
        executeAdmin("CREATE SCHEMA " + SCHEMA_AUX);
        // Functions
        executeAdmin("CREATE ALIAS ESCAPE DETERMINISTIC FOR \"" + SchemaAux.class.getName() + ".escape\"");
        executeAdmin("CREATE ALIAS UNESCAPE DETERMINISTIC FOR \"" + SchemaAux.class.getName() + ".unescape\"");
        executeAdmin("CREATE ALIAS ENCODEPARAM DETERMINISTIC FOR \"" + SchemaAux.class.getName() + ".encode\"");
        executeAdmin("CREATE ALIAS DECODEPARAM DETERMINISTIC FOR \"" + SchemaAux.class.getName() + ".decode\"");
        executeAdmin("CREATE ALIAS HTMLTEXT DETERMINISTIC FOR \"" + SchemaAux.class.getName() + ".htmlText\"");
        executeAdmin("CREATE ALIAS FORMATDURATION DETERMINISTIC FOR \"" + SchemaAux.class.getName() + ".formatDuration\"");
        executeAdmin("CREATE ALIAS ISSUESTATUS DETERMINISTIC FOR \"" + SchemaAux.class.getName() + ".issueStatus\"");
        executeAdmin("CREATE ALIAS IMG DETERMINISTIC FOR \"" + SchemaAux.class.getName() + ".buildImg\"");
        executeAdmin("CREATE ALIAS ICONTYPE DETERMINISTIC FOR \"" + SchemaAux.class.getName() + ".iconType\"");
        executeAdmin("CREATE ALIAS ICONPRIORITY DETERMINISTIC FOR \"" + SchemaAux.class.getName() + ".iconPriority\"");
        executeAdmin("CREATE ALIAS ANCHOR DETERMINISTIC FOR \"" + SchemaAux.class.getName() + ".buildAnchor\"");
        executeAdmin("CREATE ALIAS ISSUELINK DETERMINISTIC FOR \"" + SchemaAux.class.getName() + ".issueLink\"");
        executeAdmin("CREATE ALIAS LINK DETERMINISTIC FOR \"" + SchemaAux.class.getName() + ".link\"");
        executeAdmin("CREATE ALIAS PROJECTLINK DETERMINISTIC FOR \"" + SchemaAux.class.getName() + ".projectLink\"");
        executeAdmin("CREATE ALIAS LINKPROJECT DETERMINISTIC FOR \"" + SchemaAux.class.getName() + ".linkProject\"");
        executeAdmin("CREATE ALIAS VERSIONLINK DETERMINISTIC FOR \"" + SchemaAux.class.getName() + ".versionLink\"");
        executeAdmin("CREATE ALIAS USERLINK DETERMINISTIC FOR \"" + SchemaAux.class.getName() + ".userLink\"");
        executeAdmin("CREATE ALIAS NAVIGATORLINK DETERMINISTIC FOR \"" + SchemaAux.class.getName() + ".issueNavigatorLink\"");
        executeAdmin("CREATE ALIAS FORMATDURATIONNATURAL"
        		+ " DETERMINISTIC FOR \"" + SchemaAux.class.getName() + ".formatDurationNatural\"");
        executeAdmin("CREATE ALIAS DURATION2NATURAL"
        		+ " DETERMINISTIC FOR \"" + SchemaAux.class.getName() + ".durationToNatural\"");
        executeAdmin("CREATE ALIAS NATURAL2DURATION"
        		+ " DETERMINISTIC FOR \"" + SchemaAux.class.getName() + ".naturalToDuration\"");
        executeAdmin("CREATE ALIAS DATE2LONG DETERMINISTIC FOR \"" + SchemaAux.class.getName() + ".date2long\"");
        executeAdmin("CREATE ALIAS LONG2DATE DETERMINISTIC FOR \"" + SchemaAux.class.getName() + ".long2date\"");
        executeAdmin("CREATE ALIAS ABSOLUTEURL DETERMINISTIC FOR \"" + SchemaAux.class.getName() + ".buildAbsoluteJiraUrl\"");
        executeAdmin("CREATE ALIAS USERNAMEKEY DETERMINISTIC FOR \"" + SchemaAux.class.getName() + ".getUsernameFromKey\"");
        // CURRENTUSER and USERNAMEDISPLAY, like MEMBEROF, WIKITEXT, WIKIHTML and CONTEXTPATH
        // below, are registered without DETERMINISTIC. Their result depends on the logged-in user,
        // the request or stored data, not only on the arguments.
        executeAdmin("CREATE ALIAS CURRENTUSER FOR \"" + SchemaAux.class.getName() + ".getCurrentUser\"");
        executeAdmin("CREATE ALIAS USERNAMEDISPLAY FOR \"" + SchemaAux.class.getName() + ".getDisplayName\"");
        // Tables
        //1. TABLE AUX.TIMEBYDAY
        createTableAux("getTimeByDay", "TIMEBYDAY", "TIMEID BIGINT, YYYYMMDD INT, THEDATE DATE, THEDAY VARCHAR, THEMONTH VARCHAR, THEYEAR INT, DAYOFMONTH INT, WEEKOFYEAR INT, MONTHOFYEAR INT, QUARTER VARCHAR, STARTDATE VARCHAR, ENDDATE VARCHAR");
        // getTimeByDay builds a date range only when both STARTDATE and ENDDATE reach it as
        // conditions; this index covers that pair.
        executeAdmin("CREATE INDEX TIMEBYDAY_STARTDATE_ENDDATE ON " + SCHEMA_AUX + ".TIMEBYDAY(STARTDATE, ENDDATE)");
        //2. TABLE AUX.CURRENTUSER
        createTableAux("getLoggedInUser", "CURRENTUSER", "JIRA VARCHAR, DB VARCHAR");
        //3. TABLE AUX.JIRAURL
        createTableAux("getJiraUrl", "JIRAURL", "BASEURL VARCHAR, BASECONTEXTPATH VARCHAR, USERURL VARCHAR, USERCONTEXTPATH VARCHAR");
        //4. Select Cascade function 
        executeAdmin("CREATE ALIAS FIRSTVALUESELECTCASCADE DETERMINISTIC FOR \"" + SchemaAux.class.getName() + ".firstValueSelectCascade\"");
        executeAdmin("CREATE ALIAS SECONDVALUESELECTCASCADE DETERMINISTIC FOR \"" + SchemaAux.class.getName() + ".secondValueSelectCascade\"");
        //5. Function to retrieving if user is member of group
        executeAdmin("CREATE ALIAS MEMBEROF FOR \""+ SchemaAux.class.getName() +".isMemberOf\"");
        //6. Function to converting wiki text to text/html
        executeAdmin("CREATE ALIAS WIKITEXT FOR \""+ SchemaAux.class.getName() +".wikiText\"");
        executeAdmin("CREATE ALIAS WIKIHTML FOR \""+ SchemaAux.class.getName() +".wikiHtml\"");
        //7. Function to get contextPath
        executeAdmin("CREATE ALIAS CONTEXTPATH FOR \""+ SchemaAux.class.getName() +".getContextPath\"");
        //8. TABLE ISSUECUSTOMFIELDVALUESRAW
        createTableAux("getCustomFieldIssueValuesRaw", "ISSUECUSTOMFIELDVALUESRAW"
        		, "ISSUEID BIGINT, CUSTOMFIELDID BIGINT"
        		+ ", VALUE VARCHAR, OPTIONID BIGINT, SUBOPTIONID BIGINT");
        // getCustomFieldIssueValuesRaw needs ISSUEID, optionally with CUSTOMFIELDID, the two
        // shapes these indexes cover.
        executeAdmin("CREATE INDEX ISSUECUSTOMFIELDVALUESRAW_ISSUEID_INDEX ON " + SCHEMA_AUX + ".ISSUECUSTOMFIELDVALUESRAW(ISSUEID)");
        executeAdmin("CREATE INDEX ISSUECUSTOMFIELDVALUESRAW_ISSUEID_CUSTOMFIELDID_INDEX ON " +
        		"" + SCHEMA_AUX + ".ISSUECUSTOMFIELDVALUESRAW(ISSUEID, CUSTOMFIELDID)");
        //9. Foreign keys for ISSUECUSTOMFIELDVALUESRAW
        createAuxToPublicForeignKey("ISSUECUSTOMFIELDVALUESRAW", "CUSTOMFIELDID"
        		, "ISSUECUSTOMFIELDDEFINITIONS", "ID");
        createAuxToPublicForeignKey("ISSUECUSTOMFIELDVALUESRAW", "ISSUEID"
        		, "ISSUES", "ID");
        createAuxToPublicForeignKey("ISSUECUSTOMFIELDVALUESRAW", "OPTIONID"
        		, "ISSUECUSTOMFIELDOPTIONS", "OPTIONID");
        // SUBOPTIONID refers to the SUBOPTIONID column of ISSUECUSTOMFIELDOPTIONS, not to
        // OPTIONID.
        createAuxToPublicForeignKey("ISSUECUSTOMFIELDVALUESRAW", "SUBOPTIONID"
        		, "ISSUECUSTOMFIELDOPTIONS", "SUBOPTIONID");
        //10. TABLE SAVEDQUERIES
        createTableAux("getSavedQueries", "SAVEDQUERIES", "ID INT, NAME VARCHAR, AUTHOR VARCHAR, MODIFIEDON TIMESTAMP, "
        		+ "DESCRIPTION VARCHAR, QUERY VARCHAR");
        // getSavedQueries looks up by ID or by AUTHOR; one index per lookup.
        executeAdmin("CREATE INDEX INDEX_SAVEDQUERIES_ID ON " + SCHEMA_AUX + ".SAVEDQUERIES(ID)");
        executeAdmin("CREATE INDEX INDEX_SAVEDQUERIES_AUTHOR ON " + SCHEMA_AUX + ".SAVEDQUERIES(AUTHOR)");
        //11. TABLE SPLIT
        createTableAux("split", "SPLIT", "OUTPUT VARCHAR, INPUT VARCHAR, REGEXP VARCHAR");
        // split needs both INPUT and REGEXP, so the index covers the pair.
        executeAdmin("CREATE INDEX INDEX_SPLIT_INPUT_REGEXP ON " + SCHEMA_AUX + ".SPLIT(INPUT, REGEXP)");
    }

    /**
     * The source table is always in AUX and the target always in PUBLIC.
     */
    public static void createAuxToPublicForeignKey(String sourceTable, String sourceField, String targetTable, String targetField) {
        createForeignKey(SCHEMA_AUX, sourceTable, sourceField, "PUBLIC", targetTable, targetField);
    }

    private static void createTimeByDayTable() {
        // Builds a stored TIMEBYDAY with one row per day from 2000-01-01 to 2049-12-31. Its ten
        // columns carry no STARTDATE or ENDDATE.
        Connection conn = null;
        PreparedStatement st = null;
        String TABLE_NAME = SCHEMA_AUX + ".TIMEBYDAY";
        String TABLE_FIELDS = "TIMEID BIGINT PRIMARY KEY, "
                + "YYYYMMDD INT NOT NULL, "
                + "THEDATE DATE NOT NULL, "
                + "THEDAY VARCHAR NOT NULL, "
                + "THEMONTH VARCHAR NOT NULL, "
                + "THEYEAR INT  NOT NULL, "
                + "DAYOFMONTH INT NOT NULL, "
                + "WEEKOFYEAR INT NOT NULL, "
                + "MONTHOFYEAR INT NOT NULL, "
                + "QUARTER VARCHAR NOT NULL";
        try {
            executeAdmin("CREATE TABLE " + TABLE_NAME + "(" + TABLE_FIELDS + ")");
            executeAdmin("GRANT SELECT ON " + TABLE_NAME + " TO PUBLIC");
            conn = DriverManager.getConnection("jdbc:jira:");
            st = conn.prepareStatement("INSERT INTO " + TABLE_NAME + " VALUES(?,?,?,?,?,?,?,?,?,?)");
            // Get Day of Week and Month name in locale language
            DateTimeFormatter dayNameFormat = DateTimeFormat.forPattern("EEEE").withLocale(Locale.getDefault());
            DateTimeFormatter monthNameFormat = DateTimeFormat.forPattern("MMMM").withLocale(Locale.getDefault());
            DateTimeFormatter yyyymmddFormat = DateTimeFormat.forPattern("yyyyMMdd").withLocale(Locale.getDefault());
            LocalDate startDate = LocalDate.parse("2000-01-01");
            LocalDate endDate = LocalDate.parse("2049-12-31");
            // daysBetween excludes the end day and the loop uses <=, so both ends are included. 50
            // years with 13 leap years give 18,262 + 1 = 18,263 rows.
            int days = Days.daysBetween(startDate, endDate).getDays();
            for (int i = 0; i <= days; i++) {
                LocalDate d = startDate.withFieldAdded(DurationFieldType.days(), i);
                java.sql.Date sqlDate = java.sql.Date.valueOf(d.toString());
                // TIMEID is the epoch millis of local midnight in the JVM default time zone, so
                // the same date gets another TIMEID under another zone.
                long t = sqlDate.getTime();
                st.setLong(1, t);
                // The yyyyMMdd text fits an int, e.g. 2024-03-15 becomes 20240315.
                st.setInt(2, Integer.parseInt(yyyymmddFormat.print(t)));
                st.setDate(3, sqlDate);
                // Day and month names follow the JVM default locale, so filters on THEDAY or
                // THEMONTH by name depend on it.
                st.setString(4, dayNameFormat.print(t));
                st.setString(5, monthNameFormat.print(t));
                st.setInt(6, d.getYear());
                st.setInt(7, d.getDayOfMonth());
                // Weeks are ISO week-of-weekyear and can belong to the neighbouring year.
                // 2000-01-01 is a Saturday in week 52 of 1999, so WEEKOFYEAR is 52 while THEYEAR
                // is 2000.
                st.setInt(8, d.getWeekOfWeekyear());
                st.setInt(9, d.getMonthOfYear());
                // Months 1-3 give Q1 and 4-6 give Q2; December gives (12 - 1) / 3 + 1 = Q4.
                st.setString(10, "Q" + ((d.getMonthOfYear() - 1) / 3 + 1));
                st.executeUpdate();
            }
            conn.commit();
            // Indexes are built only after all rows are inserted and committed.
            executeAdmin("CREATE INDEX TIMEBYDAY_YYYYMMDD ON " + TABLE_NAME + "(YYYYMMDD)");
            executeAdmin("CREATE INDEX TIMEBYDAY_THE_DATE ON " + TABLE_NAME + "(THEDATE)");
            executeAdmin("CREATE INDEX TIMEBYDAY_THE_DAY ON " + TABLE_NAME + "(THEDAY)");
            executeAdmin("CREATE INDEX TIMEBYDAY_THE_MONTH ON " + TABLE_NAME + "(THEMONTH)");
            executeAdmin("CREATE INDEX TIMEBYDAY_THE_YEAR ON " + TABLE_NAME + "(THEYEAR)");
            executeAdmin("CREATE INDEX TIMEBYDAY_DAY_OF_MONTH ON " + TABLE_NAME + "(DAYOFMONTH)"); 
            executeAdmin("CREATE INDEX TIMEBYDAY_WEEK_OF_YEAR ON " + TABLE_NAME + "(WEEKOFYEAR)");
            executeAdmin("CREATE INDEX TIMEBYDAY_MONTH_OF_YEAR ON " + TABLE_NAME + "( MONTHOFYEAR)");
            executeAdmin("CREATE INDEX TIMEBYDAY_QUARTER ON " + TABLE_NAME + "(QUARTER)");
        } catch (SQLException ex) {
            // Only the message is logged. Every step after the failing one, including the
            // remaining indexes, is skipped.
            log.error(ex.getMessage());
        } finally {
          PluginUtils.closeStatement(st);
          PluginUtils.closeConnection(conn);
        }
    }

    /**
     * Conver Duration long to string.
     * 
     * @param time Duration
     * @param shorter Use the short format
     * @return String represents time
     */
    public static String formatDuration(Long time, boolean shorter) { // NOSONAR  
        // Null in, null out; shorter picks the short formatted form.
        if (time == null) {
            return null;
        } else if (shorter) {
            return jiraDurationUtils.getShortFormattedDuration(time);
        } else {
            return jiraDurationUtils.getFormattedDuration(time);
        }
    }

    /**
     * Conver Duration long to shorter string.
     * 
     * @param time Time
     * @return Time short
     */
    public static String formatDuration(Long time) {
        return formatDuration(time, true);
    }
    
    /**
     * Conver Natural long to duration long.
     * 
     * @param natural Natural time
     * @return Duration
     */
    public static Long naturalToDuration(Long natural) {
    	// The time-tracking configuration is fetched on every call, so the conversion uses the
    	// settings current at call time; durationToNatural does the same.
    	TimeTrackingConfiguration ttc = ComponentAccessor.getComponent(TimeTrackingConfiguration.class);
    	return PluginUtils.naturalToDuration(ttc, natural);
    }
    
    /**
     * Conver Duration long to natural long.
     * 
     * @param duration Duration
     * @return Natural time
     */
    public static Long durationToNatural(Long duration) {
    	TimeTrackingConfiguration ttc = ComponentAccessor.getComponent(TimeTrackingConfiguration.class);
    	return PluginUtils.durationToNatural(ttc, duration);
    }

    /**
     * Conver Natural long to string.
     * 
     * @param time Time in milliseconds
     * @return String represents time
     */
    public static String formatDurationNatural(Long time) { // NOSONAR
        // Takes milliseconds and prints weeks of 7 days, days of 24 hours, hours and minutes,
        // dropping seconds. Once a larger unit is shown, the smaller ones follow even when zero.
        // 90,061,000 ms gives "1d 1h 1m", 604,800,000 ms gives "1w 0d 0h 0m", and anything under a
        // minute gives "0m".
        long W = (60 * 60 * 24 * 7);
        long D = (60 * 60 * 24);
        long H = (60 * 60);
        long M = 60;
        if (time == null) {
            return null;
        }
        // break down time into time elements
        time = time / 1000; // Convert from milliseconds to seconds
        long w = time / W;
        time = time - w * W;
        long d = time / D;
        time = time - d * D;
        long h = time / H;
        time = time - h * H;
        long m = time / M;
        time = time - m * M;
        // Display:
        String s = "";
        if (w > 0) { // Show weeks
            s = s + w + "w" + " ";
        }
        if (d > 0 || w > 0) { // Show days
            s = s + d + "d" + " ";
        }
        if (h > 0 || d > 0 || w > 0) { // Show hourse
            s = s + h + "h" + " ";
        }
        s = s + m + "m";
        return s;
    }

    /**
     * Create table TIMEBYDAY.
     * 
     * @param conn Connection
     * @param cols Columns
     * @param rs Table
     * @return Table 
     * @throws SQLException Error code
     */
    public static ResultSet getTimeByDay(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
        // Get Day of Week and Month name in locale language
        DateTimeFormatter dayNameFormat = DateTimeFormat.forPattern("EEEE").withLocale(Locale.getDefault());
        DateTimeFormatter monthNameFormat = DateTimeFormat.forPattern("MMMM").withLocale(Locale.getDefault());
        DateTimeFormatter yymmddFormat = DateTimeFormat.forPattern("yyMMdd").withLocale(Locale.getDefault());
        DateTimeFormatter yyyymmddFormat = DateTimeFormat.forPattern("yyyyMMdd").withLocale(Locale.getDefault());
        // Table function for TIMEBYDAY. cols[0] is TIMEID, and cols[10] and cols[11] are STARTDATE
        // and ENDDATE as yyyy-MM-dd text. Without a TIMEID, both bounds are required and every day
        // between them, inclusive, becomes a row; with one bound or none the result is empty.
        Long time_id = null;
        if (cols[0] != null) {
            time_id = Long.parseLong(cols[0].toString());
        }

        LocalDate startDate = cols[10] == null ? null : LocalDate.parse(cols[10].toString());
        LocalDate endDate = cols[11] == null ? null : LocalDate.parse(cols[11].toString());
        
        if (time_id == null) {
            if (startDate != null && endDate != null) {
                int days = Days.daysBetween(startDate, endDate).getDays();
                // 2024-01-01 to 2024-01-31 gives 31 rows. A start after the end makes daysBetween
                // negative, so no rows are added.
                for (int i = 0; i <= days; i++) {
                    LocalDate d = startDate.withFieldAdded(DurationFieldType.days(), i);
                    addTimeDayRecord(rs, cols, d, dayNameFormat, monthNameFormat, yymmddFormat, yyyymmddFormat);
                }
            } else {
                return rs;
            }
        } else {
            // With a TIMEID, the bounds are compared as local-midnight millis, and a TIMEID
            // outside them gives no row.
            if (startDate != null && java.sql.Date.valueOf(startDate.toString()).getTime() > time_id) {
                return rs;
            } else if (endDate != null && java.sql.Date.valueOf(endDate.toString()).getTime() < time_id) {
                return rs;
            } else {
                // The row is built for the calendar day that contains TIMEID in the JVM default
                // zone.
                LocalDate d = new LocalDate(time_id);
                addTimeDayRecord(rs, cols, d, dayNameFormat, monthNameFormat, yymmddFormat, yyyymmddFormat);
            }
        }
        return rs;
    }

    /**
     * PRIVATE. Adds a row to table TIMEBYDAY.
     * 
     * @param rs Table
     * @param cols Columns
     * @param d Date
     * @param dayNameFormat Format
     * @param monthNameFormat Format
     * @param yymmddFormat Format
     * @param yyyymmddFormat Format
     */
    private static void addTimeDayRecord(SimpleResultSet rs, Object[] cols, LocalDate d, DateTimeFormatter dayNameFormat
            , DateTimeFormatter monthNameFormat, DateTimeFormatter yymmddFormat, DateTimeFormatter yyyymmddFormat) {
        // Values follow the TIMEBYDAY column order. The last two echo the STARTDATE and ENDDATE
        // conditions, null when absent, so the row matches what the query filtered on.
        java.sql.Date sqlDate = java.sql.Date.valueOf(d.toString());
        long t = sqlDate.getTime();
        rs.addRow(new Object[]{t, Integer.parseInt(yyyymmddFormat.print(t)), sqlDate, dayNameFormat.print(t), monthNameFormat.print(t), d.getYear(), d.getDayOfMonth(), d.getWeekOfWeekyear(), 
            d.getMonthOfYear(), "Q" + ((d.getMonthOfYear() - 1) / 3 + 1),
                cols[10] == null ? null : cols[10].toString(), cols[11] == null ? null : cols[11].toString()});
    }

    /**
     * CURRENTUSER function.
     * 
     * @param conn Connection
     * @param columFilterValues Columns
     * @param rs Table
     * @return Table
     * @throws SQLException Error code
     */
    public static ResultSet getLoggedInUser(Connection conn, Object[] columFilterValues, SimpleResultSet rs) throws SQLException {
        // JIRA is the logged-in Jira username, null for an anonymous request, and DB is the user
        // of the H2 session. The cast expects conn to be an H2 JdbcConnection. Always exactly one
        // row.
        ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        JdbcConnection jdbcConn = (JdbcConnection) conn;
        Session session = (Session) jdbcConn.getSession();
        rs.addRow(new Object[]{(user == null ? null : user.getUsername()), session.getUser().getName()});
        return rs;
    }

    /**
     * JIRAURL function.
     * 
     * @param conn Connection
     * @param columFilterValues Columns
     * @param rs Table
     * @return Table
     * @throws SQLException Error code
     */
    public static ResultSet getJiraUrl(Connection conn, Object[] columFilterValues, SimpleResultSet rs) throws SQLException {
        // BASEURL and its context path come from the jira.baseurl property. USERURL comes from
        // PluginUtils.getJIRABaseUrl, and USERCONTEXTPATH from the current HTTP request, null when
        // none is executing.
        String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
        String baseContextPath = getContextPath(baseUrl);
        HttpServletRequest req = ExecutingHttpRequest.get();
        rs.addRow(new Object[]{baseUrl, baseContextPath, PluginUtils.getJIRABaseUrl(), req == null ? null : req.getContextPath()});
        return rs;
    }

    /**
     * Get Context Path of URL Jira
     * 
     * @param url
     * @return
     */
    private static String getContextPath(final String url) {
        String contextPath="/";
        try{
            if(null!=url && !"".equals(url.trim())){
                String[] parts = url.split("/");
                if(null==parts || parts.length<3){
                    contextPath=null;
                }

                if(null!=parts && parts.length>3){
                    contextPath+=parts[3];
                }
            }
        }
        catch(Exception e) {
            contextPath=null;
        }

        return contextPath;
    }

    /**
     * Convert wiki text to text/plain. Text is for search.
     * 
     * @param text Text to convert
     * @return Plain text
     */
    public static String wikiText(String text) {
        return wikiText(text, true);
    }

    /**
     * Convert wiki text to text/plain.Text is for search.
     * 
     * @param text Text to convert
     * @param trim Indicate that will be trimmed text
     * @return Plain text
     */
    public static String wikiText(String text, boolean trim) {
        if (text == null) {
            return null;
        } else {
            text = DBMgr.getWikiRenderer().renderAsText(text, null);
            if (trim) {
                text = text.trim();
            }
        }

        return text;
    }

    /**
     * Convert wiki text to text/html.
     * 
     * @param text Text to convert
     * @param trim Indicate that will be trimmed text
     * @return Html text
     */
    public static String wikiHtml(String text, boolean trim) {
        if (text == null) {
            return null;
        } else {
            text = DBMgr.getWikiRenderer().render(text, null);
            if (trim) {
                // The output is trimmed and every line feed removed, e.g. "<p>a</p>\n<p>b</p>"
                // becomes "<p>a</p><p>b</p>"; carriage returns are kept.
                text = text.trim().replaceAll("\\n", "");
            }
        }
        return text;
    }

    /**
     * Convert wiki text to text/html.
     * 
     * @param text Text to convert
     * @return Html text
     */
    public static String wikiHtml(String text) {
        return wikiHtml(text, true);
    }

    /**
     * Returns type issue icon as a html.
     * 
     * @param document Document that represents the issue
     * @return Html image to type issue icon
     */
    public static String iconType(SchemaPublic.DocumentWrapper document) {
        if (document == null) {
            return null;
        }
        Issue i = PluginUtils.getIssueFromDocument(document);
        IssueType it = i.getIssueType();
        // The icon is fixed at 16 by 16 pixels; a null document gives null.
        return buildImg(it.getIconUrl(), it.getName(), "16", "16");
    }

    /**
     * Returns priority icon as a html.
     * 
     * @param document Document that represents the issue
     * @return Html image to priority icon
     */
    public static String iconPriority(SchemaPublic.DocumentWrapper document) {
        if (document == null) {
            return null;
        }
        Issue i = PluginUtils.getIssueFromDocument(document);
        Priority p = i.getPriority();
        // An issue without a priority gives null instead of an image.
        if (p == null) {
            return null;
        }
        return buildImg(p.getIconUrl(), p.getName(), "16", "16");
    }

    /**
     * Returns the html to image icon.
     * 
     * @param url Url image icon
     * @param alt Alternative text
     * @param width Image width
     * @param height Image heigth
     * @return Html image icon
     */
    public static String buildImg(String url, String alt, String width, String height) {
        // A null url gives null, and a null alt leaves out both alt and title. Every attribute
        // value is HTML-escaped, and a relative url gets the Jira base URL in front, e.g.
        // buildImg("/x.png", "Bug", "16", "16") gives an img whose src is the base URL plus
        // /x.png, with alt and title "Bug" and width and height "16".
        if (url == null) {
            return null;
        }
        alt = escape(alt);
        String altAttr = alt == null ? "" : "alt=\"" + alt + "\"";
        String titleAttr = alt == null ? "" : "title=\"" + alt + "\"";
        String wdthAttr = width == null ? "" : "width=\"" + escape(width) + "\"";
        String heightAttr = height == null ? "" : "height=\"" + escape(height) + "\"";
        return "<img src=\"" + escape(rel2absUrl(url)) + "\" " + altAttr + " " + titleAttr + " " + wdthAttr + " " + heightAttr + ">";
    }

    /**
     * Returns the html to image icon without width and height.
     * 
     * @param url Url image icon
     * @param alt Alternative text image icon
     * @return Html image icon
     */
    public static String buildImg(String url, String alt) {
        return buildImg(url, alt, null, null);
    }

    /**
     * Returns the html to image icon without width, height and 
     * alternative text.
     * 
     * @param url Url image icon
     * @return Html image icon
     */
    public static String buildImg(String url) {
        return buildImg(url, null);
    }

    /**
     * Returns a text in html entities format
     * 
     * @param text Text
     * @return Text in html entities format
     */
    public static String escape(String text) {
        if (text == null) {
            return null;
        }
        // HTML 4 entities: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. Null passes through, so
        // callers can test for an omitted attribute.
        return (StringEscapeUtils.escapeHtml4(text));
    }

    /**
     * Returns the text without html entities format
     * 
     * @param text Text with html entities format
     * @return Text without html entities format
     */
    public static String unescape(String text) {
        if (text == null) {
            return null;
        }
        // Reverse of escape; null passes through.
        return (StringEscapeUtils.unescapeHtml4(text));
    }

    /**
     * Returns extracted text from html input.
     * 
     * @param html Html input
     * @return Extracted text
     */
    public static String htmlText(String html) {
        if (html == null) {
            return null;
        }
        Source source = new Source(html);
        // Tags are dropped and only the text content is returned.
        return (source.getTextExtractor().toString());
    }

    /**
     * Returns the text that passed the parameter encoded in 'x-www-form-urlencoded' 
     * format.
     * 
     * @param text Text to encoded in 'x-www-form-urlencoded' format
     * @return Text on 'x-www-form-urlencoded' format
     */
    public static String encode(String text) {
        if (text == null) {
            return null;
        }
        // Single-argument URLEncoder uses the platform default charset and turns spaces into "+",
        // e.g. "a b&c" gives "a+b%26c".
        return URLEncoder.encode(text);
    }

    /**
     * Return the text that passed parameter decoded from 'x-www-form-urlencoded' 
     * format.
     * 
     * @param text Text en 'x-www-form-urlencoded' format
     * @return Text
     */
    public static String decode(String text) {
        if (text == null) {
            return null;
        }
        // Mirror of encode: "+" turns back into a space.
        return URLDecoder.decode(text);
    }

    /**
     * Return a text in html format
     * 
     * @param href Link for html anchor
     * @param text Text for html anchor
     * @param title Tooltip for html anchor
     * @param target Target for html anchor
     * @return Text into a html anchor
     */
    public static String buildAnchor(String href, String text, String title, String target) {
        // A null href gives null. Text, title and target are HTML-escaped, and the href is made
        // absolute and then escaped as a whole.
        if (href == null) {
            return null;
        }
        text = escape(text);
        title = escape(title);
        target = escape(target);
        String targetAttr = target == null ? "" : "target=\"" + target + "\"";
        String titleAttr = title == null ? "" : "title=\"" + title + "\"";
        return "<a href=\"" + escape(rel2absUrl(href)) + "\" " + targetAttr + " " + titleAttr + " >" + text + "</a>";
    }
    
    /**
     * PRIVATE. Convert relative link to absolute link.
     * 
     * @param rel Relative link
     * @return Absolute link
     */
    private static String rel2absUrl(String rel) {
        if (rel == null) {
            return null;
        } else {
            // The test is a case-insensitive "http" prefix, so http and https urls stay as they
            // are. Anything else is appended to the base URL as given, so relative paths need a
            // leading slash, e.g. "/browse/ABC-1".
            return rel.toLowerCase().startsWith("http") ? rel : PluginUtils.getJIRABaseUrl() + rel;
        }
    }

    /**
     * Returns a html anchor from a issue key.
     * 
     * @param issueKey Issue key
     * @param title Alternative text anchor
     * @param target Target anchor
     * @return Html anchor
     */
    public static String issueLink(String issueKey, String title, String target) {
        // The key is both the path tail and the link text.
        return (buildAnchor("/browse/" + issueKey, issueKey, title, target));
    }

    /**
     * Returns a html anchor from a issue key. Link opens on the same tab.
     * 
     * @param issueKey Issue key
     * @param title Alternative text anchor
     * @return Html anchor
     */
    public static String issueLink(String issueKey, String title) {
        return (issueLink(issueKey, title, "_top"));
    }
    
    /**
     * Returns a html anchor from a document that represents a issue and opens link on 
     * the same tab.
     * 
     * @param document Document represents a issue
     * @return Html anchor
     */
    public static String link(SchemaPublic.DocumentWrapper document) {
        return (link(document, "_top"));
    }
    
    /**
     * Returns a html anchor from a document that represents a issue
     * 
     * @param document Document that represents a issue
     * @param target Target anchor
     * @return Html anchor
     */
    public static String link(SchemaPublic.DocumentWrapper document, String target) {
        if (document == null) {
            return null;
        }
        Issue i = PluginUtils.getIssueFromDocument(document);
        String key = escape(i.getKey());
        // The key shows struck through once the issue has a resolution, and the summary becomes
        // the tooltip; every part is HTML-escaped.
        return ("<a target=\"" + escape(target) + "\" href=\"" + escape(rel2absUrl("/browse/")) + key + "\" title=\"" + escape(i.getSummary()) + "\">" 
                + (i.getResolution() == null ? key : "<strike>" + key + "</strike>") 
                + "</a>");
    }

    /**
     * Returns a html anchor from a issue key. Link opens on the same tab.
     * 
     * @param issueKey Issue key
     * @return Html anchor
     */
    public static String issueLink(String issueKey) {
        return (issueLink(issueKey, issueKey));
    }
    
    /**
     * Returns a html anchor from a project key
     * 
     * @param projectKey Project key
     * @param title Alternative text anchor
     * @param target Target anchor
     * @return Html anchor
     */
    public static String projectLink(String projectKey, String title, String target) {
        // The visible text is the title and the tooltip is "KEY - title". projectLink(key) passes
        // the key as title, giving "KEY - KEY".
        return (buildAnchor("/browse/" + projectKey, title, projectKey + " - " + title, target));
    }

    /**
     * Returns a html anchor from a document that represents a project and opens link on 
     * the same tab.
     * 
     * @param document Document represents a issue
     * @return Html anchor
     */
    public static String linkProject(SchemaPublic.DocumentWrapper document) {
        return (linkProject(document, "_top"));
    }

    /**
     * Returns a html anchor from a document that represents a project
     * 
     * @param document Document represents a project
     * @param target Target anchor
     * @return Html anchor
     */
    public static String linkProject(SchemaPublic.DocumentWrapper document, String target) {
        if (document == null) {
            return null;
        }
        Issue i = PluginUtils.getIssueFromDocument(document);
        // Uses the issue's project, so every issue document of one project gives the same link.
        Project p = i.getProjectObject();
        return (projectLink(p.getKey(), p.getName(), target));
    }

    /**
     * Returns a html anchor from a project key.
     * 
     * @param projectKey Project key
     * @param title Alternative anchor text
     * @return Html anchor
     */
    public static String projectLink(String projectKey, String title) {
        return (projectLink(projectKey, title, "_top"));
    }
    
    /**
     * Returns a html anchor from a project key.
     * 
     * @param projectKey Project key
     * @return Html anchor
     */
    public static String projectLink(String projectKey) {
        return (projectLink(projectKey, projectKey));
    }
    
    /**
     * Returns a html anchor from a project key.
     * 
     * @param projectKey Project key
     * @param versionId Version identificator
     * @param versionName Version name
     * @param title Alternative anchor text
     * @param target Target anchor
     * @return Html anchor
     */
    public static String versionLink(String projectKey, String versionId, String versionName, String title, String target) {
        // The link goes to /projects/KEY/versions/ID; the three-argument form uses the version id
        // as tooltip.
        return (buildAnchor("/projects/" + projectKey + "/versions/" + versionId, versionName, title, target));
    }
    
    /**
     * Returns a html anchor from a project key.
     * 
     * @param projectKey Project key
     * @param versionId Vesion Identificator
     * @param versionName Version name
     * @param title Alternative anchor text
     * @return Html anchor
     */
    public static String versionLink(String projectKey, String versionId, String versionName, String title) {
        return (versionLink(projectKey, versionId, versionName, title, "_top"));
    }
    
    /**
     * Returns a html anchor from a project key.
     * 
     * @param projectKey Project key
     * @param versionId Vesion Identificator
     * @param versionName Version name
     * @return Html anchor
     */
    public static String versionLink(String projectKey, String versionId, String versionName) {
        return (versionLink(projectKey, versionId, versionName, versionId));
    }

    /**
     * Returns a html anchor from a user
     * 
     * @param username Username
     * @param displayName Display name
     * @param title Alternative anchor text
     * @param target Target anchor
     * @return Html anchor
     */
    public static String userLink(String username, String displayName, String title, String target) {
        return (buildAnchor("/secure/ViewProfile.jspa?name=" + username, displayName, title, target));
    }

    /**
     * Returns a html anchor from a user
     * 
     * @param username Username
     * @param displayName Display name
     * @param title Alternative anchor text
     * @return Html anchor
     */
    public static String userLink(String username, String displayName, String title) {
        return (userLink(username, displayName, title, "_top"));
    }

    /**
     * Returns the Html anchor to user profile
     * 
     * @param username User name
     * @param displayName User display name
     * @return Html anchor
     */
    public static String userLink(String username, String displayName) {
        return (userLink(username, displayName, username, "_top"));
    }

    /**
     * Returns the Html anchor to user profile
     * 
     * @param username User name
     * @return Html anchor
     */
    public static String userLink(String username) {
        return (userLink(username, username, "_top"));
    }

    /**
     * Returns the Html anchor to issue navigator with a specified query
     * 
     * @param count Text for the anchor
     * @param jql Jql query
     * @param title Tooltip anchor
     * @param target Target anchor
     * @return Html anchor
     */
    public static String issueNavigatorLink(String count, String jql, String title, String target) {
        // Null when jql is null.
        if (null==jql){
            return null;
        }

        // Every whitespace character becomes a space, runs collapse to one and the ends are
        // trimmed before encoding, e.g. "project = A\n\tAND x" becomes "project = A AND x". The
        // result follows "/issues/?" as it is.
        String params=com.mysema.commons.lang.URLEncoder.encodeURL(jql.replaceAll("\\s", " ").
                replaceAll("[\\s]+", " ").trim());
        
        return (buildAnchor("/issues/?" + params, count, title, target));
    }

    /**
     * Returns the Html anchor to issue navigator with a specified query. Anchor will 
     * open on the same window.
     * 
     * @param count Text for the anchor
     * @param jql Jql query
     * @param title Tooltip anchor
     * @return Html anchor
     */
    public static String issueNavigatorLink(String count, String jql, String title) {
        return (issueNavigatorLink(count, jql, title, "_top"));
    }

    /**
     * Returns the Html anchor to issue navigator with a specified query. Anchor will 
     * open on the same window and the tooltip text will be "View issues".
     * 
     * @param count Text for the anchor
     * @param jql Jql query
     * @return Html anchor
     */
    public static String issueNavigatorLink(String count, String jql) {
        return (issueNavigatorLink(count, jql, "View issues"));
    }

    /**
     * Returns first position value in custom field select cascade type.
     * 
     * @param customFieldIdOrName Identificator or name of custom field
     * @param issueIdOrKey Identificator or key of issue
     * @return String with first option value
     * @throws SQLException Not exist issue or custom field
     */
    public static String firstValueSelectCascade(String customFieldIdOrName, String issueIdOrKey) throws SQLException {   
        CustomField cf = getCustomField(customFieldIdOrName);
        Issue issue = getIssue(issueIdOrKey);

        if (null != cf && null != issue) {
            Object value = issue.getCustomFieldValue(cf);
            if (null != value) {
                HashMap<String, Option> hashMapEntries = (HashMap<String, Option>)value;
                // The parent option is stored under CascadingSelectCFType.PARENT_KEY in the
                // field's value map.
                return hashMapEntries.get(CascadingSelectCFType.PARENT_KEY).getValue();
            }
        }

        return null;
    }

    /**
     * PRIVATE. Returns custom field
     * 
     * @param customFieldIdOrName Name or Id of custom field
     * @return custom field
     * @throws SQLException Not exist issue or custom field
     */
    private static CustomField getCustomField(String customFieldIdOrName) throws SQLException {
        CustomField cf = null;

        // Text that parses as a number is taken as a field id. Otherwise new Long throws, and the
        // name lookup in the catch runs.
        if (null != customFieldIdOrName && !customFieldIdOrName.trim().isEmpty()) {

            try{
                cf = ComponentAccessor.getCustomFieldManager().getCustomFieldObject(new Long(customFieldIdOrName));
            }    
            catch (Exception e) {
                // Not a numeric id: look up a cascading select field by name
                Collection<CustomField> collection = ComponentAccessor.getCustomFieldManager().getCustomFieldObjectsByName(customFieldIdOrName);
                if (null != collection) {
                    // Only cascading select fields are kept among same-named fields. The loop does
                    // not stop, so with several matches the last one in the collection wins.
                    for (CustomField ct : collection) {
                        if ( ct.getCustomFieldType().getKey().equalsIgnoreCase("com.atlassian.jira.plugin.system.customfieldtypes:cascadingselect") ) {
                            cf = ct;
                            continue;
                        }
                    }
                }
            }
            // A field found by id must also be a cascading select; any other type is refused. An
            // unknown id or name leaves cf null, and the callers then return null.
            if(null != cf && !cf.getCustomFieldType().getKey().equalsIgnoreCase("com.atlassian.jira.plugin.system.customfieldtypes:cascadingselect")){
                throw new SQLException("Select cascade type is necessary.");
            } 
        } else {
            throw new SQLException("Name or identificator of custom field is necessary.");
        }         

        return cf;
    }

    /**
     * PRIVATE. Returns issue
     * 
     * @param issueIdOrKey Identificator or key of issue
     * @return Issue
     * @throws SQLException Not exist issue or custom field
     */
    private static Issue getIssue(String issueIdOrKey) throws SQLException {    
        // Numeric text is looked up as an issue id, anything else as an issue key, both as the
        // logged-in user. The return inside finally takes precedence over the catch's return null
        // and over any exception. So the issue from either lookup comes back whenever the service
        // gave a result, and the method ends with null only when it gave none.
        IssueService.IssueResult result = null;
        
        // Null or blank input is rejected with an SQLException before any lookup.
        if (null != issueIdOrKey && !issueIdOrKey.trim().isEmpty()) {
            try {
                result = ComponentAccessor.getIssueService().getIssue(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(), new Long(issueIdOrKey));
            } catch (Exception e) {
                result = ComponentAccessor.getIssueService().getIssue(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(), issueIdOrKey);
                return null;
            } finally {
                if (null != result) {
                    return result.getIssue();
                }
            }
        }
        else{
            throw new SQLException("Name or identificator of issue is necessary.");
        }        
        return null;
    }
    
    /**
     * Returns second position value in custom field select cascade type.
     * 
     * @param customFieldIdOrName Identificator or name of custom field
     * @param issueIdOrKey Identificator or key of issue
     * @return String with second option value
     * @throws SQLException Not exist issue or custom field
     */
    public static String secondValueSelectCascade(String customFieldIdOrName, String issueIdOrKey) throws SQLException {
        CustomField cf = getCustomField(customFieldIdOrName);
        Issue issue = getIssue(issueIdOrKey);

        if( null != cf && null != issue) {
            Object value = issue.getCustomFieldValue(cf);
            if (null != value) {
                HashMap<String, Option> hashMapEntries = (HashMap<String, Option>)value;
                // The child option sits under key "1"; an issue with only a parent chosen yields
                // null.
                if (null != hashMapEntries.get("1") && null != hashMapEntries.get("1").getValue()) {
                    return hashMapEntries.get("1").getValue();
                }
            }
        }

        return null;
    }

    /**
     * Returns status issue in html format
     * 
     * @param document Document represents a issue
     * @return Html to issue status
     */
    public static String issueStatus(SchemaPublic.DocumentWrapper document) {
        if (document == null) {
            return null;
        }
        Issue i = PluginUtils.getIssueFromDocument(document);
        Status status = i.getStatus();

        if (status == null){
            return null;
        }

        // The status category key picks the lozenge class. new gives aui-lozenge-complete,
        // indeterminate aui-lozenge-current and done aui-lozenge-success; anything else, or a null
        // key, gives only the base aui-lozenge class. The overload taking names repeats the same
        // mapping.
        String categoryKey = status.getStatusCategory().getKey();
        if (categoryKey == null) {
            categoryKey = "undefined";
        }

        String auiLozengeKey = "";
        if (categoryKey.equals("new")) {
            auiLozengeKey = "aui-lozenge-complete";
        } else if (categoryKey.equals("indeterminate")) {
            auiLozengeKey = "aui-lozenge-current";
        } else if (categoryKey.equals("done")) {
            auiLozengeKey = "aui-lozenge-success";
        }

        return "<span class=\"aui-lozenge " + auiLozengeKey + "\">" + escape(status.getName()) + "</span>";
    }

    /**
     * Returns status in html format
     * 
     * @param statusName Status name
     * @param categoryKey Category key
     * @return Html to issue status
     */
    public static String issueStatus(String statusName, String categoryKey) {
        // A null name gives null. issueStatus("Open", "new") gives <span class="aui-lozenge
        // aui-lozenge-complete">Open</span>.
        if ( statusName == null){
            return null;
        }

        if (categoryKey == null) {
            categoryKey = "undefined";
        }

        String auiLozengeKey = "";
        if (categoryKey.equals("new")) {
            auiLozengeKey = "aui-lozenge-complete";
        } else if (categoryKey.equals("indeterminate")) {
            auiLozengeKey = "aui-lozenge-current";
        } else if (categoryKey.equals("done")) {
            auiLozengeKey = "aui-lozenge-success";
        }

        return "<span class=\"aui-lozenge " + auiLozengeKey + "\">" + escape(statusName) + "</span>";
    }

    /**
    * Returns whether or not the username is a member of the specified group
    *
    * @param username the username
    * @param groupName the group name
    * @return true if the user is a member of the specified group
    */
    public static boolean isMemberOf(String username, String groupName) {		
        // Registered without DETERMINISTIC, since membership can change between calls.
        GroupManager gm = ComponentAccessor.getGroupManager();
        return gm.isUserInGroup(username, groupName);		
    }

    /**
    * ISSUECUSTOMFIELDVALUESRAW function.
    * @param conn
    * @param cols
    * @param rs
    * @return
    * @throws SQLException
    */
    public static ResultSet getCustomFieldIssueValuesRaw(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException{	
        // Filter values come in column order: cols[0] is ISSUEID and cols[1] is CUSTOMFIELDID.
        // With ISSUEID alone every custom field of the issue is listed; with both, only that field
        // is listed.
        if ( null != cols[0] && null != cols[1] ) {
            getCustomFieldValueByIssueIdAndCfId(new Long(cols[0].toString()), new Long(cols[1].toString()), rs);
        } else if ( null != cols[0] ) {
            getAllCustomFieldValuesByIssueId(new Long(cols[0].toString()), rs);
        } else {
            // Queries without an ISSUEID condition go to throwNoIndexException, matching the
            // ISSUEID indexes created for this table.
            throwNoIndexException("AUX.ISSUECUSTOMFIELDVALUESRAW", conn);
        }
        return rs;
    }

    /**
     * PRIVATE. Return value of custom field for issue
     * @param issueId
     * @param customFieldId
     * @param rs
     * @throws SQLException
     */
    private static void getCustomFieldValueByIssueIdAndCfId(Long issueId, Long customFieldId, SimpleResultSet rs) throws SQLException{
        CustomField customField = getCustomFieldById(customFieldId);
        IssueService issueService = ComponentAccessor.getIssueService();
        IssueService.IssueResult result = issueService.getIssue(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(),issueId);

        // The issue is loaded as the logged-in user. An invalid result produces no rows, while an
        // unknown field id has already raised an SQLException.
        if (null != result && result.isValid() && null != result.getIssue() && null != customField) {
            if (customField.hasValue(result.getIssue())) {
                List<ValueOptionBean> values = getIssueCustomFieldValue(customField, result.getIssue());
                if (null != values) {
                    for(ValueOptionBean value: values){
                        if(null!=value.getValue()){
                            // One row per value. Beans whose value is null are skipped, so a field
                            // can yield fewer rows than values.
                            rs.addRow(new Object[]{issueId, customField.getIdAsLong(), value.getValue().toString(), value.getOptionId(), value.getSubOptionId()});
                        }
                    }
                }
            } else {
                // A field without a value still yields one row with nulls in VALUE, OPTIONID and
                // SUBOPTIONID.
                rs.addRow(new Object[]{issueId, customField.getIdAsLong(), null, null, null});
            }
        }
    }

    /**
     * PRIVATE. Returns custom field
     * 
     * @param customFieldId Id of custom field
     * @return custom field
     * @throws SQLException Not exist issue or custom field
     */
    private static CustomField getCustomFieldById(Long customFieldId) throws SQLException {
        CustomField cf = null;

        if (null != customFieldId ) {
            // An unknown id is an error here, unlike getCustomField, which returns null.
            cf = ComponentAccessor.getCustomFieldManager().getCustomFieldObject(new Long(customFieldId.longValue()));
            if(null == cf ) {
                throw new SQLException("Not exist custom field with id " + customFieldId);
            }
        } else {
            throw new SQLException("Identificator of custom field is necessary.");
        }         

        return cf;
    }

    /**
    * PRIVATE. Return value of custom field for issue
    * @param issueId
    * @param rs
    * @throws SQLException
    */
    private static void getAllCustomFieldValuesByIssueId(Long issueId, SimpleResultSet rs) throws SQLException {
        CustomFieldManager customFieldManager = ComponentAccessor.getCustomFieldManager();
        List<CustomField> lCustomField = customFieldManager.getCustomFieldObjects();
        IssueService issueService = ComponentAccessor.getIssueService();
        IssueService.IssueResult result = issueService.getIssue(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(),issueId);

        if (null != result && result.isValid() && null != result.getIssue()) {
            // Every custom field returned by the manager is visited, and each one without a value
            // gives a row of nulls.
            for (CustomField customField : lCustomField) {
                if (customField.hasValue(result.getIssue())) {
                    List<ValueOptionBean> values = getIssueCustomFieldValue(customField, result.getIssue());
                    if (null != values) {
                        for(ValueOptionBean value: values){
                            if(null!=value.getValue()){
                                rs.addRow(new Object[]{issueId, customField.getIdAsLong(), value.getValue().toString(), value.getOptionId(), value.getSubOptionId()});
                            }
                        }
                    }
                } else {
                    rs.addRow(new Object[]{issueId, customField.getIdAsLong(), null, null, null});
                }
            }
        }
    }

    /**
     * PRIVATE. Return custom field value in String format or plain text format
     * @param customField Custom field
     * @param issue Issue
     * @return Value
     * @throws SQLException 
     */    
    private static List<ValueOptionBean> getIssueCustomFieldValue(CustomField customField, Issue issue) throws SQLException {
        // The column layout item (position 1) is built around the field only so that its rendered
        // HTML can be asked for in getCustomFieldValue.
        return getCustomFieldValue(new com.atlassian.jira.issue.fields.layout.column.ColumnLayoutItemImpl(customField, 1), customField, issue);
    }

    /**
     * PRIVATE. Returns vallue of Custom Field resolving with his own issue type.
     * @param column Custom Field LayOut Column
     * @param cf Custom Field
     * @param issue Issue
     * @return Value
     * @throws SQLException 
     */
    private static List<ValueOptionBean> getCustomFieldValue(com.atlassian.jira.issue.fields.layout.column.ColumnLayoutItem column, CustomField cf, Issue issue) throws SQLException {
        // Returns one bean per stored value; a null return means no rows are added for the field.
        List<ValueOptionBean> values = new ArrayList<ValueOptionBean>();

        Object value = issue.getCustomFieldValue(cf);
        CustomFieldType<?, ?> cft = cf.getCustomFieldType();
        // The branch order matters. DateCFType, DateTimeCFType and NumberCFType are tested first.
        // Then any value that is a LazyLoadedOption is taken as a single option, ahead of the
        // MultiSelectCFType and other type tests. Everything unmatched falls back to the field's
        // rendered HTML reduced to plain text.
        if (cft instanceof DateCFType) {
            // Date-only values become java.sql.Date through date2long, so VALUE later reads like
            // 2024-03-15.
            values.add(new ValueOptionBean(value == null ? null : new java.sql.Date(date2long((java.util.Date) value)), null, null));                      
        } else if (cft instanceof DateTimeCFType) {
            values.add(new ValueOptionBean(value, null, null));  
        } else if (cft instanceof NumberCFType) {
            // Numbers pass through their text form into a Double, so VALUE reads like "3.0" even
            // for whole numbers.
            values.add(new ValueOptionBean(value == null ? null : new Double(value.toString()), null, null));
        } else if (value instanceof LazyLoadedOption) {
            values = getValuesFromLazyLoadedOption((LazyLoadedOption) value);
        } else if (cft instanceof MultiSelectCFType) {
            values = getValuesFromMultiSelect((java.util.ArrayList<LazyLoadedOption>) value);
        } else if (cft instanceof CascadingSelectCFType) {
            // Cascading values need the rendered HTML only for the display text; when it is null
            // no rows are produced.
            String html = column.getHtml(new HashMap<>(), issue);
            if(html == null) {
                return null;
            }
            values = getValuesFromCascadingSelect((Map<String, Object>) value);
            // getValuesFromCascadingSelect always returns exactly one bean, and that bean gets the
            // text.
            values.get(0).setValue(getTextCF(html));
        } else if (cft instanceof LabelsCFType) {
            if (null == value) {
                return null;
            }            
            values = getValuesFromLabelsType(((Collection<Object>) value).toArray());
        } else if (cft instanceof UserCFType) {
            if (null == value) {
                return null;
            }
            // Single-user fields give the user key here, while MultiUserCFType values below give
            // usernames.
            values.add(new ValueOptionBean(((DelegatingApplicationUser) value).getKey(), null, null));

        } else if (cft instanceof ProjectCFType) {
            if (null == value) {
                return null;
            }
            // Projects keep their key as VALUE and their id as OPTIONID.
            values.add(new ValueOptionBean(((ProjectImpl) value).getKey(), ((ProjectImpl) value).getId(), null));
        } else if (cft instanceof MultiGroupCFType) {
            if (null == value) {
                return null;
            }            
            values = getValuesFromGroupType((java.util.ArrayList<Object>) value);
        } else if (cft instanceof MultiUserCFType) {
            if (null == value) {
                return null;
            }

            values = getValuesFromMultiUserType((java.util.ArrayList<Object>) value);
        } else if (cft instanceof VersionCFType) {
            if (null == value) {
                return null;
            }

            values = getValuesFromVersionType((java.util.ArrayList<Object>) value);                
        } else {
            // Any other type is rendered through the column layout item and reduced to plain text
            // by getTextCF.
            String html = column.getHtml(new HashMap<>(), issue);  
            if (html == null) {
                return null;
            }            
            values.add(new ValueOptionBean(getTextCF(html), null, null));
        }  
        return values;
    }

    /**
     * PRIVATE. Returns the plain text extracted from html
     * @param text Html to convert
     * @return Plain text
     */
    private static String getTextCF(String text) {
        if (text == null){
            return text;
        } else {
            // Entities are decoded before tags are stripped, so escaped markup is removed too:
            // "&lt;b&gt;x&lt;/b&gt;" becomes "<b>x</b>" and then "x".
            return htmlText(unescape(text).trim());
        }
    }

    /**
     * PRIVATE. Returns value of custom field of type LazyLoadedOption
     * @param value Value to convert
     * @return List with the option value and id
     */
    private static List<ValueOptionBean> getValuesFromLazyLoadedOption(LazyLoadedOption value) {
        List<ValueOptionBean> values = new ArrayList<ValueOptionBean>();
        values.add(new ValueOptionBean(value.getValue(), value.getOptionId(), null));        
        return values;
    }

    /**
     * PRIVATE. Returns value of custom field of type MultiSelectCFType
     * @param value Value to convert
     * @return List with the option values and ids
     */
    private static List<ValueOptionBean> getValuesFromMultiSelect(java.util.ArrayList<LazyLoadedOption> value) {
        List<ValueOptionBean> values = new ArrayList<ValueOptionBean>();
        // One bean per selected option, with its option id.
        for (LazyLoadedOption ldo : value) {
            values.add(new ValueOptionBean(ldo.getValue(), ldo.getOptionId(), null));
        }        
        return values;
    }

    /**
     * PRIVATE. Returns value of custom field of type CascadingSelectCFType
     * @param value Value to convert
     * @return List with the option id and sub option id
     */
    private static List<ValueOptionBean> getValuesFromCascadingSelect(Map<String, Object> value) {
        List<ValueOptionBean> values = new ArrayList<ValueOptionBean>();
        ValueOptionBean valueOption = new ValueOptionBean(null, null, null);
        // The parent option is read from the null key and the child from "1". Without a child,
        // SUBOPTIONID stays null. VALUE is left null for the caller to fill.
        LazyLoadedOption lazyLoadedOption = (LazyLoadedOption)value.get(null);
        valueOption.setOptionId(lazyLoadedOption.getOptionId());
        lazyLoadedOption = (LazyLoadedOption)value.get("1");
        if (null != lazyLoadedOption) {
            valueOption.setSubOptionId(lazyLoadedOption.getOptionId());
        } 
        values.add(valueOption);
        return values;
    }

    /**
     * PRIVATE. Returns value of custom field of type LabelsCFType
     * @param value Value to convert
     * @return List with the labels
     */
    private static List<ValueOptionBean> getValuesFromLabelsType(Object[] value) {
        List<ValueOptionBean> values = new ArrayList<ValueOptionBean>();
        for (Object obj : value) {
            values.add(new ValueOptionBean(((Label) obj).getLabel(), null, null));
        }     
        return values;
    }

    /**
     * PRIVATE. Returns value of custom field of type MultiGroupCFType
     * @param value Value to convert
     * @return List with the group names
     */
    private static List<ValueOptionBean> getValuesFromGroupType(ArrayList<Object> value) {
        List<ValueOptionBean> values = new ArrayList<ValueOptionBean>();
        for (Object obj : value) {
            values.add(new ValueOptionBean(((Group) obj).getName(), null, null));
        }         
        return values;
    }

    /**
     * PRIVATE. Returns value of custom field of type MultiUserCFType
     * @param value Value to convert
     * @return List with the usernames
     */
    private static List<ValueOptionBean> getValuesFromMultiUserType(ArrayList<Object> value) {
        List<ValueOptionBean> values = new ArrayList<ValueOptionBean>();
        for (Object obj : value) {
            // Usernames, not keys, unlike single-user fields.
            values.add(new ValueOptionBean(((DelegatingApplicationUser) obj).getUsername(), null, null));
        }         
        return values;
    }

    /**
     * PRIVATE. Returns value of custom field of type VersionCFType
     * @param value Value to convert
     * @return List with the version names and ids
     */
    private static List<ValueOptionBean> getValuesFromVersionType(ArrayList<Object> value) {
        List<ValueOptionBean> values = new ArrayList<ValueOptionBean>();
        for (Object obj : value) {
            // Version name as VALUE and version id as OPTIONID.
            values.add(new ValueOptionBean(((VersionImpl) obj).getName(), ((VersionImpl) obj).getId(), null));
        }         
        return values;
    }

    /**
     * Creates an absolute url from a relative url.
     * 
     * @param path Relative url
     * @return Absolute url
     */
    public static String buildAbsoluteJiraUrl(String path) {
        // Same "http" prefix rule as rel2absUrl, but the base comes from the jira.baseurl
        // property.
        if (path == null) {
            return null;
        } else if (path.toLowerCase().startsWith("http")) {
            return path;
        }
        return ComponentAccessor.getApplicationProperties().getString("jira.baseurl") + path;
    }

    /**
     * Returns the username from the userkey.
     * 
     * @param conn Connection
     * @param userKey User key
     * @return Username
     */
    public static String getUsernameFromKey(Connection conn, String userKey) {
        // Resolved through PluginUtils' cache, using the given connection.
        return PluginUtils.getCachedUsernameByKey(conn, userKey);
    }
    
    /**
     * Returns the logged in jira user.
     *
     * @return Logged in jira user
     */
    public static String getCurrentUser() {
        // Depends on the request's user, which is why CURRENTUSER is not DETERMINISTIC.
        ApplicationUser user = jiraAuthenticationContext.getUser();
        return user == null ? null : user.getUsername();
    }

    /**
     * Returns the user full name from his username.
     * 
     * @param username Username
     * @return Full name
     */
    public static String getDisplayName(String username) {
        if (username == null) {
            return null;
        }
        ApplicationUser user = userManager.getUserByName(username);
        if (user == null) {
            // An unknown username is returned as is, so a non-null input always gives a non-null
            // result.
            return username;
        }
        return user.getDisplayName();
    }
    
    /**
     * SAVEDQUERIES function.
     * @param conn Connection
     * @param cols Columns
     * @param rs Table
     * @return Table
     */
    public static ResultSet getSavedQueries(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
        SQLService sqlSrv = AOUtils.getSqlService();
        List<SQL> queries = new ArrayList<SQL>();
        // Add saved query by id or author, otherwise all of them
        if (cols[0] != null) {
            // cols[0] is ID and cols[2] is AUTHOR. ID wins over AUTHOR, and with neither every
            // saved query is listed. ID must be integer text, or new Integer throws
            // NumberFormatException; an unknown id gives no rows.
            SQL sql = sqlSrv.get(new Integer(cols[0].toString()));
            if (sql != null) {
                queries.add(sql);
            }
        } else if (cols[2] != null) {
            queries.addAll(sqlSrv.getByUsername(cols[2].toString()));
        } else {
            queries = sqlSrv.getAll();
        }
        // Fill in the results
        for (SQL sql : queries) {
            // Values follow the SAVEDQUERIES column order: ID, NAME, AUTHOR, MODIFIEDON,
            // DESCRIPTION, QUERY.
            rs.addRow(new Object[]{sql.getID()
                , sql.getName()
                , sql.getUsername()
                , sql.getModified()
                , sql.getDescription()
                , sql.getContent()});
        }
        return rs;
    }

    /**
    * SPLIT Function.
    * 
    * @param conn Connection
    * @param cols Columns
    * @param rs Table
    * @return Table
    * @throws SQLException Error code
    */
    public static ResultSet split(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
        // INPUT is cols[1] and REGEXP is cols[2]. Both are needed; otherwise the query goes to
        // throwNoIndexException.
        if (cols[1] == null || cols[2] == null) {
            throwNoIndexException("AUX.SPLIT", conn);
        }
        // REGEXP is a Java regular expression, and String.split drops trailing empty strings.
        // 'a,b,,c' with ',' gives a, b, '' and c, while 'a,b,,' gives only a and b. An empty INPUT
        // gives one empty row, and an unescaped '.' matches every character and gives no rows.
        String[] values = cols[1].toString().split(cols[2].toString());
        for (String value : values) {
            // Each row echoes INPUT and REGEXP so it matches the values the query filtered on.
            rs.addRow(new Object[] {value, cols[1], cols[2]});
        }
        return rs;
    }
    
    /**
     * Get contextPath of jira
     * 
     * @return Context Path of jira
     */
    public static String getContextPath() {
        // Reads the context path of the HTTP request being executed.
        return ExecutingHttpRequest.get().getContextPath();    
    }
}
