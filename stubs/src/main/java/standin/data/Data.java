// Stand-in for the host (not the real API): the host's data, read from a JSON data file with gson.
package standin.data;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class Data {

    /** The user name of the logged-in user. */
    public String loggedInUser;

    // -- people and rights (UserComponents) --
    public List<UserData> users = new ArrayList<>();
    public List<GroupData> groups = new ArrayList<>();
    public List<GlobalPermissionData> globalPermissions = new ArrayList<>();
    public List<ProjectPermissionData> projectPermissions = new ArrayList<>();
    public List<ProjectRoleData> projectRoles = new ArrayList<>();
    public List<ProjectRoleActorsData> projectRoleActors = new ArrayList<>();
    public List<SchemeData> schemes = new ArrayList<>();
    public List<SecurityLevelData> issueSecurityLevels = new ArrayList<>();
    public List<AuditRecordData> auditRecords = new ArrayList<>();
    /** Failed logins after which a user must pass an elevated security check. */
    public Long maxAuthenticationAttempts;
    /** Texts of the I18nHelper, by key. */
    public java.util.Map<String, String> i18nTexts = new java.util.LinkedHashMap<>();

    // -- projects and constants (ProjectComponents) --
    public List<ProjectData> projects = new ArrayList<>();
    public List<ProjectCategoryData> projectCategories = new ArrayList<>();
    /** Affects versions, fix versions and components of issues, by issue key. */
    public java.util.Map<String, IssueProjectFieldsData> issueProjectFields = new java.util.LinkedHashMap<>();
    public List<IssueTypeData> issueTypes = new ArrayList<>();
    public List<StatusCategoryData> statusCategories = new ArrayList<>();
    public List<StatusData> statuses = new ArrayList<>();
    public List<PriorityData> priorities = new ArrayList<>();
    public String defaultPriorityId;
    public List<ResolutionData> resolutions = new ArrayList<>();
    public List<CustomFieldTypeData> customFieldTypes = new ArrayList<>();
    public List<CustomFieldData> customFields = new ArrayList<>();
    /** The system fields that the issue navigator can show (id and name). */
    public List<SystemFieldData> systemFields = new ArrayList<>();
    public List<LinkTypeData> issueLinkTypes = new ArrayList<>();
    public List<FilterData> savedFilters = new ArrayList<>();
    /** The host's base URL (jira.baseurl); the host may set it at start. */
    public String baseUrl;
    /** Other application properties, by key. */
    public java.util.Map<String, String> applicationProperties = new java.util.LinkedHashMap<>();
    /** The host's version, e.g. 8.20.0. */
    public String hostVersion;
    public List<LicensedApplicationData> licensedApplications = new ArrayList<>();

    // -- the host's agile and service desk apps (standin.agile, standin.servicedesk); absent = not installed --
    public standin.agile.AgileData agile;
    public standin.servicedesk.ServiceDeskData serviceDesk;

    // -- issues (standin.issues.IssueComponents) --
    /** Issues with their comments, worklogs, labels, links, watchers, votes, attachments, changes and field values. */
    public List<standin.issues.IssueData> issues = new ArrayList<>();
    /** Time tracking: working hours of a day and working days of a week. */
    public double hoursPerDay = 8;
    public double daysPerWeek = 5;

    // -- outside apps (standin.apps.OutsideApps); an app is installed when its data is there --
    public standin.apps.SvnApp.SvnData svn;
    public standin.apps.GitApp.GitData git;
    public standin.apps.ZephyrApp.ZephyrData zephyr;

    public static Data load(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return read(reader);
        }
    }

    public static Data read(Reader reader) {
        Data data = new Gson().fromJson(reader, Data.class);
        return data;
    }
}
