package com.norlafen.jira.jdbc.schema;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.servicedesk.api.ServiceDesk;
import com.atlassian.servicedesk.api.ServiceDeskService;
import com.atlassian.servicedesk.api.queue.Queue;
import com.atlassian.servicedesk.api.queue.QueueQuery;
import com.atlassian.servicedesk.api.queue.QueueRequestQuery;
import com.atlassian.servicedesk.api.queue.QueueService;
import com.atlassian.servicedesk.api.request.CustomerRequest;
import com.atlassian.servicedesk.api.request.CustomerRequestQuery;
import com.atlassian.servicedesk.api.request.CustomerRequestStatusQuery;
import com.atlassian.servicedesk.api.request.ServiceDeskCustomerRequestService;
import com.atlassian.servicedesk.api.request.participant.RequestParticipantQuery;
import com.atlassian.servicedesk.api.request.participant.RequestParticipantService;
import com.atlassian.servicedesk.api.requesttype.RequestType;
import com.atlassian.servicedesk.api.requesttype.RequestTypeGroup;
import com.atlassian.servicedesk.api.requesttype.RequestTypeQuery;
import com.atlassian.servicedesk.api.requesttype.RequestTypeService;
import com.atlassian.servicedesk.api.sla.info.SlaInformation;
import com.atlassian.servicedesk.api.sla.info.SlaInformationCompletedCycle;
import com.atlassian.servicedesk.api.sla.info.SlaInformationOngoingCycle;
import com.atlassian.servicedesk.api.sla.info.SlaInformationQuery;
import com.atlassian.servicedesk.api.sla.info.SlaInformationService;
import com.atlassian.servicedesk.api.sla.metrics.TimeMetric;
import com.atlassian.servicedesk.api.sla.metrics.TimeMetricService;
import com.atlassian.servicedesk.api.util.paging.LimitedPagedRequestImpl;
import com.atlassian.servicedesk.api.util.paging.PagedRequest;
import com.atlassian.servicedesk.api.util.paging.PagedResponse;
import com.atlassian.servicedesk.api.util.paging.SimplePagedRequest;
import com.norlafen.jira.jdbc.utils.ReflectionUtils;
import com.opensymphony.util.TextUtils;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.h2.tools.SimpleResultSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for exposing Jira Service Desk data in the H2 
 * SERVICEDESK schema
 * 
 */
public class SchemaServicedesk extends Schema {

    /**
     * This is the H2 schema name, prefixed to every table in the DDL of create() and to the table
     * names in the throwNoIndexException messages. The getters read cols by position, in the
     * column order declared for their table in create(). A non-null entry is a value that column
     * is constrained to. Most getters need one specific column and otherwise call
     * throwNoIndexException. Only getProjectServicedesk returns rows with no filter at all.
     * Service methods are called by name through ReflectionUtils, so a renamed or retyped API
     * method shows up at runtime as an exception, not at compile time. Most call sites catch that
     * exception and end with fewer or no rows.
     */
    public static final String SCHEMA_SERVICEDESK = "SERVICEDESK";
    
    private static final Logger log = LoggerFactory.getLogger(SchemaServicedesk.class);
    /**
     * This is the row cap shared by every paged getter, checked through hasExceededLimitResults
     * after each page. The field is static but not final, so any assignment changes the cap for
     * every later query in the class. With 10000 and 50 results per page, the loops stop after
     * page 201.
     */
    private static int LIMIT_MAX_RESULT_DEFAULT = 10000;
    
    /**
     * Creates the table declaration for the servicedesk schema
     * 
     * @param method Method of getting data
     * @param table  Table name
     * @param fields Table column fields
     */
    public static void createTableServicedesk(String method, String table, String fields) {
        // The method name is passed along with SchemaServicedesk.class, so it must match one of
        // the static getters in this class exactly. The fields string fixes the column order in
        // which the getters read cols.
        createTable(SchemaServicedesk.class, method, SCHEMA_SERVICEDESK, table, fields, null);
    }
    
    /**
    * Creates the definition of the foreign key for the servicedesk schema that
    * points to the public schema
    * 
    * @param sourceTable Source table 
    * @param sourceField Source field 
    * @param targetTable Object table target foreign key
    * @param targetField Allusion field target foreign key
    */
    public static void createServiceDeskPublicForeignKey(String sourceTable, String sourceField, String targetTable, 
            String targetField) {
        // The target side is always the PUBLIC schema.
        createForeignKey(SCHEMA_SERVICEDESK, sourceTable, sourceField, "PUBLIC", targetTable, 
                targetField);
    }
    
    /**
    * Creates the definition of the foreign key for the servicedesk schema that
    * points to the servicedesk schema
    * 
    * @param sourceTable Source table 
    * @param sourceField Source field 
    * @param targetTable Object table target foreign key
    * @param targetField Allusion field target foreign key
    */
    public static void createServiceDeskForeignKey(String sourceTable, String sourceField, String targetTable, 
            String targetField) {
        // Both ends of the key are in the SERVICEDESK schema.
        createForeignKey(SCHEMA_SERVICEDESK, sourceTable, sourceField, SCHEMA_SERVICEDESK, targetTable, targetField);
    }
    
