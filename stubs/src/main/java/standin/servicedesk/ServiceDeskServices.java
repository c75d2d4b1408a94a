// Stand-in for the host (not the real API): the service desk app's services (service desks, queues, request types,
// participants, time metrics, SLAs, customer requests, software info, approvals, organizations), answering from the
// data file. A user sees a service desk, and what belongs to it, when they may browse its project. What is missing
// or hidden answers null.
package standin.servicedesk;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.servicedesk.api.ServiceDesk;
import com.atlassian.servicedesk.api.ServiceDeskService;
import com.atlassian.servicedesk.api.approval.Approval;
import com.atlassian.servicedesk.api.approval.ApprovalQuery;
import com.atlassian.servicedesk.api.approval.ApprovalService;
import com.atlassian.servicedesk.api.approval.Approver;
import com.atlassian.servicedesk.api.info.PublicSoftwareInfo;
import com.atlassian.servicedesk.api.info.ServiceDeskSoftwareInfoService;
import com.atlassian.servicedesk.api.info.Version;
import com.atlassian.servicedesk.api.organization.CustomerOrganization;
import com.atlassian.servicedesk.api.organization.OrganizationService;
import com.atlassian.servicedesk.api.organization.OrganizationsQuery;
import com.atlassian.servicedesk.api.organization.UsersInOrganizationQuery;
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
import com.atlassian.servicedesk.api.requesttype.RequestTypeQuery;
import com.atlassian.servicedesk.api.requesttype.RequestTypeService;
import com.atlassian.servicedesk.api.sla.info.SlaInformation;
import com.atlassian.servicedesk.api.sla.info.SlaInformationQuery;
import com.atlassian.servicedesk.api.sla.info.SlaInformationService;
import com.atlassian.servicedesk.api.sla.metrics.TimeMetric;
import com.atlassian.servicedesk.api.sla.metrics.TimeMetricService;
import com.atlassian.servicedesk.api.util.paging.PagedRequest;
import com.atlassian.servicedesk.api.util.paging.PagedResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import standin.data.ProjectComponents;
import standin.servicedesk.ServiceDeskData.ApprovalData;
import standin.servicedesk.ServiceDeskData.Desk;
import standin.servicedesk.ServiceDeskData.OrganizationData;
import standin.servicedesk.ServiceDeskData.QueueData;
import standin.servicedesk.ServiceDeskData.RequestData;
import standin.servicedesk.ServiceDeskQueries.Criteria;
import standin.servicedesk.ServiceDeskQueries.OrganizationUsers;
import standin.servicedesk.ServiceDeskQueries.Participants;
import standin.servicedesk.ServiceDeskQueries.QueueRequests;
import standin.servicedesk.ServiceDeskQueries.Requests;
import standin.servicedesk.ServiceDeskQueries.Slas;
import standin.servicedesk.ServiceDeskQueries.Statuses;

/**
 * Each service extends Base and filters the lists held in ServiceDeskData. Desks are found through
 * Base.desk, which gives one only when ProjectComponents.canBrowse lets the user browse its
 * project, and requests through Base.request, which needs that desk too, so a hidden item and an
 * absent one give the same null or empty page. Query arguments must be the ServiceDeskQueries
 * builders and approvals must be ApprovalData, because the methods cast them and anything else
 * fails with ClassCastException. Issue keys and user names that resolve to nothing are dropped
 * from results without notice.
 */
final class ServiceDeskServices {

    private ServiceDeskServices() {
    }

    /** What the services share: the data and what a user may see of it. */
    static class Base {
        final ServiceDeskData data;

        Base(ServiceDeskData data) {
            this.data = data;
        }

        Desk desk(ApplicationUser user, Integer id) {
            for (Desk desk : data.serviceDesks) {
                if (Objects.equals(id, desk.id) && ProjectComponents.canBrowse(desk.project(), user)) {
                    return desk;
                }
            }
            return null;
        }

