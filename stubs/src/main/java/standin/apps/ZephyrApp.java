// Stand-in for the host (not the real API): a small replacement of the test management app: its
// ActiveObjects tables (AO_7DEABF_...) in the host's database, filled from the data file, and its REST
// API /rest/zapi/latest/... (ZQL search, cycles with execution summaries, test issue type) answered from them.
package standin.apps;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.Host;
import standin.RestServer;
import standin.data.ProjectData;
import standin.data.VersionData;
import standin.issues.IssueData;

public final class ZephyrApp {

    public static final String KEY = "com.thed.zephyr.je";
    private static final String PREFIX = "AO_7DEABF_";

    /** The app's tables and their columns. Dates kept as epoch milliseconds are BIGINT, as the app keeps them. */
    private static final Map<String, String> TABLES = new LinkedHashMap<>();

    static {
        String who = "CREATED_BY VARCHAR(255), DATE_CREATED TIMESTAMP, MODIFIED_BY VARCHAR(255), MODIFIED_DATE TIMESTAMP";
        String value = "DATE_VALUE TIMESTAMP, LARGE_VALUE LONGVARCHAR, NUMBER_VALUE DOUBLE, SELECTED_OPTIONS VARCHAR(255), STRING_VALUE VARCHAR(255)";
        TABLES.put("CYCLE", "ID INTEGER PRIMARY KEY, NAME VARCHAR(255), DESCRIPTION VARCHAR(4000), BUILD VARCHAR(255), ENVIRONMENT VARCHAR(255),"
                + " PROJECT_ID BIGINT, VERSION_ID BIGINT, SPRINT_ID BIGINT, ORDER_ID INTEGER, START_DATE BIGINT, END_DATE BIGINT, " + who);
        TABLES.put("FOLDER", "ID INTEGER PRIMARY KEY, NAME VARCHAR(255), DESCRIPTION VARCHAR(4000), ORDER_ID INTEGER, " + who);
        TABLES.put("FOLDER_CYCLE_MAPPING", "ID INTEGER PRIMARY KEY, FOLDER_ID INTEGER, CYCLE_ID INTEGER, PROJECT_ID BIGINT, VERSION_ID BIGINT,"
                + " SPRINT_ID BIGINT, CREATED_BY VARCHAR(255), DATE_CREATED TIMESTAMP");
        TABLES.put("CUSTOM_FIELD", "ID INTEGER PRIMARY KEY, NAME VARCHAR(255), ALIAS_NAME VARCHAR(255), DISPLAY_NAME VARCHAR(255), DESCRIPTION VARCHAR(4000),"
                + " CUSTOM_FIELD_TYPE VARCHAR(255), DISPLAY_FIELD_TYPE VARCHAR(255), DEFAULT_VALUE VARCHAR(255), IS_ACTIVE BOOLEAN, PROJECT_ID BIGINT,"
                + " ZFJENTITY_TYPE VARCHAR(255), CREATED_BY VARCHAR(255), CREATED_ON TIMESTAMP, MODIFIED_BY VARCHAR(255), MODIFIED_ON TIMESTAMP");
        TABLES.put("CUSTOM_FIELD_OPTION", "ID INTEGER PRIMARY KEY, CUSTOM_FIELD_ID INTEGER, OPTION_VALUE VARCHAR(255), PARENT_OPTION_ID BIGINT,"
                + " SEQUENCE INTEGER, IS_DISABLED BOOLEAN");
        TABLES.put("CUSTOM_FIELD_PROJECT", "ID INTEGER PRIMARY KEY, CUSTOM_FIELD_ID INTEGER, PROJECT_ID BIGINT, IS_ACTIVE BOOLEAN");
        TABLES.put("SCHEDULE", "ID INTEGER PRIMARY KEY, CYCLE_ID INTEGER, FOLDER_ID INTEGER, ISSUE_ID BIGINT, PROJECT_ID BIGINT, VERSION_ID BIGINT,"
                + " ORDER_ID INTEGER, STATUS VARCHAR(255), COMMENT VARCHAR(4000), ASSIGNED_TO VARCHAR(255), EXECUTED_BY VARCHAR(255), EXECUTED_ON BIGINT,"
                + " EXECUTION_WORKFLOW_STATUS VARCHAR(255), ESTIMATED_TIME BIGINT, LOGGED_TIME BIGINT, ACTUAL_EXECUTION_TIME BIGINT, " + who);
        TABLES.put("EXECUTION_CF", "ID INTEGER PRIMARY KEY, EXECUTION_ID INTEGER, CUSTOM_FIELD_ID INTEGER, " + value);
        TABLES.put("SCHEDULE_DEFECT", "ID INTEGER PRIMARY KEY, SCHEDULE_ID INTEGER, DEFECT_ID BIGINT");
        TABLES.put("TESTSTEP", "ID INTEGER PRIMARY KEY, ISSUE_ID BIGINT, ORDER_ID INTEGER, STEP VARCHAR(4000), DATA VARCHAR(4000), RESULT VARCHAR(4000),"
                + " CREATED_BY VARCHAR(255), MODIFIED_BY VARCHAR(255)");
        TABLES.put("TEST_STEP_CF", "ID INTEGER PRIMARY KEY, TEST_STEP_ID INTEGER, CUSTOM_FIELD_ID INTEGER, " + value);
        TABLES.put("ATTACHMENT", "ID INTEGER PRIMARY KEY, ENTITY_ID BIGINT, TYPE VARCHAR(255), FILE_NAME VARCHAR(255), FILESIZE BIGINT, MIMETYPE VARCHAR(255),"
                + " COMMENT VARCHAR(4000), AUTHOR VARCHAR(255), DATE_CREATED TIMESTAMP");
        TABLES.put("STEP_RESULT", "ID INTEGER PRIMARY KEY, SCHEDULE_ID INTEGER, STEP_ID INTEGER, PROJECT_ID BIGINT, STATUS VARCHAR(255), COMMENT VARCHAR(4000),"
                + " CREATED_BY VARCHAR(255), MODIFIED_BY VARCHAR(255), EXECUTED_BY VARCHAR(255), EXECUTED_ON BIGINT");
        TABLES.put("STEP_DEFECT", "ID BIGINT PRIMARY KEY, SCHEDULE_ID INTEGER, STEP_ID INTEGER, STEP_RESULT_ID INTEGER, DEFECT_ID INTEGER");
        TABLES.put("CHANGE_ZJEGROUP", "ID INTEGER PRIMARY KEY, AUTHOR VARCHAR(255), CREATED BIGINT, CYCLE_ID INTEGER, ISSUE_ID INTEGER, PROJECT_ID BIGINT,"
                + " SCHEDULE_ID INTEGER, ZEPHYR_ENTITY_EVENT VARCHAR(255), ZEPHYR_ENTITY_ID INTEGER, ZEPHYR_ENTITY_TYPE VARCHAR(255)");
        TABLES.put("CHANGE_ZJEITEM", "ID INTEGER PRIMARY KEY, CHANGE_ZJEGROUP_ID INTEGER, ZEPHYR_FIELD VARCHAR(255), ZEPHYR_FIELD_TYPE VARCHAR(255),"
                + " OLD_VALUE LONGVARCHAR, NEW_VALUE LONGVARCHAR");
    }