    /**
     * Creates the SERVICEDESK schema with its tables, indexes and foreign keys.
     */
    public static void create() {
        // In H2 this statement fails if a SERVICEDESK schema already exists. Tables follow in
        // dependency order, so each foreign key targets a table created earlier.
        // PROJECTSERVICEDESKS comes first because most later tables reference it.
        executeAdmin("CREATE SCHEMA "+SCHEMA_SERVICEDESK);
        
        // Create Table 'PROJECTSERVICEDESKS' and its foreign key with Table 'PROJECTS'
        createTableServicedesk("getProjectServicedesk", "PROJECTSERVICEDESKS", 
                "ID BIGINT, PROJECTID BIGINT");
        // ID and PROJECTID are the two filters getProjectServicedesk accepts.
        executeAdmin("CREATE INDEX PROJECTSERVICEDESKS_ID_INDEX ON "+SCHEMA_SERVICEDESK+".PROJECTSERVICEDESKS(ID)");
        executeAdmin("CREATE INDEX PROJECTSERVICEDESKS_PROJECTID_INDEX ON "+SCHEMA_SERVICEDESK+".PROJECTSERVICEDESKS(PROJECTID)");
        createServiceDeskPublicForeignKey("PROJECTSERVICEDESKS", "PROJECTID", "PROJECTS", "ID");
        
        // Create Table 'QUEUES' and its foreign key with Table 'PROJECTSERVICEDESKS'
        createTableServicedesk("getQueueServiceDesks", "QUEUES", 
                "ID BIGINT, SERVICEDESKID BIGINT, NAME VARCHAR, COUNTER BIGINT, FIELDS VARCHAR, QUEUEJQL VARCHAR");
        // SERVICEDESKID alone, and ID with SERVICEDESKID, match the required and the optional
        // filter of getQueueServiceDesks.
        executeAdmin("CREATE INDEX QUEUES_SERVICEDESKID_INDEX ON "+SCHEMA_SERVICEDESK+".QUEUES(SERVICEDESKID)");
        executeAdmin("CREATE INDEX QUEUES_QUEUEID_SERVICEDESKID_INDEX ON "+SCHEMA_SERVICEDESK+".QUEUES(ID, SERVICEDESKID)");
        createServiceDeskForeignKey("QUEUES", "SERVICEDESKID", "PROJECTSERVICEDESKS", "ID");
        
        // Create Table 'QUEUEISSUES' and its foreign key with Table 'QUEUES', 'PROJECTSERVICEDESKS' and 'ISSUES'
        createTableServicedesk("getQueueIssuesServiceDesks", "QUEUEISSUES", 
                "QUEUEID BIGINT, SERVICEDESKID BIGINT, ISSUEID BIGINT");
        // The composite index covers the two columns getQueueIssuesServiceDesks requires together.
        executeAdmin("CREATE INDEX QUEUEISSUES_QUEUEID_SERVICEDESKID_INDEX ON "+SCHEMA_SERVICEDESK+".QUEUEISSUES(QUEUEID, SERVICEDESKID)");
        createServiceDeskForeignKey("QUEUEISSUES", "QUEUEID", "QUEUES", "ID");
        createServiceDeskForeignKey("QUEUEISSUES", "SERVICEDESKID", "PROJECTSERVICEDESKS", "ID");
        createServiceDeskPublicForeignKey("QUEUEISSUES", "ISSUEID", "ISSUES", "ID");
        
        // Create Table 'REQUESTTYPEDENITIONS' and its foreign key with Table 'ISSUETYPEDEFINITIONS'
        createTableServicedesk("getRequestTypeDefinitions", "REQUESTTYPEDENITIONS", 
                "ID BIGINT, ISSUETYPEID BIGINT, NAME VARCHAR, DESCRIPTION VARCHAR");
        // REQUESTTYPEDENITIONS is spelled this way wherever it is referenced, including the
        // foreign keys from REQUESTTYPES and REQUESTTYPESGROUPS and the throwNoIndexException
        // message. A rename must change all of them.
        executeAdmin("CREATE INDEX REQUESTTYPEDENITIONS_ID_INDEX ON "+SCHEMA_SERVICEDESK+".REQUESTTYPEDENITIONS(ID)");
        createServiceDeskPublicForeignKey("REQUESTTYPEDENITIONS", "ISSUETYPEID", "ISSUETYPEDEFINITIONS", "ID");
        
        // Create Table 'REQUESTTYPES' and its foreign key with Table 'REQUESTTYPEDENITIONS' and 'PROJECTSERVICEDESKS'
        createTableServicedesk("getRequestTypesForServiceDesk", "REQUESTTYPES", 
                "REQUESTTYPEID BIGINT, SERVICEDESKID BIGINT");
        // SERVICEDESKID is the only filter getRequestTypesForServiceDesk accepts.
        executeAdmin("CREATE INDEX REQUESTTYPES_SERVICEDESKID_INDEX ON "+SCHEMA_SERVICEDESK+".REQUESTTYPES(SERVICEDESKID)");
        createServiceDeskForeignKey("REQUESTTYPES", "REQUESTTYPEID", "REQUESTTYPEDENITIONS", "ID");
        createServiceDeskForeignKey("REQUESTTYPES", "SERVICEDESKID", "PROJECTSERVICEDESKS", "ID");
        
        // Create Table 'REQUESTISSUEPARTICIPANTS' and its foreign key with Table 'USERS' and 'ISSUES'
        createTableServicedesk("getRequestIssueParticipants", "REQUESTISSUEPARTICIPANTS", 
                "USERNAME VARCHAR, ISSUEID BIGINT");
        // ISSUEID is the only filter getRequestIssueParticipants accepts.
        executeAdmin("CREATE INDEX REQUESTISSUEPARTICIPANTS_ISSUEID_INDEX ON "+SCHEMA_SERVICEDESK+".REQUESTISSUEPARTICIPANTS(ISSUEID)");
        // This key joins on USERS.USERNAME, a text column, not on a numeric id.
        createServiceDeskPublicForeignKey("REQUESTISSUEPARTICIPANTS", "USERNAME", "USERS", "USERNAME");
        createServiceDeskPublicForeignKey("REQUESTISSUEPARTICIPANTS", "ISSUEID", "ISSUES", "ID");
        
        // Create Table 'SLAMETRICS' and its foreign key with Table 'PROJECTSERVICEDESKS'
        createTableServicedesk("getSLAMetrics", "SLAMETRICS", 
                "ID BIGINT, NAME VARCHAR, SERVICEDESKID BIGINT, CUSTOMFIELDID BIGINT");
        executeAdmin("CREATE INDEX SLAMETRICS_ID_INDEX ON "+SCHEMA_SERVICEDESK+".SLAMETRICS(SERVICEDESKID)");
        // SERVICEDESKID leads because getSLAMetrics requires it, with the metric ID as optional
        // second column.
        executeAdmin("CREATE INDEX SLAMETRICS_ID_SERVICEDESKID_INDEX ON "+SCHEMA_SERVICEDESK+".SLAMETRICS(SERVICEDESKID, ID)");
        createServiceDeskForeignKey("SLAMETRICS", "SERVICEDESKID", "PROJECTSERVICEDESKS", "ID");
        // CUSTOMFIELDID points to ISSUECUSTOMFIELDDEFINITIONS in the PUBLIC schema.
        createServiceDeskPublicForeignKey("SLAMETRICS", "CUSTOMFIELDID", "ISSUECUSTOMFIELDDEFINITIONS", "ID");
        
        // Create Table 'SLAMETRICISSUES' and its foreign key with Table 'SLAMETRICS' and 'ISSUES'
        createTableServicedesk("getSLAMetricIssues", "SLAMETRICISSUES", 
                "SLAMETRICID BIGINT, ISSUEID BIGINT, COMPLETEDCYCLE BOOLEAN, ISBREACHED BOOLEAN, BREACHEDTIME TIMESTAMP, "
                + "ELAPSEDTIME VARCHAR, GOALDURATION VARCHAR, REMAININGTIME VARCHAR, STARTTIME TIMESTAMP, STOPTIME TIMESTAMP"
                + ", ISPAUSED BOOLEAN, WITHINCALENDARHOURS BOOLEAN");
        executeAdmin("CREATE INDEX SLAMETRICISSUES_ISSUEID_INDEX ON "+SCHEMA_SERVICEDESK+".SLAMETRICISSUES(ISSUEID)");
        // ISSUEID leads because getSLAMetricIssues requires it, with SLAMETRICID as optional
        // second column.
        executeAdmin("CREATE INDEX SLAMETRICISSUES_SLAMETRICID_ISSUEID_INDEX ON "+SCHEMA_SERVICEDESK+".SLAMETRICISSUES(ISSUEID, SLAMETRICID)");
        createServiceDeskForeignKey("SLAMETRICISSUES", "SLAMETRICID", "SLAMETRICS", "ID");
        createServiceDeskPublicForeignKey("SLAMETRICISSUES", "ISSUEID", "ISSUES", "ID");
        
        // Create Table 'REQUESTTYPEISSUES' and its foreign key with Table 'REQUESTTYPES', 'PROJECTSERVICEDESKS' and 'ISSUES'
        createTableServicedesk("getRequestTypesIssues", "REQUESTTYPEISSUES", 
                "SERVICEDESKID BIGINT, REQUESTTYPEID BIGINT, ISSUEID BIGINT");
        // These three indexes match the filter combinations getRequestTypesIssues accepts: desk
        // with type, desk alone, and issue.
        executeAdmin("CREATE INDEX REQUESTTYPEISSUES_SERVICEDESKID_REQUESTTYPEID_INDEX ON "+SCHEMA_SERVICEDESK+".REQUESTTYPEISSUES(SERVICEDESKID,REQUESTTYPEID)");
        executeAdmin("CREATE INDEX REQUESTTYPEISSUES_SERVICEDESKID_INDEX ON "+SCHEMA_SERVICEDESK+".REQUESTTYPEISSUES(SERVICEDESKID)");
        executeAdmin("CREATE INDEX REQUESTTYPEISSUES_ISSUEID_INDEX ON "+SCHEMA_SERVICEDESK+".REQUESTTYPEISSUES(ISSUEID)");
        // These are two single-column keys to REQUESTTYPES, one on REQUESTTYPEID and one on
        // SERVICEDESKID, not one composite key.
        createServiceDeskForeignKey("REQUESTTYPEISSUES", "REQUESTTYPEID", "REQUESTTYPES", "REQUESTTYPEID");
        createServiceDeskForeignKey("REQUESTTYPEISSUES", "SERVICEDESKID", "REQUESTTYPES", "SERVICEDESKID");
        createServiceDeskPublicForeignKey("REQUESTTYPEISSUES", "ISSUEID", "ISSUES", "ID");
        
        // Create Table 'REQUESTISSUESTATUSHISTORY' and its foreign key with Table 'ISSUES'
        createTableServicedesk("getRequestStatus", "REQUESTISSUESTATUSHISTORY", 
                "ISSUEID BIGINT, REQUESTSTATUS VARCHAR, TIMEEXECUTETRANSITION TIMESTAMP");
        // ISSUEID is the only filter getRequestStatus accepts.
        executeAdmin("CREATE INDEX REQUESTISSUESTATUSHISTORY_ISSUEID_INDEX ON "+SCHEMA_SERVICEDESK+".REQUESTISSUESTATUSHISTORY(ISSUEID)");
        createServiceDeskPublicForeignKey("REQUESTISSUESTATUSHISTORY", "ISSUEID", "ISSUES", "ID");
        
        // Tables only created for Jira service desk version 3.3.0 and later
        if (isServiceDeskVersionEqualOrGreater(3, 3, 0)) {
            // Create Table 'APPROVALISSUES' and its foreign key with Table 'ISSUES' 
            createTableServicedesk("getApprovalIssues", "APPROVALISSUES", 
                            "ID BIGINT, ISSUEID BIGINT, WORKFLOWSTATUS VARCHAR, APPROVALSTATUS VARCHAR");
            executeAdmin("CREATE INDEX APPROVALISSUES_ID_INDEX ON "+SCHEMA_SERVICEDESK+".APPROVALISSUES(ID)");
            // ID and ISSUEID are the two filters getApprovalIssues accepts.
            executeAdmin("CREATE INDEX APPROVALISSUES_ISSUEID_INDEX ON "+SCHEMA_SERVICEDESK+".APPROVALISSUES(ISSUEID)");
            createServiceDeskPublicForeignKey("APPROVALISSUES", "ISSUEID", "ISSUES", "ID");
            
            // Create Table 'REQUESTTYPESGROUPS' and its foreign key with Table 'REQUESTTYPEDENITIONS' 
            createTableServicedesk("getRequestTypesForGroup", "REQUESTTYPESGROUPS", "ID BIGINT, REQUESTTYPEID BIGINT, NAME VARCHAR");
            // REQUESTTYPEID and the group ID are the two filters getRequestTypesForGroup accepts.
            executeAdmin("CREATE INDEX REQUESTTYPESGROUPS_REQUESTTYPEID_INDEX ON "+SCHEMA_SERVICEDESK+".REQUESTTYPESGROUPS(REQUESTTYPEID)");
            executeAdmin("CREATE INDEX REQUESTTYPESGROUPS_ID_INDEX ON "+SCHEMA_SERVICEDESK+".REQUESTTYPESGROUPS(ID)");
            // The target table is created outside the version check, so it exists whenever this
            // one does.
            createServiceDeskForeignKey("REQUESTTYPESGROUPS", "REQUESTTYPEID", "REQUESTTYPEDENITIONS", "ID");
            
            // Create Table 'ORGANIZATIONS' and its foreign key with Table 'PROJECTSERVICEDESKS'
            createTableServicedesk("getOrganizationServiceDesks", "ORGANIZATIONS", "ID BIGINT, SERVICEDESKID BIGINT, NAME VARCHAR");
            // SERVICEDESKID is the only filter getOrganizationServiceDesks accepts.
            executeAdmin("CREATE INDEX ORGANIZATIONS_SERVICEDESKID_INDEX ON "+SCHEMA_SERVICEDESK+".ORGANIZATIONS(SERVICEDESKID)");
            createServiceDeskForeignKey("ORGANIZATIONS", "SERVICEDESKID", "PROJECTSERVICEDESKS", "ID");
            
            // Create Table 'ORGANIZATIONUSERS' and its foreign key with Table 'ORGANIZATIONS' and 'USERS'
            createTableServicedesk("getOrganizationServiceDeskUsers", "ORGANIZATIONUSERS", "ORGANIZATIONID BIGINT, USERNAME VARCHAR");
            // ORGANIZATIONID is the only filter getOrganizationServiceDeskUsers accepts.
            executeAdmin("CREATE INDEX ORGANIZATIONUSERS_ORGANIZATIONID_INDEX ON "+SCHEMA_SERVICEDESK+".ORGANIZATIONUSERS(ORGANIZATIONID)");
            createServiceDeskForeignKey("ORGANIZATIONUSERS", "ORGANIZATIONID", "ORGANIZATIONS", "ID");
            createServiceDeskPublicForeignKey("ORGANIZATIONUSERS", "USERNAME", "USERS", "USERNAME");
            
            // Create Table 'APPROVALISSUEUSERS' and its foreign key with Table 'APPROVALISSUES' and 'USERS'
            createTableServicedesk("getApprovalIssueUsers", "APPROVALISSUEUSERS", "APPROVALISSUEID BIGINT, USERNAME VARCHAR, DECISION VARCHAR");
            executeAdmin("CREATE INDEX APPROVALISSUEUSERS_APPROVALISSUEID_INDEX ON "+SCHEMA_SERVICEDESK+".APPROVALISSUEUSERS(APPROVALISSUEID)");
            // APPROVALISSUES is created earlier in this same block, so this key has its target in
            // place.
            createServiceDeskForeignKey("APPROVALISSUEUSERS", "APPROVALISSUEID", "APPROVALISSUES", "ID");
            createServiceDeskPublicForeignKey("APPROVALISSUEUSERS", "USERNAME", "USERS", "USERNAME");
        }
    }
    
    /**
     * Executes service desk service for Project by filtering the different 
     * possible values
     * 
     * @param conn
     *            Database connection
     * @param cols
     *            Array of columns that contain the information of where to 
     *            filter the object to be searched
     * @param rs
     *            ResultSet to which the Rows will be added
     * @return ResultSet with the rows needed to populate the PROJECTSERVICEDESKS 
     * table
     * @throws SQLException
     */
    public static ResultSet getProjectServicedesk(Connection conn, Object[] cols, SimpleResultSet rs) 
            throws SQLException {
        // The ID filter in cols[0] takes precedence. When both ID and PROJECTID are given, only
        // the service desk id lookup runs.
        if (null != cols[0]) {
            // A non-numeric value makes new Long throw NumberFormatException out of the getter.
            getProjectServicedeskByServiceDeskId(new Long(cols[0].toString()), rs);
            return rs;
        }
        if (null != cols[1]) {
            getProjectServicedeskByProjectId(new Long(cols[1].toString()), rs);
            return rs;
        }
        // With no filter, every service desk that getServiceDesks returns for the logged-in user
        // is added, across all pages up to the row cap.
        getAllServicedeskProjectsDefault(rs);
        return rs;
    }
    
    /**
     * Executes service desk service for Project By ServiceDeskId
     * 
     * @param serviceDeskId Service Desk Id of the object to consult
     * @param rs ResultSet to which the Rows will be added
     */
    private static void getProjectServicedeskByServiceDeskId(Long serviceDeskId, SimpleResultSet rs) {
        ServiceDeskService serviceDeskService = getService(ServiceDeskService.class);
        ServiceDesk serviceDesk = (ServiceDesk)getServiceDeskByServiceDeskId(serviceDeskService, serviceDeskId);
        // An unknown service desk id leaves serviceDesk null and adds no row.
        if (null != serviceDesk) {
            rs.addRow(new Object[] {serviceDesk.getId(), serviceDesk.getProjectId() });
        }
    }
    
    /**
     * Executes service desk service for Project By ProjectId
     * 
     * @param projectId Project Id of the object to consult
     * @param rs ResultSet to which the Rows will be added
     */
    private static void getProjectServicedeskByProjectId(Long projectId, SimpleResultSet rs) {
        // The project is resolved for the current user first. A null project ends the lookup
        // before the service desk API is called.
        Project project = getProjectByIdForCurrentUser(projectId);
        Object result = null;
        if (null != project) {
            ServiceDeskService serviceDeskService = getService(ServiceDeskService.class);
            try {
                // A failure here is swallowed and leaves result null, so the project adds no row.
                result = ReflectionUtils.invokeMethod(serviceDeskService.getClass(), "getServiceDeskForProject", 
                        new Class[] {ApplicationUser.class, Project.class}, 
                        serviceDeskService, new Object[] {getLoggedInUser(), project});
            } catch (Exception ex) {
            }
            ServiceDesk serviceDesk = (ServiceDesk)ReflectionUtils.extractObjectFromFugueEither(result);
            if (null != serviceDesk) {
                rs.addRow(new Object[] {serviceDesk.getId(), serviceDesk.getProjectId() });
            }
        }
    }
    
    /**
     * Executes service desk service for getting all projects
     * 
     * @param rs ResultSet to which the Rows will be added
     */
    private static void getAllServicedeskProjectsDefault(SimpleResultSet rs){
        List<ServiceDesk> lserviceDesk = getAllProjectServiceDeskWithPermission();
        for(ServiceDesk serviceDesk : lserviceDesk){
            rs.addRow(new Object[] {serviceDesk.getId(), serviceDesk.getProjectId() });
        }
    }
    