        /** The request of the issue, if the user sees its service desk. */
        RequestData request(ApplicationUser user, Long issueId) {
            for (RequestData request : data.requests) {
                Issue issue = request.getIssue();
                if (issue != null && issue.getId().equals(issueId) && desk(user, request.getServiceDeskId()) != null) {
                    return request;
                }
            }
            return null;
        }

        List<Issue> issues(List<String> keys) {
            return keys.stream().map(ServiceDeskData::issue).filter(Objects::nonNull).collect(Collectors.toList());
        }

        List<ApplicationUser> users(List<String> names) {
            return names.stream().map(n -> ComponentAccessor.getUserManager().getUserByName(n)).filter(Objects::nonNull)
                    .collect(Collectors.toList());
        }
    }

    static class Desks extends Base implements ServiceDeskService {
        Desks(ServiceDeskData data) {
            super(data);
        }

        @Override
        public PagedResponse<ServiceDesk> getServiceDesks(ApplicationUser user, PagedRequest pagedRequest) {
            Criteria criteria = new Criteria();
            criteria.page = pagedRequest;
            return criteria.page(data.serviceDesks.stream().filter(d -> desk(user, d.id) != null).collect(Collectors.toList()));
        }

        @Override
        public ServiceDesk getServiceDeskById(ApplicationUser user, int serviceDeskId) {
            return desk(user, serviceDeskId);
        }

        @Override
        public ServiceDesk getServiceDeskForProject(ApplicationUser user, Project project) {
            return data.serviceDesks.stream().filter(d -> d.project.equals(project.getKey()) && desk(user, d.id) != null)
                    .findFirst().orElse(null);
        }
    }

    static class Queues extends Base implements QueueService {
        Queues(ServiceDeskData data) {
            super(data);
        }

        @Override
        public QueueQuery.Builder newQueueQueryBuilder() {
            return new ServiceDeskQueries.Queues();
        }

        @Override
        public QueueRequestQuery.Builder newQueueRequestQueryBuilder() {
            return new QueueRequests();
        }

        /**
         * Unlike the other filters here, the desk id is not optional: it must equal the queue's
         * desk id, while a missing queue id keeps every queue of that desk.
         */
        private List<QueueData> queues(ApplicationUser user, Criteria query) {
            return data.queues.stream().filter(q -> desk(user, q.serviceDeskId) != null)
                    .filter(q -> Objects.equals(query.serviceDeskId, q.serviceDeskId))
                    .filter(q -> query.queueId == null || query.queueId == q.id).collect(Collectors.toList());
        }

        @Override
        public PagedResponse<Queue> getQueues(ApplicationUser user, QueueQuery query) {
            Criteria criteria = (Criteria) query;
            return criteria.page(new ArrayList<>(queues(user, criteria)));
        }

        @Override
        public PagedResponse<Issue> getRequestsByQueue(ApplicationUser user, QueueRequestQuery query) {
            Criteria criteria = (Criteria) query;
            List<Issue> issues = new ArrayList<>();
            queues(user, criteria).forEach(q -> issues.addAll(issues(q.issues)));
            return criteria.page(issues);
        }
    }

    static class RequestTypes extends Base implements RequestTypeService {
        RequestTypes(ServiceDeskData data) {
            super(data);
        }

        @Override
        public RequestTypeQuery.Builder newQueryBuilder() {
            return new ServiceDeskQueries.RequestTypes();
        }

        @Override
        public PagedResponse<RequestType> getRequestTypes(ApplicationUser user, RequestTypeQuery query) {
            Criteria criteria = (Criteria) query;
            return criteria.page(data.requestTypes.stream().filter(t -> desk(user, t.serviceDeskId) != null)
                    .filter(t -> criteria.serviceDeskId == null || criteria.serviceDeskId == t.serviceDeskId)
                    .filter(t -> criteria.requestTypeId == null || criteria.requestTypeId == t.id)
                    .filter(t -> criteria.groupId == null || t.groups.stream().anyMatch(g -> g.id == criteria.groupId))
                    .collect(Collectors.toList()));
        }
    }