    private static final Pattern ISSUE_KEY = Pattern.compile("[A-Z][A-Z0-9_]*-\\d+");
    private static final Pattern DATE_TIME = Pattern.compile("\\d{4}-\\d{2}-\\d{2}[T ]\\d{2}:\\d{2}:\\d{2}");
    private static final Pattern ZQL_CLAUSE = Pattern.compile(
            "\\s*(\\w+)\\s*(=|(?i:in)\\b)\\s*(\\([^)]*\\)|\"[^\"]*\"|[^\\s()\"]+)\\s*((?i:and)\\b|$)");
    private static final Map<String, String> ZQL_FIELDS = Map.of("project", "projectKey", "fixversion", "versionName",
            "cyclename", "cycleName", "foldername", "folderName", "execution", "id", "issue", "issueKey", "executionstatus", "statusName");

    /** The app's data: its tables' rows (column name to value) by table name without the prefix, its statuses and test issue type. */
    public static class ZephyrData {
        public String testIssueTypeId;
        public List<Status> statuses = new ArrayList<>();
        /** A value given as an issue key stands for the issue's id; a yyyy-MM-ddTHH:mm:ss time for a time or epoch milliseconds. */
        public Map<String, List<Map<String, Object>>> tables = new LinkedHashMap<>();
    }