    /**
     * Returns a list of service desk with permission corresponding to the 
     * current user, reading the API results page by page
     * @return List with all objects of type ServiceDesk
     */
    private static List<ServiceDesk> getAllProjectServiceDeskWithPermission() {
        // The counter starts at 0 and is incremented before the first request, so the first
        // request is page 1.
        int page = 0;
        Object result = null;
        List<ServiceDesk> lserviceDesk = new ArrayList<ServiceDesk>();
        ServiceDeskService serviceDeskService = getService(ServiceDeskService.class);
        PagedResponse<ServiceDesk> pagedResponse = null;

        do {
            try {
                page++;
                PagedRequest pageRequest = getPagedRequest(page);
                // Two getServiceDesks signatures are supplied: (user, PagedRequest), and (user,
                // Boolean, PagedRequest) with Boolean.FALSE. Both use the same page request.
                result = ReflectionUtils.tryTwoCallsWithDifferentParameters(
                        serviceDeskService, "getServiceDesks", 
                        new Class[] {ApplicationUser.class, PagedRequest.class},
                        new Class[] {ApplicationUser.class, Boolean.class, PagedRequest.class},
                        new Object[] {getLoggedInUser(), pageRequest},
                        new Object[] {getLoggedInUser(), Boolean.FALSE, pageRequest});
            } catch(Exception ex) {
                // Any failure becomes a null response, which ends the loop. Service desks gathered
                // from earlier pages are still returned.
                result = null;
            }

            pagedResponse = (PagedResponse<ServiceDesk>) ReflectionUtils.extractObjectFromFugueEither(result);
            if (null == pagedResponse) {
                break;
            }

            lserviceDesk.addAll(pagedResponse.getResults());
        } while (null != pagedResponse && pagedResponse.hasNextPage() && !hasExceededLimitResults(page));        

        return lserviceDesk;
    }
    
    /**
     * Executes approval service for Approval Issues by filtering the different 
     * possible values
     * 
     * @param conn Database connection
     * @param cols  Array of columns that contain the information of where to 
     *            filter the object to be searched
     * @param rs
     *            ResultSet to which the Rows will be added
     * @return ResultSet with the rows needed to populate the Table 
     * APPROVALISSUES
     * @throws SQLException
     */
    @SuppressWarnings("unchecked")
    public static ResultSet getApprovalIssues(Connection conn, Object[] cols, SimpleResultSet rs) 
            throws SQLException {
        // cols[0] is the approval ID and takes precedence over ISSUEID in cols[1]. It is parsed as
        // Integer, so an ID beyond int range throws NumberFormatException.
        if (null != cols[0]) {
            getApprovalIssuesById(new Integer(cols[0].toString()), rs);
            return rs;
        }
        if (null != cols[1]) {
            getApprovalIssuesByIssueId(new Long(cols[1].toString()), rs);
            return rs;
        }
        // Neither ID nor ISSUEID is constrained, so the table cannot be listed.
        throwNoIndexException(SchemaServicedesk.SCHEMA_SERVICEDESK
                + ".APPROVALISSUES", conn);
        return rs;
    }
    
    /**
     * Executes approval service for Approval Issues By Id
     * 
     * @param approvalId Approval Issue Id of the object to consult
     * @param rs ResultSet to which the Rows will be added
     */
    private static void getApprovalIssuesById(Integer approvalId, SimpleResultSet rs) throws SQLException {
        try {
            // The ApprovalService is looked up by class name and comes back as a map. Its "class"
            // entry is used to resolve methods, and its "object" entry is the instance they are
            // invoked on.
            Map<String, Object> approvalService = ReflectionUtils.getComponentForClassName("com.atlassian.servicedesk.api.approval.ApprovalService");
            Object approval = getApprovalFromService(approvalService, approvalId);
            if (null != approval) {
                // APPROVALISSUES columns are ID, ISSUEID, WORKFLOWSTATUS and APPROVALSTATUS. The
                // approval's name fills WORKFLOWSTATUS, and the decision text fills
                // APPROVALSTATUS, or null when no decision can be read.
                String decision = getApprovalDecision(approval);
                if (null != decision) {
                    rs.addRow(new Object[] {
                        ReflectionUtils.invokeMethod(approval.getClass(), "getId", null, approval, null),
                        ReflectionUtils.invokeMethod(approval.getClass(), "getIssueId", null, approval, null),
                        ReflectionUtils.invokeMethod(approval.getClass(), "getName", null, approval, null),
                        decision });
                } else {
                    rs.addRow(new Object[] {
                            ReflectionUtils.invokeMethod(approval.getClass(), "getId", null, approval, null),
                            ReflectionUtils.invokeMethod(approval.getClass(), "getIssueId", null, approval, null),
                            ReflectionUtils.invokeMethod(approval.getClass(), "getName", null, approval, null),
                            null });
                }
            }
        } catch (Exception ex) {
            // Any exception becomes an SQLException carrying only the message. The cause and its
            // stack trace are not attached.
            throw new SQLException(ex.getMessage());
        }
    }
    
    /**
     * Returns an object of type Approval related to a approvalId
     * @param service Map with the name and value of the service to approval
     * @param approvalId  Approval Issue Id of the object to consult
     * @return One object of type Approval 
     */
    @SuppressWarnings("unchecked")
    private static Object getApprovalFromService(Map<String, Object> service, Integer approvalId){
        Object approval = null;
        // A null service map returns null, so the caller adds no row.
        if (null != service) {
            try {
                // The Integer id is passed for an int parameter and unboxed by the reflective
                // call. Any failure is swallowed and returns null.
                Object resultApproval = ReflectionUtils.invokeMethod((Class<Object>) service.get("class"), "getApprovalById", 
                        new Class[] {ApplicationUser.class, int.class}, 
                        service.get("object"), new Object[] {getLoggedInUser(), approvalId});
                
                if (null != resultApproval) {
                    approval = ReflectionUtils.extractObjectFromFugueEither(resultApproval);
                }
            } catch (Exception e) {
            }
        }
        return approval;
    }
    
