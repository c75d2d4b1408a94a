// Stand-in for the host (not the real API): the service desk app's queries; each is its own builder (build()
// gives the query itself), holding the restrictions set and the page asked for.
package standin.servicedesk;

import com.atlassian.servicedesk.api.approval.ApprovalQuery;
import com.atlassian.servicedesk.api.organization.CustomerOrganization;
import com.atlassian.servicedesk.api.organization.OrganizationsQuery;
import com.atlassian.servicedesk.api.organization.UsersInOrganizationQuery;
import com.atlassian.servicedesk.api.queue.QueueQuery;
import com.atlassian.servicedesk.api.queue.QueueRequestQuery;
import com.atlassian.servicedesk.api.request.CustomerRequestQuery;
import com.atlassian.servicedesk.api.request.CustomerRequestStatusQuery;
import com.atlassian.servicedesk.api.request.participant.RequestParticipantQuery;
import com.atlassian.servicedesk.api.requesttype.RequestTypeQuery;
import com.atlassian.servicedesk.api.sla.info.SlaInformationQuery;
import com.atlassian.servicedesk.api.util.paging.PagedRequest;
import com.atlassian.servicedesk.api.util.paging.PagedResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Each builder returns itself from build(), so the query and its builder are one mutable object: a
 * setter called after build() still changes the built query, and building twice gives the same
 * object. The services cast the query back to Criteria, read the fields (null meaning no
 * restriction) and cut their filtered list with Criteria.page. That method clamps a negative start
 * or limit to zero rather than rejecting it; with five items, start 3 and limit 10 give items 3
 * and 4 with no next page, and start 7 gives an empty page.
 */
final class ServiceDeskQueries {

    private ServiceDeskQueries() {
    }

    /** The restrictions a query may carry (null: not restricted) and its page. */
    static class Criteria {
        Integer serviceDeskId;
        Integer queueId;
        Long issueId;
        Integer requestTypeId;
        Integer groupId;
        Long metricId;
        CustomerOrganization organization;
        PagedRequest page;

        /** The page of the list that the query asks for (all of it when it asks for none). */
        <T> PagedResponse<T> page(List<T> all) {
            int start = page == null ? 0 : Math.min(Math.max(0, page.getStart()), all.size());
            int end = page == null ? all.size() : Math.min(all.size(), start + Math.max(0, page.getLimit()));
            List<T> results = new ArrayList<>(all.subList(start, end));
            boolean next = end < all.size();
            return new PagedResponse<T>() {
                @Override
                public List<T> getResults() {
                    return results;
                }

                @Override
                public boolean hasNextPage() {
                    return next;
                }
            };
        }
    }

    public static class Queues extends Criteria implements QueueQuery, QueueQuery.Builder {
        @Override
        public Queues serviceDeskId(int serviceDeskId) {
            this.serviceDeskId = serviceDeskId;
            return this;
        }

        @Override
        public Queues queueId(int queueId) {
            this.queueId = queueId;
            return this;
        }

        /** Queues always carry their issue count. */
        @Override
        public Queues includeIssueCount(boolean includeIssueCount) {
            return this;
        }

        @Override
        public Queues pagedRequest(PagedRequest pagedRequest) {
            this.page = pagedRequest;
            return this;
        }

        @Override
        public Queues build() {
            return this;
        }
    }

    public static class QueueRequests extends Criteria implements QueueRequestQuery, QueueRequestQuery.Builder {
        @Override
        public QueueRequests serviceDeskId(int serviceDeskId) {
            this.serviceDeskId = serviceDeskId;
            return this;
        }

        @Override
        public QueueRequests queueId(int queueId) {
            this.queueId = queueId;
            return this;
        }

        @Override
        public QueueRequests pagedRequest(PagedRequest pagedRequest) {
            this.page = pagedRequest;
            return this;
        }

        @Override
        public QueueRequests build() {
            return this;
        }
    }