    /** An execution status; UNEXECUTED is -1. */
    public static class Status {
        public long id;
        public String name;
        public String description;
        public String color;
    }

    private ZephyrApp() {
    }

    static void register(Host host) {
        ZephyrData data = host.getData().zephyr;
        if (data == null) {
            return;
        }
        try (Connection conn = host.getDatabase().getConnection()) {
            for (Map.Entry<String, String> table : TABLES.entrySet()) {
                try (Statement st = conn.createStatement()) {
                    st.execute("CREATE TABLE " + PREFIX + table.getKey() + " (" + table.getValue() + ")");
                }
                for (Map<String, Object> row : data.tables.getOrDefault(table.getKey(), List.of())) {
                    insert(host, conn, PREFIX + table.getKey(), row);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Filling the tables of " + KEY + " failed", e);
        }
        host.addApp(new OutsideApps.App(KEY, "6.1.0", Map.of()));
        host.getRestServer().route("/rest/zapi/latest/", call -> answer(host, call));
    }

    private static void insert(Host host, Connection conn, String table, Map<String, Object> row) throws SQLException {
        String marks = String.join(",", Collections.nCopies(row.size(), "?"));
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO " + table + " (" + String.join(",", row.keySet()) + ") VALUES (" + marks + ")")) {
            int i = 1;
            for (Object value : row.values()) {
                if (value instanceof Double && (Double) value == Math.rint((Double) value)) {
                    value = ((Double) value).longValue();
                } else if (value instanceof String && ISSUE_KEY.matcher((String) value).matches() && OutsideApps.issue(host, (String) value) != null) {
                    value = OutsideApps.issue(host, (String) value).id;
                } else if (value instanceof String && DATE_TIME.matcher((String) value).matches()) {
                    value = ps.getParameterMetaData().getParameterType(i) == Types.BIGINT ? (Object) OutsideApps.millis((String) value)
                            : Timestamp.valueOf(OutsideApps.time((String) value));
                }
                ps.setObject(i++, value);
            }
            ps.executeUpdate();
        }
    }

    private static Object answer(Host host, RestServer.Call call) throws RestServer.RestError {
        ZephyrData data = host.getData().zephyr;
        try {
            if (call.path.equals("util/zephyrTestIssueType")) {
                return Map.of("testcaseIssueTypeId", data.testIssueTypeId);
            } else if (call.path.equals("zql/executeSearch")) {
                String zql = call.query.getOrDefault("zqlQuery", "");
                List<Map<String, Object>> executions = new ArrayList<>();
                for (Map<String, Object> e : executions(host)) {
                    if (matches(zql, e)) {
                        executions.add(e);
                    }
                }
                // Every matching execution comes back in one answer, because this stub reads no
                // offset or maxRecords parameter, unlike the app's search, which pages its
                // results; totalCount therefore always equals the length of the executions list.
                return Map.of("executions", executions, "totalCount", executions.size());
            } else if (call.path.equals("cycle")) {
                return cycles(host, call.query);
            }
        } catch (SQLException e) {
            throw new RestServer.RestError(500, e.getMessage(), error(e.getMessage()));
        }
        throw new RestServer.RestError(404, "No resource at /rest/zapi/latest/" + call.path);
    }

    /** Whether the execution meets every clause (field = value or field in (values), joined by AND) of the query. */
    private static boolean matches(String zql, Map<String, Object> execution) throws RestServer.RestError {
        Matcher m = ZQL_CLAUSE.matcher(zql);
        int end = 0;
        while (end < zql.length() && m.find(end) && m.start() == end) {
            String field = ZQL_FIELDS.get(m.group(1).toLowerCase());
            if (field == null) {
                String message = "Field '" + m.group(1) + "' does not exist or you do not have permission to view it.";
                throw new RestServer.RestError(400, message, error(message));
            }
            Set<String> values = new HashSet<>();
            for (String v : m.group(3).replaceAll("^\\(|\\)$", "").split(",")) {
                values.add(v.trim().replaceAll("^\"|\"$", "").toLowerCase());
            }
            if (!values.contains(String.valueOf(execution.get(field)).toLowerCase())) {
                return false;
            }
            end = m.end();
        }
        // A query that is not wholly made of field = value or field in (...) clauses joined by AND
        // ends here with a 400. This includes OR, !=, NOT IN, ~ and ORDER BY, which the app's ZQL
        // accepts but this stub does not parse.
        if (end < zql.length()) {
            String message = "Error in the ZQL query at: " + zql.substring(end);
            throw new RestServer.RestError(400, message, error(message));
        }
        return true;
    }

    private static Map<String, Object> error(String message) {
        return Map.of("error", message, "errorDesc", message);
    }

    /** Every execution in the app's JSON shape. */
    private static List<Map<String, Object>> executions(Host host) throws SQLException {
        Map<Object, Map<String, Object>> cycles = byId(rows(host, "SELECT * FROM " + PREFIX + "CYCLE"));
        Map<Object, Map<String, Object>> folders = byId(rows(host, "SELECT * FROM " + PREFIX + "FOLDER"));
        List<Map<String, Object>> defects = rows(host, "SELECT SCHEDULE_ID, DEFECT_ID, 'E' KIND FROM " + PREFIX + "SCHEDULE_DEFECT"
                + " UNION ALL SELECT SCHEDULE_ID, DEFECT_ID, 'S' KIND FROM " + PREFIX + "STEP_DEFECT");
        List<Map<String, Object>> executions = new ArrayList<>();
        for (Map<String, Object> s : rows(host, "SELECT * FROM " + PREFIX + "SCHEDULE ORDER BY ID")) {
            Map<String, Object> e = new LinkedHashMap<>();
            Map<String, Object> cycle = cycles.get(s.get("CYCLE_ID"));
            Map<String, Object> folder = folders.get(s.get("FOLDER_ID"));
            IssueData issue = host.getData().issues.stream().filter(i -> i.id.equals(s.get("ISSUE_ID"))).findFirst().orElse(null);
            ProjectData project = project(host, (Long) s.get("PROJECT_ID"));
            Status status = status(host, s.get("STATUS"));
            e.put("id", s.get("ID"));
            e.put("orderId", s.get("ORDER_ID"));
            e.put("cycleId", s.get("CYCLE_ID"));
            e.put("cycleName", cycle == null ? "Ad hoc" : cycle.get("NAME"));
            e.put("issueId", s.get("ISSUE_ID"));
            e.put("issueKey", issue == null ? null : issue.key);
            e.put("issueSummary", issue == null ? null : issue.summary);
            e.put("projectId", s.get("PROJECT_ID"));
            e.put("projectKey", project == null ? null : project.key);
            e.put("versionId", s.get("VERSION_ID"));
            e.put("versionName", versionName(project, (Long) s.get("VERSION_ID")));
            e.put("status", status);
            e.put("statusName", status == null ? null : status.name);
            e.put("comment", s.get("COMMENT"));
            e.put("folderId", s.get("FOLDER_ID"));
            e.put("folderName", folder == null ? null : folder.get("NAME"));
            Set<Object> all = new HashSet<>();
            int executionDefects = 0;
            int stepDefects = 0;
            for (Map<String, Object> d : defects) {
                if (d.get("SCHEDULE_ID").equals(s.get("ID"))) {
                    all.add(((Number) d.get("DEFECT_ID")).longValue());
                    if (d.get("KIND").equals("E")) {
                        executionDefects++;
                    } else {
                        stepDefects++;
                    }
                }
            }
            e.put("executionDefectCount", executionDefects);
            e.put("stepDefectCount", stepDefects);
            e.put("totalDefectCount", all.size());
            executions.add(e);
        }
        return executions;
    }

    /**
     * The cycles of the project, version and cycle asked for, with their execution summaries: with a
     * version, a map by cycle id; without one, lists of such maps by version id.
     */
    private static Object cycles(Host host, Map<String, String> query) throws SQLException {
        List<Map<String, Object>> executions = executions(host);
        Map<String, Object> byVersion = new LinkedHashMap<>();
        SimpleDateFormat format = new SimpleDateFormat("dd/MMM/yy");
        for (Map<String, Object> c : rows(host, "SELECT * FROM " + PREFIX + "CYCLE ORDER BY ID")) {
            if (!given(query, "projectId", c.get("PROJECT_ID")) || !given(query, "versionId", c.get("VERSION_ID")) || !given(query, "cycleId", c.get("ID"))) {
                continue;
            }
            ProjectData project = project(host, (Long) c.get("PROJECT_ID"));
            Map<String, Object> cycle = new LinkedHashMap<>();
            cycle.put("name", c.get("NAME"));
            cycle.put("description", c.get("DESCRIPTION"));
            cycle.put("build", c.get("BUILD"));
            cycle.put("environment", c.get("ENVIRONMENT"));
            cycle.put("startDate", c.get("START_DATE") == null ? "" : format.format(new Timestamp((Long) c.get("START_DATE"))));
            cycle.put("endDate", c.get("END_DATE") == null ? "" : format.format(new Timestamp((Long) c.get("END_DATE"))));
            cycle.put("projectId", c.get("PROJECT_ID"));
            cycle.put("projectKey", project == null ? null : project.key);
            cycle.put("versionId", c.get("VERSION_ID"));
            cycle.put("versionName", versionName(project, (Long) c.get("VERSION_ID")));
            int total = 0;
            int executed = 0;
            int direct = 0;
            Map<Long, Integer> counts = new LinkedHashMap<>();
            for (Status s : host.getData().zephyr.statuses) {
                counts.put(s.id, 0);
            }
            for (Map<String, Object> e : executions) {
                if (c.get("ID").equals(e.get("cycleId"))) {
                    total++;
                    Status s = (Status) e.get("status");
                    executed += s == null || s.id == -1 ? 0 : 1;
                    direct += e.get("folderId") == null ? 1 : 0;
                    if (s != null) {
                        counts.merge(s.id, 1, Integer::sum);
                    }
                }
            }
            List<Map<String, Object>> summary = new ArrayList<>();
            for (Status s : host.getData().zephyr.statuses) {
                Map<String, Object> count = new LinkedHashMap<>();
                count.put("count", counts.get(s.id));
                count.put("statusKey", s.id);
                count.put("statusName", s.name);
                count.put("statusColor", s.color);
                count.put("statusDescription", s.description);
                summary.add(count);
            }
            cycle.put("totalExecutions", total);
            cycle.put("totalExecuted", executed);
            cycle.put("totalCycleExecutions", direct);
            cycle.put("executionSummaries", Map.of("executionSummary", summary));
            @SuppressWarnings("unchecked")
            Map<String, Object> cycles = (Map<String, Object>) byVersion.computeIfAbsent(String.valueOf(c.get("VERSION_ID")), v -> new LinkedHashMap<>());
            cycles.put(String.valueOf(c.get("ID")), cycle);
            cycles.put("recordsCount", cycles.size());
        }
        if (query.containsKey("versionId") && Long.parseLong(query.get("versionId")) > 0) {
            return byVersion.getOrDefault(query.get("versionId"), Map.of("recordsCount", 0));
        }
        Map<String, Object> lists = new LinkedHashMap<>();
        byVersion.forEach((version, cycles) -> lists.put(version, List.of(cycles)));
        return lists;
    }

    private static boolean given(Map<String, String> query, String name, Object value) {
        return !query.containsKey(name) || query.get(name).equals(String.valueOf(value));
    }

    private static ProjectData project(Host host, Long id) {
        return host.getData().projects.stream().filter(p -> p.id.equals(id)).findFirst().orElse(null);
    }

    private static String versionName(ProjectData project, Long versionId) {
        if (project != null) {
            for (VersionData v : project.versions) {
                if (v.id.equals(versionId)) {
                    return v.name;
                }
            }
        }
        return "Unscheduled";
    }

    private static Status status(Host host, Object id) {
        for (Status s : host.getData().zephyr.statuses) {
            if (String.valueOf(s.id).equals(String.valueOf(id))) {
                return s;
            }
        }
        return null;
    }

    private static Map<Object, Map<String, Object>> byId(List<Map<String, Object>> rows) {
        Map<Object, Map<String, Object>> map = new LinkedHashMap<>();
        for (Map<String, Object> row : rows) {
            map.put(row.get("ID"), row);
        }
        return map;
    }

    private static List<Map<String, Object>> rows(Host host, String sql) throws SQLException {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (Connection conn = host.getDatabase().getConnection(); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.put(rs.getMetaData().getColumnLabel(i), rs.getObject(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }
}