    /**
     * Returns a string corresponding to the Approval Decision Class Type
     * 
     * @param approval The object to consult
     * @return Approval Decision Class Type
     * @throws NoSuchMethodException
     * @throws SecurityException
     * @throws IllegalAccessException
     * @throws IllegalArgumentException
     * @throws InvocationTargetException
     */
    @SuppressWarnings("unchecked")
    private static String getApprovalDecision(Object approval) throws NoSuchMethodException, SecurityException, IllegalAccessException,
    IllegalArgumentException, InvocationTargetException {
        String decision = null;
        // This first getDecision call has no surrounding catch, so a missing method propagates to
        // the caller as a reflective exception.
        Object resultDecision = ReflectionUtils.invokeMethod(approval.getClass(), "getDecision", null, approval, null);
        if (null != resultDecision) {
            try {
                // Two shapes of the getDecision result are handled. First it is read as a Fugue
                // Option whose content is the decision type itself.
                Object approvalDecisionType = ReflectionUtils.extractObjectFromFugueOption(resultDecision);
                if (null != approvalDecisionType) {
                    decision = approvalDecisionType.toString();
                }
            } catch (Exception ex) {
                // If that extraction throws, the value is read as an Optional holding a decision
                // object, and that object's own getDecision supplies the type. If both fail, the
                // decision stays null and the row gets a null status.
                try {
                    Object approvalDecision = ReflectionUtils.extractObjectFromOptional(resultDecision);
                    if (null != approvalDecision) {
                        Object approvalDecisionType = ReflectionUtils.invokeMethod(approvalDecision.getClass(), "getDecision", null, approvalDecision, null);
                        if (null != approvalDecisionType) {
                            decision = approvalDecisionType.toString();
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
        return decision;
    }
    
    /**
     * Executes approval service for Approval Issues By IssueId
     * 
     * @param issueId Issue Id of the object to consult
     * @param rs ResultSet to which the Rows will be added
     */
    @SuppressWarnings("unchecked")
    private static void getApprovalIssuesByIssueId(Long issueId, SimpleResultSet rs) throws SQLException {
        int page = 0;
        try {
            Map<String, Object> approvalService = ReflectionUtils.getComponentForClassName("com.atlassian.servicedesk.api.approval.ApprovalService");
            
            // The builder is restricted to the issue once. Only the paged request changes between
            // iterations.
            Object queryBuilder = ReflectionUtils.invokeMethod((Class<Object>) approvalService.get("class"), "newQueryBuilder", null, approvalService.get("object"), null);
            queryBuilder = ReflectionUtils.invokeMethod(queryBuilder.getClass(), "issue", 
                    new Class[] {Long.class}, queryBuilder, new Object[] {issueId});
            
            Object approvalQuery = null;
            PagedResponse<Object> pagedResponse = null;
            do {
                // The pre-increment makes the first request page 1. The builder returned by each
                // call replaces the previous one.
                queryBuilder = ReflectionUtils.invokeMethod(queryBuilder.getClass(), "pagedRequest", 
                        new Class[] {PagedRequest.class}, queryBuilder, new Object[] {getPagedRequest(++page)});
               
                approvalQuery = ReflectionUtils.invokeMethod(queryBuilder.getClass(), "build", null, queryBuilder, null);
                // A null response means the service call or its unwrapping failed. The loop ends,
                // keeping rows from earlier pages.
                pagedResponse = (PagedResponse<Object>) getApprovalsFromService(approvalService, approvalQuery);
                if (null == pagedResponse) {
                    break;
                }
                insertApprovals(pagedResponse, rs);
            } while (null != pagedResponse && pagedResponse.hasNextPage() && !hasExceededLimitResults(page));
            
        } catch (Exception ex) {
            // Every failure in this method, including a missing ApprovalService component, reaches
            // the caller as an SQLException with only the message.
            throw new SQLException(ex.getMessage());
        }
    }

    /**
     * Inserts on a ResultSet, the results corresponding to the values of
     * approvals
     * 
     * @param pagedResponse Object that maintains a cursor to the last object consulted
     *            in the previous query and contains the list of objects of type
     *            Approval
     * @param rs ResultSet to which the Rows will be added            
     * @throws NoSuchMethodException
     * @throws SecurityException
     * @throws IllegalAccessException
     * @throws IllegalArgumentException
     * @throws InvocationTargetException
     */
    @SuppressWarnings("unchecked")
    private static void insertApprovals(PagedResponse<Object> pagedResponse, SimpleResultSet rs)
            throws NoSuchMethodException, SecurityException, IllegalAccessException,
            IllegalArgumentException, InvocationTargetException {
        List<Object> approvals = pagedResponse.getResults();
        for (Object approval : approvals) {
            // The row layout matches getApprovalIssuesById: ID, ISSUEID, approval name, then
            // decision or null.
            String decision = getApprovalDecision(approval);
            if (null != decision) {
                rs.addRow(new Object[] {
                        ReflectionUtils.invokeMethod(approval.getClass(), "getId", null, approval, null),
                        ReflectionUtils.invokeMethod(approval.getClass(), "getIssueId", null, approval, null),
                        ReflectionUtils.invokeMethod(approval.getClass(), "getName", null, approval, null),
                        decision });
            } else {
                rs.addRow(new Object[] {
                        ReflectionUtils.invokeMethod(approval.getClass(), "getId", null, approval, null),
                        ReflectionUtils.invokeMethod(approval.getClass(), "getIssueId", null, approval, null),
                        approval.getClass().getMethod("getName").invoke(approval),
                        null });
            }
        }
    }
    
    /**
     * Returns a pagedResponse by searching for approvals using a service desk service and a search query
     * @param service Map with the name and value of the service to approval
     * @param query Search query
     * @return pagedResponse
     * @throws NoSuchMethodException
     * @throws SecurityException
     * @throws IllegalAccessException
     * @throws IllegalArgumentException
     * @throws InvocationTargetException
     */
    @SuppressWarnings("unchecked")
    private static Object getApprovalsFromService(Map<String, Object> service, Object query) 
            throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException{
        Object pageResponseApproval = null;
        if (null != service) {
            try {
                // The getApprovals parameter type is taken from the ApprovalQuery interface the
                // query implements, so the lookup matches the declared interface parameter instead
                // of the implementation class. Exceptions are swallowed, and the resulting null
                // ends the caller's paging loop.
                Object resultApprovals = ReflectionUtils.invokeMethod((Class<Object>) service.get("class"), "getApprovals", 
                        new Class[] {ApplicationUser.class, ReflectionUtils.getInterfaceByName(query, "com.atlassian.servicedesk.api.approval.ApprovalQuery")}, 
                        service.get("object"), new Object[] {getLoggedInUser(),query});
                if (null != resultApprovals) {
                    pageResponseApproval = ReflectionUtils.extractObjectFromFugueEither(resultApprovals);
                }
            } catch (Exception e) {
            }
        }
        return pageResponseApproval;
    }
    
    /**
     * Executes approval service for Approval Issue Users by filtering the different 
     * possible values
     * 
     * @param conn Database connection
     * @param cols  Array of columns that contain the information of where to 
     *            filter the object to be searched
     * @param rs
     *            ResultSet to which the Rows will be added
     * @return ResultSet with the rows needed to populate the Table 
     * APPROVALISSUEUSERS
     * @throws SQLException
     */
    public static ResultSet getApprovalIssueUsers(Connection conn, Object[] cols, SimpleResultSet rs) 
            throws SQLException {
        // Only APPROVALISSUEID (cols[0]) is accepted. A filter on USERNAME alone goes to
        // throwNoIndexException.
        if (null != cols[0]) {
            getApprovalUsersByApprovalId(new Integer(cols[0].toString()), rs);
            return rs;
        }
        throwNoIndexException(SchemaServicedesk.SCHEMA_SERVICEDESK
                + ".APPROVALISSUEUSERS", conn);
        return rs;
    }
    
    /**
     * Executes approval service for Approval Issue Users By ApprovalId
     * 
     * @param approvalId Approval Issue Id of the object to consult
     * @param rs ResultSet to which the Rows will be added
     */
    @SuppressWarnings("unchecked")
    private static void getApprovalUsersByApprovalId(Integer approvalId, SimpleResultSet rs) 
            throws SQLException {
        try {
            Map<String, Object> approvalService = ReflectionUtils.getComponentForClassName("com.atlassian.servicedesk.api.approval.ApprovalService");
            Object approval = getApprovalFromService(approvalService,approvalId);
            if (null != approval) {
                Object resultApprovers = null;
                try {
                    // getApprovers is resolved against the Approval interface the object
                    // implements. A failure is swallowed and leaves resultApprovers null, which
                    // adds no rows.
                    resultApprovers = ReflectionUtils.invokeMethod((Class<Object>) approvalService.get("class"), "getApprovers", 
                        new Class[] {ApplicationUser.class, ReflectionUtils.getInterfaceByName(approval, "com.atlassian.servicedesk.api.approval.Approval")}, 
                        approvalService.get("object"), new Object[] {getLoggedInUser(), approval});
                } catch (Exception e) {
                }
                
                if (null != resultApprovers) {
                    Object approvers = ReflectionUtils.extractObjectFromFugueEither(resultApprovers);
                    if (null != approvers) {
                        // The unwrapped value is treated as a List of approvers. Each approver
                        // gives one row: the approval ID, the approver's username, and the
                        // decision.
                        for (Object approver : (List<Object>)approvers) {
                            Object approvalDecisionType = null;
                            ApplicationUser user = (ApplicationUser)ReflectionUtils.invokeMethod(approver.getClass(), "getApproverUser", null, approver, null);
                            Object approverDecision = ReflectionUtils.invokeMethod(approver.getClass(), "getApproverDecision", null, approver, null);
                            if (null != approverDecision) {
                                // The decision is extracted in the same order as in
                                // getApprovalDecision: Fugue Option first, then Optional. Here the
                                // Optional's content is written via toString directly, with no
                                // further getDecision call.
                                try {
                                    approvalDecisionType = ReflectionUtils.extractObjectFromFugueOption(approverDecision);
                                } catch (Exception ex) {
                                    try {
                                        approvalDecisionType = ReflectionUtils.extractObjectFromOptional(approverDecision);
                                    } catch (Exception e) {
                                    }
                                }
                            }
                            if(null != approvalDecisionType){
                                rs.addRow(new Object[] {
                                        ReflectionUtils.invokeMethod(approval.getClass(), "getId", null, approval, null),
                                        user.getUsername(),
                                        approvalDecisionType.toString() });
                            } else {
                                rs.addRow(new Object[] {
                                        ReflectionUtils.invokeMethod(approval.getClass(), "getId", null, approval, null),
                                        user.getUsername(),
                                        null });
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Errors outside the swallowed calls surface as an SQLException with only the message.
            throw new SQLException(ex.getMessage());
        }
    }
    
    /**
     * Executes organization service for Organization by filtering the different 
     * possible values
     * 
     * @param conn Database connection
     * @param cols  Array of columns that contain the information of where to 
     *            filter the object to be searched
     * @param rs
     *            ResultSet to which the Rows will be added
     * @return REsultSet with the rows needed to populate the ORGANIZATIONS 
     * table
     * @throws SQLException
     */
    public static ResultSet getOrganizationServiceDesks(Connection conn, Object[] cols, SimpleResultSet rs) 
            throws SQLException {
        // Only SERVICEDESKID (cols[1]) selects organizations. A filter on ID alone goes to
        // throwNoIndexException. The value is parsed as Integer.
        if (null != cols[1]) {
            getOrganizationServiceDesksForServiceDeskId(new Integer(cols[1].toString()), rs);
            return rs;
        }
        throwNoIndexException(SchemaServicedesk.SCHEMA_SERVICEDESK
                + ".ORGANIZATIONS", conn);
        return rs;
    }
    
    /**
     * Executes organization service for service desk Id
     * 
     * @param serviceDeskId Service Desk Id of the object to consult
     * @param rs ResultSet to which the Rows will be added
     * @throws SQLException
     */
    @SuppressWarnings("unchecked")
    private static void getOrganizationServiceDesksForServiceDeskId(Integer serviceDeskId, SimpleResultSet rs) 
            throws SQLException {
        int page = 0;
        try {
            Map<String, Object> organizationService = ReflectionUtils.getComponentForClassName("com.atlassian.servicedesk.api.organization.OrganizationService");
            Object newOrganizationsQueryBuilder = ReflectionUtils.invokeMethod((Class<Object>) organizationService.get("class"), "newOrganizationsQueryBuilder", null, organizationService.get("object"), null);
            // The serviceDeskId setter is tried with a Long first. If that throws, the Integer
            // form is tried, and a second failure propagates out as an SQLException.
            try {
                newOrganizationsQueryBuilder = ReflectionUtils.invokeMethod(newOrganizationsQueryBuilder.getClass(), "serviceDeskId", 
                        new Class[] {Long.class}, newOrganizationsQueryBuilder, new Object[] {new Long(serviceDeskId)});
            } catch(Exception e) {
                newOrganizationsQueryBuilder = ReflectionUtils.invokeMethod(newOrganizationsQueryBuilder.getClass(), "serviceDeskId", 
                        new Class[] {Integer.class}, newOrganizationsQueryBuilder, new Object[] {serviceDeskId});
            }
            
            Object organizationsQuery = null;
            Object resultOrganizations = null;
            PagedResponse<Object> pagedResponse = null;
            do {
                newOrganizationsQueryBuilder = ReflectionUtils.invokeMethod(newOrganizationsQueryBuilder.getClass(), "pagedRequest", 
                        new Class[] {PagedRequest.class}, newOrganizationsQueryBuilder, new Object[] {getPagedRequest(++page)});
               
                organizationsQuery = ReflectionUtils.invokeMethod(newOrganizationsQueryBuilder.getClass(), "build", null, newOrganizationsQueryBuilder, null);
                try {
                    // getOrganizations is resolved against the OrganizationsQuery interface. A
                    // failure gives null, which ends the loop with the rows read so far.
                    resultOrganizations = ReflectionUtils.invokeMethod((Class<Object>) organizationService.get("class"), "getOrganizations", 
                        new Class[] {ApplicationUser.class, ReflectionUtils.getInterfaceByName(organizationsQuery, "com.atlassian.servicedesk.api.organization.OrganizationsQuery")}, 
                        organizationService.get("object"), new Object[] {getLoggedInUser(), organizationsQuery});
                } catch (Exception e) {
                    resultOrganizations = null;
                }
                
                pagedResponse = (PagedResponse<Object>) ReflectionUtils.extractObjectFromFugueEither(resultOrganizations);
                if (null == pagedResponse) {
                    break;
                }
                insertOrganizations(pagedResponse, serviceDeskId, rs);
            } while (null != pagedResponse && pagedResponse.hasNextPage() && !hasExceededLimitResults(page));
        } catch (Exception ex) {
            throw new SQLException(ex.getMessage());
        }
    }
    
    /**
     * Inserts on a ResultSet, the results corresponding to the values 
     * of organization
     * 
     * @param pagedResponse Object that maintains a cursor to the last object 
     *            consulted in the previous query and contains the list of 
     *            objects of type Object
     * @param serviceDeskId Service Desk Id corresponding to a 
     *            customerOrganization
     * @param rs ResultSet to which the Rows will be added 
     * @throws InvocationTargetException
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     * @throws SecurityException
     * @throws NoSuchMethodException
     */
    private static void insertOrganizations(PagedResponse<Object> pagedResponse, Integer serviceDeskId, SimpleResultSet rs) 
            throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        if (null != pagedResponse) {
            for (Object customerOrganization : pagedResponse.getResults()) {
                // SERVICEDESKID comes from the filter value, not from the organization, so every
                // row repeats the requested id.
                rs.addRow(new Object[] { 
                        ReflectionUtils.invokeMethod(customerOrganization.getClass(), "getId", null, customerOrganization, null), 
                        serviceDeskId, 
                        ReflectionUtils.invokeMethod(customerOrganization.getClass(), "getName", null, customerOrganization, null) 
                });
            }
        }
    }
    
    /**
     * Executes organization service for users by filtering the different 
     * possible values
     * 
     * @param conn
     *            Database connection
     * @param cols  Array of columns that contain the information of where to 
     *            filter the object to be searched
     * @param rs
     *            ResultSet to which the Rows will be added
     * @return ResultSet with the rows needed to populate the ORGANIZATIONUSERS 
     * table
     * @throws SQLException
     */
    public static ResultSet getOrganizationServiceDeskUsers(Connection conn, Object[] cols, SimpleResultSet rs) 
            throws SQLException {
        // Only ORGANIZATIONID (cols[0]) is accepted. USERNAME alone goes to throwNoIndexException.
        if (null != cols[0]) {
            getOrganizationServiceDeskUsersById(new Integer(cols[0].toString()), rs);
            return rs;
        }
        throwNoIndexException(SchemaServicedesk.SCHEMA_SERVICEDESK + ".ORGANIZATIONUSERS", conn);
        return rs;
    }
    
    /**
     * Executes organization service for users by organization Id
     * 
     * @param organizationId Organization Id of the object to consult
     * @param rs ResultSet to which the Rows will be added
     * @throws SQLException
     */
    @SuppressWarnings("unchecked")
    private static void getOrganizationServiceDeskUsersById(Integer organizationId, SimpleResultSet rs) 
            throws SQLException {
        
        int page = 0;
        try {
            Map<String, Object> organizationService = ReflectionUtils.getComponentForClassName("com.atlassian.servicedesk.api.organization.OrganizationService");
                        
            Object customerOrganization = null;
            Object resultCustomerOrganization = null;
            try {
                // getById is looked up with an Integer parameter type. A failed lookup is
                // swallowed, and without an organization no rows are added.
                resultCustomerOrganization = ReflectionUtils.invokeMethod((Class<Object>) organizationService.get("class"), "getById", 
                        new Class[] {ApplicationUser.class, Integer.class}, organizationService.get("object"), 
                        new Object[] {ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(), organizationId});
            } catch (Exception e) {
            }

            customerOrganization = ReflectionUtils.extractObjectFromFugueEither(resultCustomerOrganization);
            
            if(null != customerOrganization){
                // The users query takes the organization object itself, bound through the
                // CustomerOrganization interface it implements.
                Object newUsersInOrganizationQuery = ReflectionUtils.invokeMethod((Class<Object>) organizationService.get("class"), "newUsersInOrganizationQuery", null, organizationService.get("object"), null);
                newUsersInOrganizationQuery  = ReflectionUtils.invokeMethod(newUsersInOrganizationQuery.getClass(), "customerOrganization", 
                        new Class[] {ReflectionUtils.getInterfaceByName(customerOrganization, "com.atlassian.servicedesk.api.organization.CustomerOrganization")}, 
                        newUsersInOrganizationQuery, new Object[] {customerOrganization});
                Object usersInOrganizationQuery = null;
                Object responseUsers = null;
                PagedResponse<ApplicationUser> pagedResponse = null;
                do{
                    newUsersInOrganizationQuery = ReflectionUtils.invokeMethod(newUsersInOrganizationQuery.getClass(), "pagedRequest", 
                            new Class[] {PagedRequest.class}, newUsersInOrganizationQuery, new Object[] {getPagedRequest(++page)});
                    usersInOrganizationQuery = ReflectionUtils.invokeMethod(newUsersInOrganizationQuery.getClass(), "build", null, newUsersInOrganizationQuery, null);
                    try {
                        responseUsers = ReflectionUtils.invokeMethod((Class<Object>) organizationService.get("class"), "getUsersInOrganization", 
                                new Class[] {ApplicationUser.class, ReflectionUtils.getInterfaceByName(usersInOrganizationQuery, "com.atlassian.servicedesk.api.organization.UsersInOrganizationQuery")}, 
                                organizationService.get("object"), new Object[] {ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(), usersInOrganizationQuery});
                    } catch (Exception e) {
                        responseUsers = null;
                    }
                    
                    pagedResponse = (PagedResponse<ApplicationUser>) ReflectionUtils.extractObjectFromFugueEither(responseUsers);
                    if (null == pagedResponse) {
                        break;
                    }
                    for (ApplicationUser user : pagedResponse.getResults()) {
                        // Each user gives one row: the organization id from the filter and the
                        // username.
                        rs.addRow(new Object[] { organizationId, user.getUsername() });
                    }
                } while (pagedResponse != null && pagedResponse.hasNextPage() && !hasExceededLimitResults(page));
            }
        } catch (Exception ex) {
            throw new SQLException(ex.getMessage());
        }
    }    
    
    /**
     * Executes queue service for Queue Service Desks by filtering the different 
     * possible values
     * 
     * @param conn
     *            Database connection
     * @param cols
     *            Array of columns that contain the information of where to 
     *            filter the object to be searched
     * @param rs
     *            ResultSet to which the Rows will be added
     * @return ResultSet with the rows needed to populate the Table QUEUES
     * @throws SQLException
     */
    public static ResultSet getQueueServiceDesks(Connection conn, Object[] cols, SimpleResultSet rs) throws SQLException {
        QueueService queueService = getService(QueueService.class);
        // SERVICEDESKID (cols[1]) is required. A queue ID alone goes to throwNoIndexException.
        if (null == cols[1]) {
            throwNoIndexException(SchemaServicedesk.SCHEMA_SERVICEDESK + ".QUEUES", conn);
        } else {
            // includeIssueCount(true) requests the issue counts that insertRow writes to COUNTER.
            QueueQuery.Builder builder = queueService.newQueueQueryBuilder().includeIssueCount(true);
            builder = setServiceDeskIdForQueueQuery(builder, cols);
            // A null builder means neither serviceDeskId signature was accepted. The getter then
            // returns rs with no rows.
            if (null != builder) {
                if (null != cols[0]) {
                    builder = setQueueIdForQueueQuery(builder, cols);    // set the queueId if specified
                }
                getQueueServiceDesksForServiceDesk(queueService, builder, rs);
            }
        }
        return rs;
    }
    
    /**
     * Executes queue service for Queue Service Desks By ServiceDesk Id
     * 
     * @param queueService Queue service 
     * @param builder Query Builder for Queue
     * @param rs ResultSet to which the Rows will be added
     */
    private static void getQueueServiceDesksForServiceDesk(QueueService queueService, QueueQuery.Builder builder, SimpleResultSet rs) {
        int page = 0;
        Object response = null;
        PagedResponse<Queue> pagedResponse = null;
        do {
            // The builder returned by pagedRequest replaces the previous one, and the first
            // request is page 1.
            builder = builder.pagedRequest(getPagedRequest(++page));
            try {
                response = ReflectionUtils.invokeMethod(queueService.getClass(), "getQueues", 
                        new Class[] {ApplicationUser.class, QueueQuery.class}, 
                        queueService, new Object[] {getLoggedInUser(), builder.build()});
            } catch (Exception e) {
                response = null;
            }
            
            pagedResponse = (PagedResponse<Queue>) ReflectionUtils.extractObjectFromFugueEither(response);
            if (null == pagedResponse) {
                break;
            }
            for (Queue queue : pagedResponse.getResults()) {
                insertRow(queue, rs);
            }
        } while (null != pagedResponse && pagedResponse.hasNextPage() && !hasExceededLimitResults(page));
    }
    
    /**
     * Executes queue service for queue Issues ServiceDesks by filtering the different 
     * possible values
     * 
     * @param conn
     *            Database connection
     * @param cols
     *            Array of columns that contain the information of where to 
     *            filter the object to be searched
     * @param rs
     *            ResultSet to which the Rows will be added
     * @return ResultSet with the rows needed to populate the Tables QUEUEISSUES 
     * @throws SQLException
     */
    public static ResultSet getQueueIssuesServiceDesks(Connection conn, Object[] cols, SimpleResultSet rs) 
            throws SQLException {
        // Both QUEUEID (cols[0]) and SERVICEDESKID (cols[1]) are needed, matching the composite
        // QUEUEISSUES index. Either one alone goes to throwNoIndexException.
        if (null != cols[1] && null != cols[0]) {
            // The service desk id is passed first and the queue id second, the reverse of their
            // positions in cols.
            getQueueIssuesServiceDesksByServiceDeskIdAndQueueId(new Long(cols[1].toString()), 
                    new Long(cols[0].toString()), rs);
        } else {
            throwNoIndexException(SchemaServicedesk.SCHEMA_SERVICEDESK + ".QUEUEISSUES", conn);
        }
        return rs;
    }
    
    /**
     * Executes queue service for Queue Issues Service Desks By ServiceDesk Id and QueueId
     * 
     * @param serviceDeskId Service Desk Id of the table QUEUEISSUES to consult
     * @param queueId Queue Id of the table QUEUEISSUES to consult
     * @param rs ResultSet to which the Rows will be added
     */
    private static void getQueueIssuesServiceDesksByServiceDeskIdAndQueueId(Long serviceDeskId, Long queueId, SimpleResultSet rs) {
        int page = 0;
        QueueService queueService = getService(QueueService.class);
        QueueRequestQuery.Builder builder = queueService.newQueueRequestQueryBuilder();
        builder = setServiceDeskIdForQueueRequestQuery(builder, serviceDeskId);    
        // A null builder from either setter ends the method with no rows added.
        if (null != builder) {
            builder = setQueueIdForQueueRequestQuery(builder, queueId);    
            if (null != builder) {
                PagedResponse<Issue> pagedResponse = null;
                do {
                    builder = builder.pagedRequest(getPagedRequest(++page));
                    Object response = null;
                    try {
                        response = ReflectionUtils.invokeMethod(queueService.getClass(), "getRequestsByQueue", 
                                new Class[] {ApplicationUser.class, QueueRequestQuery.class}, 
                                queueService, new Object[] {getLoggedInUser(), builder.build()});
                    } catch (Exception e) {
                        response = null;
                    }
                    
                    pagedResponse = (PagedResponse<Issue>) ReflectionUtils.extractObjectFromFugueEither(response);
                    // A null response does not break here. The loop condition ends the loop the
                    // same way.
                    if (null != pagedResponse) {
                        for (Issue issue : pagedResponse.getResults()) {
                            // The queue and service desk ids come from the filters. Only ISSUEID
                            // is read from each returned issue.
                            rs.addRow(new Object[] { queueId, serviceDeskId, issue.getId() });
                        }
                    }
                } while (null != pagedResponse && pagedResponse.hasNextPage() && !hasExceededLimitResults(page));
            }
        }
    }

    /**
     * Executes request type definitions service for Request Type Definitions
     * by filtering the different possible values
     * 
     * @param conn
     *            Database connection
     * @param cols
     *            Array of columns that contain the information of where to 
     *            filter the object to be searched
     * @param rs
     *            ResultSet to which the Rows will be added
     * @return ResultSet with the rows needed to populate the Table 
     * REQUESTTYPEDENITIONS
     * @throws SQLException
     */
    public static ResultSet getRequestTypeDefinitions(Connection conn, Object[] cols, SimpleResultSet rs) 
            throws SQLException {
        // Only ID (cols[0]) is accepted, and it is parsed as Integer.
        if (null != cols[0]) {
            getRequestTypeDefinitionsById(new Integer(cols[0].toString()), rs);
            return rs;
        }
        throwNoIndexException(SchemaServicedesk.SCHEMA_SERVICEDESK + ".REQUESTTYPEDENITIONS", conn);
        return rs;
    }
    
    /**
     * Executes request type definitions service By RequestTypeDefinition Id
     * 
     * @param requestTypeId Request Type Definition Id of the Table REQUESTTYPEDENITIONS 
     * to consult
     * @param rs ResultSet to which the Rows will be added
     */
    private static void getRequestTypeDefinitionsById(Integer requestTypeId, SimpleResultSet rs) {
        int page = 0;
        RequestTypeService requestTypeService = getService(RequestTypeService.class);
        // Although the query is limited to one request type, the result is still read page by
        // page.
        RequestTypeQuery.Builder builder = requestTypeService.newQueryBuilder().requestType(requestTypeId);
        Object response = null;
        PagedResponse<RequestType> pagedResponse = null;        
        do {
            builder = builder.pagedRequest(getPagedRequest(++page));
            try {
                response = ReflectionUtils.invokeMethod(requestTypeService.getClass(), "getRequestTypes", 
                    new Class[] {ApplicationUser.class, RequestTypeQuery.class}, 
                    requestTypeService, new Object[] {getLoggedInUser(), builder.build()});
            } catch (Exception e) {
                response = null;
            }
            
            pagedResponse = (PagedResponse<RequestType>) ReflectionUtils.extractObjectFromFugueEither(response);
            if (null == pagedResponse) {
                break;
            }
            for (RequestType requestType : pagedResponse.getResults()) {
                // insertRow writes ID, ISSUETYPEID, NAME and DESCRIPTION in the declared column
                // order.
                insertRow(requestType, rs);
            }
        } while (null != pagedResponse && pagedResponse.hasNextPage() && !hasExceededLimitResults(page));
    }
    
    /**
     * Executes request type service for the Request Types of a service desk
     * by filtering the different possible values
     * 
     * @param conn
     *            Database connection
     * @param cols
     *            Array of columns that contain the information of where to 
     *            filter the object to be searched
     * @param rs
     *            ResultSet to which the Rows will be added
     * @return ResultSet with the rows needed to populate the Table 
     * REQUESTTYPES
     * @throws SQLException
     */
    public static ResultSet getRequestTypesForServiceDesk(Connection conn, Object[] cols, SimpleResultSet rs) 
            throws SQLException {
        // Only SERVICEDESKID (cols[1]) is accepted. A request type id alone goes to
        // throwNoIndexException.
        if (null != cols[1]) {
            getAllRequestTypeIdByServiceDeskId(new Integer(cols[1].toString()), rs);
            return rs;
        }
        throwNoIndexException(SchemaServicedesk.SCHEMA_SERVICEDESK + ".REQUESTTYPES", conn);
        return rs;
    }

    /**
     * Executes request type definitions service By Service Desk Id
     * 
     * @param serviceDeskId Service Desk Id of the Table REQUESTTYPES 
     * to consult
     * @param rs ResultSet to which the Rows will be added
     */
    private static void getAllRequestTypeIdByServiceDeskId(Integer serviceDeskId, SimpleResultSet rs) {
        int page = 0;
        RequestTypeService requestTypeService = getService(RequestTypeService.class);
        RequestTypeQuery.Builder builder = requestTypeService.newQueryBuilder().serviceDesk(serviceDeskId);
        Object response = null;
        PagedResponse<RequestType> pagedResponse = null;
        do {
            builder = builder.pagedRequest(getPagedRequest(++page));
            try {
                response = ReflectionUtils.invokeMethod(requestTypeService.getClass(), "getRequestTypes", 
                        new Class[] {ApplicationUser.class, RequestTypeQuery.class}, 
                        requestTypeService, new Object[] {getLoggedInUser(), builder.build()});
            } catch (Exception e) {
                response = null;
            }
            
            pagedResponse = (PagedResponse<RequestType>) ReflectionUtils.extractObjectFromFugueEither(response);
            if (null == pagedResponse) {
                break;
            }
            for (RequestType requestType : pagedResponse.getResults()) {
                // SERVICEDESKID is the filter value, not a value read from the request type.
                rs.addRow(new Object[] { requestType.getId(), serviceDeskId });
            }
        } while (null != pagedResponse && pagedResponse.hasNextPage() && !hasExceededLimitResults(page));
    }
    
    /**
     * Executes request type definitions service for Request Type groups by filtering the 
     * different possible values
     * 
     * @param conn
     *            Database connection
     * @param cols
     *            Array of columns that contain the information of where to 
     *            filter the object to be searched
     * @param rs
     *            ResultSet to which the Rows will be added
     * @return ResultSet with the rows needed to populate the Table 
     * REQUESTTYPESGROUPS
     * @throws SQLException
     */
    public static ResultSet getRequestTypesForGroup(Connection conn, Object[] cols, SimpleResultSet rs) 
            throws SQLException {
        // The group ID (cols[0]) takes precedence over REQUESTTYPEID (cols[1]) when both are
        // given. Both are parsed as Integer, so values beyond int range throw
        // NumberFormatException.
        if (null != cols[0]) {
            getRequestTypesForGroupByGroupId(new Integer(cols[0].toString()), rs);
            return rs;
        }
        if (null != cols[1]) {
            getRequestTypesForGroupByRequestTypeId(new Integer(cols[1].toString()), rs);
            return rs;
        }
        throwNoIndexException(SchemaServicedesk.SCHEMA_SERVICEDESK + ".REQUESTTYPESGROUPS", conn);
        return rs;
    }
    
    /**
     * Executes request type definitions service By RequestType Id
     * 
     * @param requestTypeId RequestType Id of the Table REQUESTTYPESGROUPS 
     * to consult
     * @param rs ResultSet to which the Rows will be added
     */
    private static void getRequestTypesForGroupByRequestTypeId(Integer requestTypeId, SimpleResultSet rs) {
        RequestTypeService requestTypeService = getService(RequestTypeService.class);
        RequestTypeQuery.Builder builder = requestTypeService.newQueryBuilder().requestType(requestTypeId);
        executeQueryRequestTypeGroup(requestTypeService, builder, rs);
    }
    
    /**
     * Executes request type definitions service By Group Id
     * 
     * @param groupId Group Id of the Table REQUESTTYPESGROUPS 
     * to consult
     * @param rs ResultSet to which the Rows will be added
     */
    @SuppressWarnings("unchecked")
    private static void getRequestTypesForGroupByGroupId(Integer groupId, SimpleResultSet rs) 
            throws SQLException {
        try {
            RequestTypeService requestTypeService = getService(RequestTypeService.class);
            RequestTypeQuery.Builder builder = requestTypeService.newQueryBuilder();
            // group(Integer) is called by reflection. A builder without that method ends the query
            // with an SQLException carrying only the message.
            builder = (RequestTypeQuery.Builder) ReflectionUtils.invokeMethod(builder.getClass(), "group", new Class[] {Integer.class}, builder, new Object[] {groupId});
            executeQueryRequestTypeGroup(requestTypeService, builder, rs);
        } catch (Exception ex) {
            throw new SQLException(ex.getMessage());
        }
    }
    
    /**
     * Execute the query and fill the information in the resultSet
     * 
     * @param requestTypeService RequestType Sevice
     * @param builder Builder of the request type service 
     * @param rs ResultSet to which the Rows will be added
     */
    private static void executeQueryRequestTypeGroup(RequestTypeService requestTypeService, RequestTypeQuery.Builder builder, SimpleResultSet rs){
        int page = 0;
        Object response = null;
        PagedResponse<RequestType> pagedResponse = null;
        do {
            builder = builder.pagedRequest(getPagedRequest(++page));
            try {
                response = ReflectionUtils.invokeMethod(requestTypeService.getClass(), "getRequestTypes", 
                    new Class[] {ApplicationUser.class, RequestTypeQuery.class}, 
                    requestTypeService, new Object[] {getLoggedInUser(), builder.build()});
            } catch (Exception e) {
                response = null;
            }
            
            pagedResponse = (PagedResponse<RequestType>) ReflectionUtils.extractObjectFromFugueEither(response);
            if (null == pagedResponse) {
                break;
            }
            for (RequestType requestType : pagedResponse.getResults()) {
                // This adds one row per group of each returned request type, so a type with no
                // groups adds nothing. The loop does not compare groups against a requested group
                // id. When filtering by group, a type that also belongs to other groups yields
                // rows for those groups too. For example, a type in groups 1 and 2 queried for
                // group 1 gives two rows.
                for (RequestTypeGroup requestTypeGroup : requestType.getGroups()) {
                    rs.addRow(new Object[] { requestTypeGroup.getId(), requestType.getId(), requestTypeGroup.getName() });
                }
            }
        } while (null != pagedResponse && pagedResponse.hasNextPage() && !hasExceededLimitResults(page));
    }

    /**
     * Executes request participant service for Request Issue Participants by filtering 
     * the different possible values
     * 
     * @param conn
     *            Database connection
     * @param cols
     *            Array of columns that contain the information of where to 
     *            filter the object to be searched
     * @param rs
     *            ResultSet to which the Rows will be added
     * @return ResultSet with the rows needed to populate the Table 
     * REQUESTISSUEPARTICIPANTS
     * @throws SQLException
     */
    public static ResultSet getRequestIssueParticipants(Connection conn, Object[] cols, SimpleResultSet rs) 
            throws SQLException {
        // Only ISSUEID (cols[1]) is accepted. USERNAME alone goes to throwNoIndexException.
        if (null != cols[1]) {
            getRequestIssueParticipantsByIssueId(new Long(cols[1].toString()), rs);
            return rs;
        }
        throwNoIndexException(SchemaServicedesk.SCHEMA_SERVICEDESK
                + ".REQUESTISSUEPARTICIPANTS", conn);
        return rs;
    }
    
    /**
     * Executes request participant service for Request Issue Participants By Issue Id
     * 
     * @param issueId Issue Id of the Table REQUESTISSUEPARTICIPANTS 
     * to consult
     * @param rs ResultSet to which the Rows will be added
     */
    private static void getRequestIssueParticipantsByIssueId(Long issueId, SimpleResultSet rs) {
        int page = 0;
        RequestParticipantService requestParticipantService = getService(RequestParticipantService.class);
        RequestParticipantQuery.Builder builder = requestParticipantService.newQueryBuilder()
                .customerRequest(issueId);
        Object response = null;
        PagedResponse<ApplicationUser> pagedResponse = null;
        do {
            builder = builder.pagedRequest(getPagedRequest(++page));
            try {
                response = ReflectionUtils.invokeMethod(requestParticipantService.getClass(), "getRequestParticipants", 
                        new Class[] {ApplicationUser.class, RequestParticipantQuery.class}, 
                        requestParticipantService, new Object[] {getLoggedInUser(), builder.build()});
            } catch (Exception e) {
                response = null;
            }
            
            pagedResponse = (PagedResponse<ApplicationUser>) ReflectionUtils.extractObjectFromFugueEither(response);
            if (null == pagedResponse) {
                break;
            }
            for (ApplicationUser user : pagedResponse.getResults()) {
                // Column order is USERNAME, then ISSUEID.
                rs.addRow(new Object[] { user.getUsername(), issueId });
            }
        } while (null != pagedResponse && pagedResponse.hasNextPage() && !hasExceededLimitResults(page));
    }

    /**
     * Executes SLA metric service for SLA Metrics by filtering 
     * the different possible values
     * 
     * @param conn
     *            Database connection
     * @param cols
     *            Array of columns that contain the information of where to 
     *            filter the object to be searched
     * @param rs
     *            ResultSet to which the Rows will be added
     * @return ResultSet with the rows needed to populate the Table 
     * SLAMETRICS
     * @throws SQLException
     */    
    public static ResultSet getSLAMetrics(Connection conn, Object[] cols, SimpleResultSet rs) 
            throws SQLException {
        if (null != cols[2]) {    // all cases appear to define serviceDeskId
            if (null != cols[0]) {    // call here for defined metricId
                // The metric id is parsed as Integer and the service desk id as Long, matching the
                // int parameter of getTimeMetric.
                getSLAMetricsByMetricIdAndServiceDeskId(new Integer(cols[0].toString()), 
                        new Long(cols[2].toString()), rs);
                return rs;
            }
            // Without a metric id, every time metric of the service desk is listed.
            getSLAMetricsForServiceDeskId(new Long(cols[2].toString()), rs);
            return rs;
        }
        throwNoIndexException(SchemaServicedesk.SCHEMA_SERVICEDESK
                + ".SLAMETRICS", conn);
        return rs;
    }
    
    /**
     * Executes SLA metric service for SLA Metrics by Metric Id and Service Desk Id
     * 
     * @param metricId Metric Id of the Table SLAMETRICS 
     * to consult
     * @param serviceDeskId Service Desk Id of the Table SLAMETRICS 
     * to consult
     * @param rs ResultSet to which the Rows will be added
     */
    private static void getSLAMetricsByMetricIdAndServiceDeskId(Integer metricId, Long serviceDeskId, SimpleResultSet rs) {
        TimeMetricService timeMetricService = getService(TimeMetricService.class);
        CustomFieldManager customFieldManager = ComponentAccessor.getCustomFieldManager();
        ServiceDeskService serviceDeskService = getService(ServiceDeskService.class);
        // An unknown service desk id adds no row.
        ServiceDesk serviceDesk = (ServiceDesk)getServiceDeskByServiceDeskId(serviceDeskService, serviceDeskId);
        if (null != serviceDesk) {
            Object result = null;
            try {
                result = ReflectionUtils.invokeMethod(timeMetricService.getClass(), "getTimeMetric", 
                        new Class[] {ApplicationUser.class, ServiceDesk.class, int.class}, timeMetricService, 
                        new Object[] {getLoggedInUser(), serviceDesk, metricId});
            } catch (Exception e) {
            }
            TimeMetric metric = (TimeMetric)ReflectionUtils.extractObjectFromFugueEither(result);
            if (null != metric) {
                // The custom field is resolved from the metric's custom field id. Its long id
                // follows the metric id, metric name and service desk id in the row.
                CustomField customField = customFieldManager.getCustomFieldObject(metric.getCustomFieldId());
                rs.addRow(new Object[] { metric.getId(), metric.getName(), serviceDesk.getId(), 
                        customField == null ? null : customField.getIdAsLong()});
            }
        }
    }
    
    /**
     * Executes SLA metric service for SLA Metrics by Service Desk Id
     * 
     * @param serviceDeskId Service Desk Id of the Table SLAMETRICS 
     * to consult
     * @param rs ResultSet to which the Rows will be added
     */
    private static void getSLAMetricsForServiceDeskId(Long serviceDeskId, SimpleResultSet rs) {
        TimeMetricService timeMetricService = getService(TimeMetricService.class);
        ServiceDeskService serviceDeskService = getService(ServiceDeskService.class);
        ServiceDesk serviceDesk = (ServiceDesk)getServiceDeskByServiceDeskId(serviceDeskService, serviceDeskId);
        if (null != serviceDesk) {
            Object result = null;
            try {
                result = ReflectionUtils.invokeMethod(timeMetricService.getClass(), "getTimeMetrics",
                        new Class[] {ApplicationUser.class, ServiceDesk.class}, timeMetricService, 
                        new Object[] {getLoggedInUser(), serviceDesk});
            } catch (Exception e) {
            }
            // The unwrapped result is treated as a Collection of TimeMetric. A null result adds no
            // rows.
            Collection<TimeMetric> metrics = (Collection<TimeMetric>)ReflectionUtils.extractObjectFromFugueEither(result);
            if (null != metrics) {
                for (TimeMetric metric : metrics) {
                    CustomField customField = ComponentAccessor.getCustomFieldManager().getCustomFieldObject(metric.getCustomFieldId());
                    rs.addRow(new Object[] { metric.getId(), metric.getName(), serviceDesk.getId(), 
                            customField == null ? null : customField.getIdAsLong()});
                }
            }
        }
    }
    
    /**
     * Executes SLA information service for SLA Metric Issues by filtering 
     * the different possible values
     * 
     * @param conn
     *            Database connection
     * @param cols
     *            Array of columns that contain the information of where to 
     *            filter the object to be searched
     * @param rs
     *            ResultSet to which the Rows will be added
     * @return ResultSet with the rows needed to populate the Table 
     * SLAMETRICISSUES
     * @throws SQLException
     */
    public static ResultSet getSLAMetricIssues(Connection conn, Object[] cols, SimpleResultSet rs) 
            throws SQLException {
        // ISSUEID (cols[1]) is required and SLAMETRICID (cols[0]) is optional, matching the
        // (ISSUEID, SLAMETRICID) index.
        if (null != cols[1]) {
            if (null != cols[0]) {
                getSLAMetricIssuesByIssueIdAndMetricId(new Long(cols[1].toString()), 
                        new Long(cols[0].toString()), rs);
                return rs;
            }
            getSLAMetricIssuesByIssueId(new Long(cols[1].toString()), rs);
            return rs;
        }
        throwNoIndexException(SchemaServicedesk.SCHEMA_SERVICEDESK
                + ".SLAMETRICISSUES", conn);
        return rs;
    }
    
    /**
     * Executes information service for SLA Metric Issues By Issue id and Metric Id
     * 
     * @param issueId Issue Id of the Table SLAMETRICISSUES 
     * to consult
     * @param metricId Metric Id of the Table SLAMETRICISSUES 
     * to consult
     * @param rs ResultSet to which the Rows will be added
     */
    private static void getSLAMetricIssuesByIssueIdAndMetricId(Long issueId, Long metricId, SimpleResultSet rs) {
        int page = 0;
        SlaInformationService slaInformationService = getService(SlaInformationService.class);
        SlaInformationQuery.Builder builder = slaInformationService.newInfoQueryBuilder()
                .issue(issueId);
        
        try {
            // The metric id setter is tried with a Long, then with an Integer narrowed by
            // intValue.
            builder = (SlaInformationQuery.Builder) ReflectionUtils.invokeMethod(builder.getClass(), "id", new Class[] {Long.class}, builder, new Object[] {metricId});
        } catch (Exception ex) {
            try {
                builder = (SlaInformationQuery.Builder) ReflectionUtils.invokeMethod(builder.getClass(), "id", new Class[] {Integer.class}, builder, new Object[] {new Integer(metricId.intValue())});
            } catch (Exception e) {
                builder = null;
            }
        }
        if (null != builder) {    // quit if could not find appropriate method to call
            Object response = null;
            PagedResponse<SlaInformation> pagedResponse = null;
            do {
                builder = builder.pagedRequest(getPagedRequest(++page));
                try {
                    response = ReflectionUtils.invokeMethod(slaInformationService.getClass(), 
                            "getInfo", 
                            new Class[] {ApplicationUser.class, SlaInformationQuery.class}, 
                            slaInformationService, 
                            new Object[] {getLoggedInUser(), builder.build()});
                } catch (Exception e) {
                    response = null;
                }
                
                pagedResponse = (PagedResponse<SlaInformation>) ReflectionUtils.extractObjectFromFugueEither(response);
                if (null == pagedResponse) {
                    break;
                }
                // Rows take the issue id from the filter, not from the SLA information.
                insertSLAInformation(issueId, slaInformationService, pagedResponse, rs);
            } while (null != pagedResponse && pagedResponse.hasNextPage() && !hasExceededLimitResults(page));
        }
    }
    
    /**
     * Inserts in the ResultSet the Values for SLA Information
     * 
     * @param issueId Issue Id of the Table SLAMETRICISSUES 
     * to consult
     * @param slaInformationService SLA Information Service
     * @param response Cursor to the last object consulted
     * @param rs ResultSet to which the Rows will be added
     */
    private static void insertSLAInformation(Long issueId, SlaInformationService slaInformationService, 
            PagedResponse<SlaInformation> response, SimpleResultSet rs) {
        // Each SLA information yields one row per completed cycle, plus one more when an ongoing
        // cycle is present. For example, two completed cycles and a running one give three rows
        // with the same SLAMETRICID and ISSUEID.
        for (SlaInformation slaInformation : response.getResults()) {
            for (SlaInformationCompletedCycle slaInformationCompletedCycle : slaInformation.getCompletedCycles()) {
                // A completed cycle is written with COMPLETEDCYCLE TRUE, BREACHEDTIME null and
                // STOPTIME set, and with ISPAUSED and WITHINCALENDARHOURS fixed to FALSE. The
                // three durations are formatted as text for the logged-in user by the service's
                // duration formatter. ELAPSEDTIME, GOALDURATION and REMAININGTIME therefore hold
                // display strings, which compare and sort as VARCHAR, not as numbers. Instants
                // pass through epoch milliseconds into java.sql.Date before date2Timestamp.
                rs.addRow(new Object[] { 
                        getSLAInformationId(slaInformation),
                        issueId,
                        Boolean.TRUE, 
                        slaInformationCompletedCycle.getBreached(), 
                        null,
                        slaInformationService.getDurationFormatter().format(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(),slaInformationCompletedCycle.getElapsedTime()),
                        slaInformationService.getDurationFormatter().format(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(),slaInformationCompletedCycle.getGoalDuration()),
                        slaInformationService.getDurationFormatter().format(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(),slaInformationCompletedCycle.getRemainingTime()), 
                        date2Timestamp(new java.sql.Date(slaInformationCompletedCycle.getStartTime().toEpochMilli())), 
                        date2Timestamp(new java.sql.Date(slaInformationCompletedCycle.getStopTime().toEpochMilli())),
                        Boolean.FALSE, Boolean.FALSE});
            }
            // An ongoing cycle is written with COMPLETEDCYCLE FALSE and STOPTIME null.
            // BREACHEDTIME is set only when a breach time is present. The paused and
            // calendar-hours flags come from the cycle itself.
            if (slaInformation.getOngoingCycle().isPresent()) {
                SlaInformationOngoingCycle slaInformationOngoingCycle = slaInformation.getOngoingCycle().get();
                rs.addRow(new Object[] { 
                        getSLAInformationId(slaInformation),
                        issueId, 
                        Boolean.FALSE, 
                        slaInformationOngoingCycle.getBreached(), 
                        slaInformationOngoingCycle.getBreachTime().isPresent()?date2Timestamp(new java.sql.Date(slaInformationOngoingCycle.getBreachTime().get().toEpochMilli())):null,
                        slaInformationService.getDurationFormatter().format(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(),slaInformationOngoingCycle.getElapsedTime()), 
                        slaInformationService.getDurationFormatter().format(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(),slaInformationOngoingCycle.getGoalDuration()),
                        slaInformationService.getDurationFormatter().format(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(),slaInformationOngoingCycle.getRemainingTime()),
                        SchemaPublic.date2Timestamp(new java.sql.Date(slaInformationOngoingCycle.getStartTime().toEpochMilli())), 
                        null, 
                        slaInformationOngoingCycle.getPaused(), 
                        slaInformationOngoingCycle.getWithinCalendarHours() 
                });
            }
        }
    }
    
    /**
     * Executes information service for SLA Metric Issues By Issue id
     * 
     * @param issueId Issue Id of the Table SLAMETRICISSUES 
     * to consult
     * @param rs ResultSet to which the Rows will be added
     */
    private static void getSLAMetricIssuesByIssueId(Long issueId, SimpleResultSet rs) {
        int page = 0;
        SlaInformationService slaInformationService = getService(SlaInformationService.class);
        SlaInformationQuery.Builder builder = slaInformationService.newInfoQueryBuilder()
                .issue(issueId);
        Object response = null;
        PagedResponse<SlaInformation> pagedResponse = null;
        do {
            builder = builder.pagedRequest(getPagedRequest(++page));
            try {
                response = ReflectionUtils.invokeMethod(slaInformationService.getClass(), "getInfo", 
                        new Class[] {ApplicationUser.class, SlaInformationQuery.class}, 
                        slaInformationService, new Object[] {getLoggedInUser(), builder.build()});
            } catch (Exception e) {
                response = null;
            }
            
            pagedResponse = (PagedResponse<SlaInformation>) ReflectionUtils.extractObjectFromFugueEither(response);
            if (null == pagedResponse) {
                break;
            }
            insertSLAInformation(issueId, slaInformationService, pagedResponse, rs);
        } while (null != pagedResponse && pagedResponse.hasNextPage() && !hasExceededLimitResults(page));
    }
    
    /**
     * Executes service for Request Types Issues by filtering the different 
     * possible values
     * 
     * @param conn
     *            Database connection
     * @param cols
     *            Array of columns that contain the information of where to 
     *            filter the object to be searched
     * @param rs
     *            ResultSet to which the Rows will be added
     * @return ResultSet with the rows needed to populate the Table 
     * REQUESTTYPEISSUES
     * @throws SQLException
     */
    public static ResultSet getRequestTypesIssues(Connection conn, Object[] cols, SimpleResultSet rs) 
            throws SQLException {
        // cols[0] is SERVICEDESKID, cols[1] is REQUESTTYPEID and cols[2] is ISSUEID, in the order
        // declared for REQUESTTYPEISSUES.
        ServiceDeskCustomerRequestService serviceDeskCustomerRequestService = getService(ServiceDeskCustomerRequestService.class);
        CustomerRequestQuery.Builder builder = serviceDeskCustomerRequestService.newQueryBuilder();
        boolean execute = false;
        // The issue filter has two outcomes. If the builder accepts issue(Long), the paged query
        // later runs with it. If that call throws, the single customer request for the issue is
        // looked up directly and its row is added right away, and execute is not set, so the
        // result is returned without a query unless a service desk is also given.
        if (null != cols[2]) {
            try {
                // Filter by issue when the builder supports it, otherwise look the issue up directly
                builder = (CustomerRequestQuery.Builder) ReflectionUtils.invokeMethod(builder.getClass(), "issue", new Class[] {Long.class}, builder, new Object[] {new Long(cols[2].toString())});
                execute = true;
            } catch (Exception ex) {
                getRequestTypesIssuesByIssueId(new Long(cols[2].toString()), rs);
            }
        }
        // REQUESTTYPEID is applied only together with SERVICEDESKID. Given alone, it does not
        // trigger a query.
        if (null != cols[0]) {
            builder.serviceDesk(new Integer(cols[0].toString()));
            execute = true;
            if (null != cols[1]) {
                builder.requestType(new Integer(cols[1].toString()));
            }
        }
        // execute is true when the builder took the issue filter or a service desk id was given.
        // When the direct issue lookup already ran and a service desk is also given, the desk
        // query runs as well. Its rows follow the one already in rs.
        if (execute) {
            // The raw cols[2] value is passed on so that a failing query can fall back to the
            // direct issue lookup.
            getRequestTypesIssuesForQuery(builder, cols[2], rs);
            return rs;
        }
        if (null == cols[2]) {
            throwNoIndexException(SchemaServicedesk.SCHEMA_SERVICEDESK
                    + ".REQUESTTYPEISSUES", conn);
        }
        return rs;
    }
    
    /**
     * Executes Service desk for Customer Request Query with a 
     * Customer Request Service
     * 
     * @param builder Query Builder for CustomerRequest
     * @param issueId Issue Id of the Table REQUESTTYPEISSUES 
     * to consult
     * @param rs ResultSet to which the Rows will be added
     */
    private static void getRequestTypesIssuesForQuery(CustomerRequestQuery.Builder builder, Object issueId, SimpleResultSet rs) {
        int page = 0;
        ServiceDeskCustomerRequestService serviceDeskCustomerRequestService = getService(ServiceDeskCustomerRequestService.class);
        Object response = null;
        PagedResponse<CustomerRequest> pagedResponse = null;
        do {
            builder = builder.pagedRequest(getPagedRequest(++page));
            try {
                response = ReflectionUtils.invokeMethod(serviceDeskCustomerRequestService.getClass(), "getCustomerRequests", 
                        new Class[] {ApplicationUser.class, CustomerRequestQuery.class}, 
                        serviceDeskCustomerRequestService, new Object[] {getLoggedInUser(), builder.build()});
            } catch (Exception e) {
                // A failing getCustomerRequests call switches to the direct issue lookup when an
                // issue id exists, then ends paging. Rows from pages already read stay in rs.
                if (null != issueId) {
                    getRequestTypesIssuesByIssueId(new Long(issueId.toString()), rs);
                }
                return;
            }
            pagedResponse = (PagedResponse<CustomerRequest>) ReflectionUtils.extractObjectFromFugueEither(response);
            if (null == pagedResponse) {
                break;
            }
            for (CustomerRequest customerRequest : pagedResponse.getResults()) {
                // Row order is SERVICEDESKID, REQUESTTYPEID, ISSUEID, as declared for
                // REQUESTTYPEISSUES.
                rs.addRow(new Object[] { customerRequest.getServiceDeskId(), 
                        customerRequest.getRequestTypeId(), customerRequest.getIssue().getId() });
            }
        } while (null != pagedResponse && pagedResponse.hasNextPage() && !hasExceededLimitResults(page));
    }
    
    /**
     * Executes Service desk for Request Type Issues By Issue Id 
     * 
     * @param issueId Issue Id of the Table REQUESTTYPEISSUES 
     * to consult
     * @param rs ResultSet to which the Rows will be added
     */
    @SuppressWarnings("unchecked")
    private static void getRequestTypesIssuesByIssueId(Long issueId, SimpleResultSet rs) {
        ServiceDeskCustomerRequestService serviceDeskCustomerRequestService = getService(ServiceDeskCustomerRequestService.class);
        try {
            // The issue query builder is obtained by reflection, and its issue method takes a
            // primitive long, so the Long id is unboxed on invocation.
            Object builder = ReflectionUtils.invokeMethod(serviceDeskCustomerRequestService.getClass(), "newIssueQueryBuilder", null, serviceDeskCustomerRequestService, null);
            Object response = null;
            if(null != builder){
                builder = ReflectionUtils.invokeMethod(builder.getClass(), "issue", new Class[] {long.class}, builder, new Object[] {issueId});
                if(null != builder){
                    Object query = ReflectionUtils.invokeMethod(builder.getClass(), "build", null, builder, null);
                    if(null != query){
                        // getCustomerRequest is resolved against the CustomerRequestIssueQuery
                        // interface the built query implements. The result is cast straight to
                        // CustomerRequest without Either unwrapping. Any exception on this path is
                        // swallowed, so the method adds at most one row and never throws.
                        response = ReflectionUtils.invokeMethod(serviceDeskCustomerRequestService.getClass(), 
                                "getCustomerRequest", 
                                new Class[] {ApplicationUser.class, ReflectionUtils.getInterfaceByName(query, "com.atlassian.servicedesk.api.request.CustomerRequestIssueQuery")}, 
                                serviceDeskCustomerRequestService, new Object[] {getLoggedInUser(), query});
                        if (null != response) {    
                            rs.addRow(new Object[] { 
                                    ((CustomerRequest) response).getServiceDeskId(),
                                    ((CustomerRequest) response).getRequestTypeId(),
                                    ((CustomerRequest) response).getIssue().getId() 
                                    });
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }        
    }
    
    /**
     * Executes service desk for request status by filtering the different 
     * possible values
     * 
     * @param conn
     *            Database connection
     * @param cols
     *            Array of columns that contain the information of where to 
     *            filter the object to be searched
     * @param rs
     *            ResultSet to which the Rows will be added
     * @return ResultSet with the rows needed to populate the Table 
     * REQUESTISSUESTATUSHISTORY
     * @throws SQLException
     */
    public static ResultSet getRequestStatus(Connection conn, Object[] cols, SimpleResultSet rs) 
            throws SQLException {
        // Only ISSUEID (cols[0]) is accepted.
        if (null != cols[0]) {
            getRequestStatusByIssueId(new Long(cols[0].toString()), rs);
            return rs;
        }
        throwNoIndexException(SchemaServicedesk.SCHEMA_SERVICEDESK
                + ".REQUESTISSUESTATUSHISTORY", conn);
        return rs;
    }

    /**
     * Executes customer request service for Request Status By Issue Id
     * 
     * @param issueId Issue Id of the Table REQUESTISSUESTATUSHISTORY 
     * to consult
     * @param rs ResultSet to which the Rows will be added
     */
    private static void getRequestStatusByIssueId(Long issueId, SimpleResultSet rs) {
        int page = 0;
        ServiceDeskCustomerRequestService serviceDeskCustomerRequestService = getService(ServiceDeskCustomerRequestService.class);
        CustomerRequestStatusQuery.Builder builder = serviceDeskCustomerRequestService.newStatusQueryBuilder().issue(issueId);
        Object response = null;
        PagedResponse<CustomerRequest.CustomerRequestStatus> pagedResponse = null;
        do {
            builder = builder.pagedRequest(getPagedRequest(++page));
            try {
                response = ReflectionUtils.invokeMethod(serviceDeskCustomerRequestService.getClass(), "getCustomerRequestStatus", 
                        new Class[] {ApplicationUser.class, CustomerRequestStatusQuery.class}, 
                        serviceDeskCustomerRequestService, new Object[] {getLoggedInUser(), builder.build()});
            } catch (Exception e) {
                response = null;
            }
            
            pagedResponse = (PagedResponse<CustomerRequest.CustomerRequestStatus>) ReflectionUtils.extractObjectFromFugueEither(response);
            if (null == pagedResponse) {
                break;
            }
            for (CustomerRequest.CustomerRequestStatus customerRequestStatus : pagedResponse.getResults()) {
                // Each status change gives one row: the issue id, the status text, and the time
                // taken from statusInstant through epoch milliseconds.
                rs.addRow(new Object[] { issueId, customerRequestStatus.status(), 
                        date2Timestamp(new java.sql.Date(customerRequestStatus.statusInstant().toEpochMilli())) });
            }
        } while (null != pagedResponse && pagedResponse.hasNextPage() && !hasExceededLimitResults(page));
    }
    
    /**
     * Introducing the values in the Result Set
     *
     * @param element Object of a defined type
     * @param rs ResultSet to which the Rows will be added
     */
    private static void insertRow(Object element, SimpleResultSet rs){
        // A null element or any type other than Queue or RequestType adds no row.
        if (null != element) {
            if (element instanceof Queue) {
                Queue queue = (Queue) element;
                // COUNTER holds the issue count, or -1 when getIssueCount returns null. FIELDS
                // joins the queue's field list with commas, so two fields become one
                // comma-separated string.
                rs.addRow(new Object[] { getQueueIdForQueue(queue), 
                        getServiceDeskIdForQueue(queue), queue.getName(), 
                        null != queue.getIssueCount() ? queue.getIssueCount().get() : Integer.valueOf(-1), 
                        TextUtils.join(",", queue.getFields()), queue.getJql() });
            } else if (element instanceof RequestType) {
                RequestType requestType = (RequestType) element;
                rs.addRow(new Object[] { requestType.getId(), 
                        requestType .getIssueTypeId(), requestType.getName(), 
                        requestType.getDescription() });
            }
        }
    }
    
    // Get the Service Desk by its ServiceDeskId, trying the long and the int signatures
    private static Object getServiceDeskByServiceDeskId(ServiceDeskService serviceDeskService, Long serviceDeskId){
        // Both a long and an int signature of getServiceDeskById are supplied, each with its own
        // argument array. The int array narrows the id with intValue, so on that path an id of
        // 2147483648 becomes -2147483648.
        Object result = ReflectionUtils.tryTwoCallsWithDifferentParameters(serviceDeskService, "getServiceDeskById", 
                new Class[] {ApplicationUser.class, long.class},
                new Class[] {ApplicationUser.class, int.class},
                new Object[] {getLoggedInUser(), serviceDeskId},
                new Object[] {getLoggedInUser(), new Integer(serviceDeskId.intValue())});
        // The returned value is unwrapped as a Fugue Either. Callers cast it to ServiceDesk and
        // treat null as no matching service desk.
        return ReflectionUtils.extractObjectFromFugueEither(result);
    }
    
    // Set the ServiceDeskId in QueueQuery.
    // This method check the type of the ServiceDeskId 
    private static QueueQuery.Builder setServiceDeskIdForQueueQuery(QueueQuery.Builder builder, Object[] cols){
        // cols[1] is parsed twice, once as Long and once as Integer, while the argument arrays are
        // built and before either call runs. A value beyond int range, such as 3000000000,
        // therefore throws NumberFormatException out of the getter.
        return (QueueQuery.Builder) ReflectionUtils.tryTwoCallsWithDifferentParameters(builder, "serviceDeskId", 
                new Class[] {long.class}, new Class[] {int.class}, new Object[] {new Long(cols[1].toString())}, 
                new Object[] {new Integer(cols[1].toString())});
    }
    
    // Set the QueueId in QueueQuery.
    // This method check the type of the QueueId 
    private static QueueQuery.Builder setQueueIdForQueueQuery(QueueQuery.Builder builder, Object[] cols){
        // Same double parse for the queue id in cols[0]. A value beyond int range throws
        // NumberFormatException before either signature is tried.
        return (QueueQuery.Builder) ReflectionUtils.tryTwoCallsWithDifferentParameters(builder, "queueId", 
                new Class[] {long.class}, new Class[] {int.class}, new Object[] {new Long(cols[0].toString())}, 
                new Object[] {new Integer(cols[0].toString())});
    }
    
    // Set the ServiceDeskId in QueueRequestQuery.
    // This method check the type of the ServiceDeskId 
    private static QueueRequestQuery.Builder setServiceDeskIdForQueueRequestQuery(QueueRequestQuery.Builder builder, Long serviceDeskId){
        // Here the int argument is narrowed with intValue instead of parsed, so a large id wraps
        // silently and nothing is thrown.
        return (QueueRequestQuery.Builder) ReflectionUtils.tryTwoCallsWithDifferentParameters(builder, "serviceDeskId", 
                new Class[] {long.class}, new Class[] {int.class}, new Object[] {serviceDeskId}, 
                new Object[] {new Integer(serviceDeskId.intValue())});
    }
    
    // Set the QueueId in QueueRequestQuery.
    // This method check the type of the QueueId 
    private static QueueRequestQuery.Builder setQueueIdForQueueRequestQuery(QueueRequestQuery.Builder builder, Long queueId){
        // Same narrowing for the queue id: a value above Integer.MAX_VALUE wraps on the int path.
        return (QueueRequestQuery.Builder) ReflectionUtils.tryTwoCallsWithDifferentParameters(builder, "queueId", 
                new Class[] {long.class}, new Class[] {int.class}, new Object[] {queueId}, 
                new Object[] {new Integer(queueId.intValue())});
    }
    
    // Get ServiceDeskId from a Queue
    // This method check the type of the ServiceDeskId returned 
    private static Long getServiceDeskIdForQueue(Queue queue){
        // The service desk id is normalised to Long whatever type the getter declares, matching
        // the BIGINT SERVICEDESKID column.
        return getReturnTypeLongOrInteger(queue.getClass(), "getServiceDeskId", null, queue, null);
    }
    
    // Get QueueId from a Queue
    // This method check the type of the QueueId returned 
    private static Long getQueueIdForQueue(Queue queue){
        // The queue id is normalised to Long for the BIGINT ID column of QUEUES. It is null when
        // getId cannot be read as Long or Integer.
        return getReturnTypeLongOrInteger(queue.getClass(), "getId", null, queue, null);
    }
    
    // Get SLAInformationId from SlaInformation
    // This method check the type of the Id returned 
    private static Long getSLAInformationId(SlaInformation slaInformation){
        // The SLA id becomes SLAMETRICID in every SLAMETRICISSUES row of that SLA, including the
        // ongoing-cycle row.
        return getReturnTypeLongOrInteger(slaInformation.getClass(), "getId", null, slaInformation, null);
    }
    
    // Get a value of a specific method in type Long or Integer, and return the value in type Long
    private static Long getReturnTypeLongOrInteger(Class<?> clazz, String methodName, Class<?>[] parametersTypes, Object obj, Object[] params){
        Long result = null;
        Object temp = null;
        try {
            temp = ReflectionUtils.invokeMethod(clazz, methodName, parametersTypes, obj, params);
            // The cast succeeds only when the getter returned a Long. An Integer result raises
            // ClassCastException here and is widened in the catch block.
            result = (Long) temp;
        } catch (Exception ex) {
            try {
                // temp is still null when invokeMethod itself threw, so a missing method yields
                // null instead of a second exception.
                if (null != temp) {
                    result = new Long(((Integer)temp).intValue());
                }
            } catch (Exception ex2) {
                // Any return type other than Long or Integer also fails the Integer cast and
                // yields null. For example, an int id 42 comes back as Long 42, while a missing
                // getId gives null.
                result = null;
            }
        }
        return result;
    }
    
    // Builds a PagedRequest to be used in service desk service API methods
    private static SimplePagedRequest getPagedRequest(int page) {
        // Pages are 1-based. A value of 0 or below is clamped to page 1, so a negative offset is
        // never requested.
        if (page < 1) {
            page = 1;
        }
        // Page n starts at offset 50*(n-1), with a limit of 50 and a maximum limit of 50. Page 1
        // covers results 0 to 49 and page 3 covers results 100 to 149. Changing the page size here
        // also requires changing hasExceededLimitResults, which counts rows as page*50.
        return new SimplePagedRequest(LimitedPagedRequestImpl.create(50 * (page - 1), 50, 50));
    }
    
    // Verify if the maximum number of registered objects has been passed
    private static boolean hasExceededLimitResults(int page) {
        // Stops once page*50 is greater than LIMIT_MAX_RESULT_DEFAULT, and it is checked only
        // after a page has been read. With the value 10000, page 200 gives exactly 10000, which is
        // not greater, so page 201 is still fetched. Then 201*50 = 10050 ends the loop. A paged
        // getter therefore adds at most 201 pages, or 10050 rows, per call. The factor 50 must
        // stay equal to the page size used in getPagedRequest.
        return (page * 50 > LIMIT_MAX_RESULT_DEFAULT);
    }
}