    public static class RequestTypes extends Criteria implements RequestTypeQuery, RequestTypeQuery.Builder {
        @Override
        public RequestTypes serviceDesk(int serviceDeskId) {
            this.serviceDeskId = serviceDeskId;
            return this;
        }

        @Override
        public RequestTypes requestType(int requestTypeId) {
            this.requestTypeId = requestTypeId;
            return this;
        }

        @Override
        public RequestTypes group(Integer groupId) {
            this.groupId = groupId;
            return this;
        }

        @Override
        public RequestTypes pagedRequest(PagedRequest pagedRequest) {
            this.page = pagedRequest;
            return this;
        }

        @Override
        public RequestTypes build() {
            return this;
        }
    }

    public static class Participants extends Criteria implements RequestParticipantQuery, RequestParticipantQuery.Builder {
        @Override
        public Participants customerRequest(Long issueId) {
            this.issueId = issueId;
            return this;
        }

        @Override
        public Participants pagedRequest(PagedRequest pagedRequest) {
            this.page = pagedRequest;
            return this;
        }

        @Override
        public Participants build() {
            return this;
        }
    }

    public static class Requests extends Criteria implements CustomerRequestQuery, CustomerRequestQuery.Builder {
        @Override
        public Requests issue(Long issueId) {
            this.issueId = issueId;
            return this;
        }

        @Override
        public Requests serviceDesk(int serviceDeskId) {
            this.serviceDeskId = serviceDeskId;
            return this;
        }

        @Override
        public Requests requestType(int requestTypeId) {
            this.requestTypeId = requestTypeId;
            return this;
        }

        @Override
        public Requests pagedRequest(PagedRequest pagedRequest) {
            this.page = pagedRequest;
            return this;
        }

        @Override
        public Requests build() {
            return this;
        }
    }

    public static class Statuses extends Criteria implements CustomerRequestStatusQuery, CustomerRequestStatusQuery.Builder {
        @Override
        public Statuses issue(Long issueId) {
            this.issueId = issueId;
            return this;
        }

        @Override
        public Statuses pagedRequest(PagedRequest pagedRequest) {
            this.page = pagedRequest;
            return this;
        }

        @Override
        public Statuses build() {
            return this;
        }
    }

    public static class Slas extends Criteria implements SlaInformationQuery, SlaInformationQuery.Builder {
        @Override
        public Slas issue(Long issueId) {
            this.issueId = issueId;
            return this;
        }

        @Override
        public Slas id(Long timeMetricId) {
            this.metricId = timeMetricId;
            return this;
        }

        @Override
        public Slas pagedRequest(PagedRequest pagedRequest) {
            this.page = pagedRequest;
            return this;
        }

        @Override
        public Slas build() {
            return this;
        }
    }

    public static class Approvals extends Criteria implements ApprovalQuery, ApprovalQuery.Builder {
        @Override
        public Approvals issue(Long issueId) {
            this.issueId = issueId;
            return this;
        }

        @Override
        public Approvals pagedRequest(PagedRequest pagedRequest) {
            this.page = pagedRequest;
            return this;
        }

        @Override
        public Approvals build() {
            return this;
        }
    }

    public static class Organizations extends Criteria implements OrganizationsQuery, OrganizationsQuery.Builder {
        @Override
        public Organizations serviceDeskId(Integer serviceDeskId) {
            this.serviceDeskId = serviceDeskId;
            return this;
        }

        @Override
        public Organizations pagedRequest(PagedRequest pagedRequest) {
            this.page = pagedRequest;
            return this;
        }

        @Override
        public Organizations build() {
            return this;
        }
    }

    public static class OrganizationUsers extends Criteria implements UsersInOrganizationQuery, UsersInOrganizationQuery.Builder {
        @Override
        public OrganizationUsers customerOrganization(CustomerOrganization organization) {
            this.organization = organization;
            return this;
        }

        @Override
        public OrganizationUsers pagedRequest(PagedRequest pagedRequest) {
            this.page = pagedRequest;
            return this;
        }

        @Override
        public OrganizationUsers build() {
            return this;
        }
    }
}