    static class RequestParticipants extends Base implements RequestParticipantService {
        RequestParticipants(ServiceDeskData data) {
            super(data);
        }

        @Override
        public RequestParticipantQuery.Builder newQueryBuilder() {
            return new Participants();
        }

        @Override
        public PagedResponse<ApplicationUser> getRequestParticipants(ApplicationUser user, RequestParticipantQuery query) {
            Criteria criteria = (Criteria) query;
            RequestData request = request(user, criteria.issueId);
            return criteria.page(request == null ? new ArrayList<>() : users(request.participants));
        }
    }

    static class TimeMetrics extends Base implements TimeMetricService {
        TimeMetrics(ServiceDeskData data) {
            super(data);
        }

        @Override
        public TimeMetric getTimeMetric(ApplicationUser user, ServiceDesk serviceDesk, int timeMetricId) {
            return getTimeMetrics(user, serviceDesk).stream().filter(m -> m.getId() == timeMetricId).findFirst().orElse(null);
        }

        @Override
        public List<TimeMetric> getTimeMetrics(ApplicationUser user, ServiceDesk serviceDesk) {
            return data.timeMetrics.stream().filter(m -> m.serviceDeskId == serviceDesk.getId() && desk(user, m.serviceDeskId) != null)
                    .collect(Collectors.toList());
        }
    }

    static class SlaInformations extends Base implements SlaInformationService {
        SlaInformations(ServiceDeskData data) {
            super(data);
        }

        @Override
        public SlaInformationQuery.Builder newInfoQueryBuilder() {
            return new Slas();
        }

        /** Hours and minutes, e.g. 1h 30m, -45m. */
        @Override
        public DurationFormatter getDurationFormatter() {
            return (user, duration) -> {
                long minutes = Math.abs(duration.toMinutes());
                String text = (minutes >= 60 ? minutes / 60 + "h" : "") + (minutes >= 60 && minutes % 60 != 0 ? " " : "")
                        + (minutes % 60 != 0 || minutes == 0 ? minutes % 60 + "m" : "");
                return (duration.isNegative() ? "-" : "") + text;
            };
        }

        @Override
        public PagedResponse<SlaInformation> getInfo(ApplicationUser user, SlaInformationQuery query) {
            Criteria criteria = (Criteria) query;
            RequestData request = request(user, criteria.issueId);
            return criteria.page(request == null ? new ArrayList<>() : request.slas.stream()
                    .filter(s -> criteria.metricId == null || criteria.metricId == s.metricId).collect(Collectors.toList()));
        }
    }

    static class CustomerRequests extends Base implements ServiceDeskCustomerRequestService {
        CustomerRequests(ServiceDeskData data) {
            super(data);
        }

        @Override
        public CustomerRequestQuery.Builder newQueryBuilder() {
            return new Requests();
        }

        @Override
        public CustomerRequestStatusQuery.Builder newStatusQueryBuilder() {
            return new Statuses();
        }

        @Override
        public PagedResponse<CustomerRequest> getCustomerRequests(ApplicationUser user, CustomerRequestQuery query) {
            Criteria criteria = (Criteria) query;
            return criteria.page(data.requests.stream().filter(r -> r.getIssue() != null && desk(user, r.getServiceDeskId()) != null)
                    .filter(r -> criteria.issueId == null || criteria.issueId.equals(r.getIssue().getId()))
                    .filter(r -> criteria.serviceDeskId == null || criteria.serviceDeskId == r.getServiceDeskId())
                    .filter(r -> criteria.requestTypeId == null || criteria.requestTypeId == r.requestTypeId)
                    .collect(Collectors.toList()));
        }

        @Override
        public PagedResponse<CustomerRequest.CustomerRequestStatus> getCustomerRequestStatus(ApplicationUser user, CustomerRequestStatusQuery query) {
            Criteria criteria = (Criteria) query;
            RequestData request = request(user, criteria.issueId);
            return criteria.page(request == null ? new ArrayList<>() : new ArrayList<>(request.statuses));
        }
    }

    static class SoftwareInfo extends Base implements ServiceDeskSoftwareInfoService {
        SoftwareInfo(ServiceDeskData data) {
            super(data);
        }

        /** The app's version from the data file. */
        @Override
        public PublicSoftwareInfo getSoftwareInfo(ApplicationUser user) {
            String[] parts = (data.version + ".0.0").split("\\.");
            int major = Integer.parseInt(parts[0]);
            int minor = Integer.parseInt(parts[1]);
            int fix = Integer.parseInt(parts[2]);
            Version version = new Version() {
                @Override
                public int getMajorVersion() {
                    return major;
                }

                @Override
                public int getMinorVersion() {
                    return minor;
                }

                @Override
                public int getBugFixVersion() {
                    return fix;
                }
            };
            return () -> version;
        }
    }

    static class Approvals extends Base implements ApprovalService {
        Approvals(ServiceDeskData data) {
            super(data);
        }

        @Override
        public ApprovalQuery.Builder newQueryBuilder() {
            return new ServiceDeskQueries.Approvals();
        }

        @Override
        public Approval getApprovalById(ApplicationUser user, int approvalId) {
            for (RequestData request : data.requests) {
                for (ApprovalData approval : request.approvals) {
                    if (approval.id == approvalId && request.getIssue() != null && request(user, request.getIssue().getId()) != null) {
                        return approval;
                    }
                }
            }
            return null;
        }

        @Override
        public PagedResponse<Approval> getApprovals(ApplicationUser user, ApprovalQuery query) {
            Criteria criteria = (Criteria) query;
            RequestData request = request(user, criteria.issueId);
            return criteria.page(request == null ? new ArrayList<>() : new ArrayList<>(request.approvals));
        }

        @Override
        public List<Approver> getApprovers(ApplicationUser user, Approval approval) {
            // The approval is not checked against the user here: any ApprovalData passed in gives
            // its approvers.
            return new ArrayList<>(((ApprovalData) approval).approvers);
        }
    }

    static class Organizations extends Base implements OrganizationService {
        Organizations(ServiceDeskData data) {
            super(data);
        }

        @Override
        public OrganizationsQuery.Builder newOrganizationsQueryBuilder() {
            return new ServiceDeskQueries.Organizations();
        }

        /** The organizations of a service desk the user sees (of all that the user sees, without one). */
        @Override
        public PagedResponse<CustomerOrganization> getOrganizations(ApplicationUser user, OrganizationsQuery query) {
            Criteria criteria = (Criteria) query;
            return criteria.page(data.organizations.stream()
                    .filter(o -> o.serviceDesks.stream().anyMatch(d -> (criteria.serviceDeskId == null || criteria.serviceDeskId.equals(d))
                            && desk(user, d) != null))
                    .collect(Collectors.toList()));
        }

        @Override
        public CustomerOrganization getById(ApplicationUser user, Integer organizationId) {
            return data.organizations.stream().filter(o -> organizationId != null && o.id == organizationId)
                    .filter(o -> o.serviceDesks.stream().anyMatch(d -> desk(user, d) != null)).findFirst().orElse(null);
        }

        @Override
        public UsersInOrganizationQuery.Builder newUsersInOrganizationQuery() {
            return new OrganizationUsers();
        }

        @Override
        public PagedResponse<ApplicationUser> getUsersInOrganization(ApplicationUser user, UsersInOrganizationQuery query) {
            Criteria criteria = (Criteria) query;
            // The organization is looked up again by its id, so one the user cannot see gives an
            // empty page even when the query carries it.
            CustomerOrganization organization = criteria.organization == null ? null : getById(user, criteria.organization.getId());
            return criteria.page(organization == null ? new ArrayList<>() : users(((OrganizationData) organization).users));
        }
    }
}
