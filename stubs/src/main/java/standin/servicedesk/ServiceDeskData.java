// Stand-in for the host (not the real API): the service desk app's data in the data file (service desks, queues,
// request types, time metrics, customer requests with their participants, status history, SLAs and approvals, and
// customer organizations); the app is installed when the data file has it. Times are yyyy-MM-dd HH:mm:ss in the
// host's time zone, durations in minutes.
package standin.servicedesk;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.servicedesk.api.ServiceDesk;
import com.atlassian.servicedesk.api.approval.Approval;
import com.atlassian.servicedesk.api.approval.ApprovalDecision;
import com.atlassian.servicedesk.api.approval.ApprovalDecisionType;
import com.atlassian.servicedesk.api.approval.Approver;
import com.atlassian.servicedesk.api.organization.CustomerOrganization;
import com.atlassian.servicedesk.api.queue.Queue;
import com.atlassian.servicedesk.api.request.CustomerRequest;
import com.atlassian.servicedesk.api.requesttype.RequestType;
import com.atlassian.servicedesk.api.requesttype.RequestTypeGroup;
import com.atlassian.servicedesk.api.sla.info.SlaInformation;
import com.atlassian.servicedesk.api.sla.info.SlaInformationCompletedCycle;
import com.atlassian.servicedesk.api.sla.info.SlaInformationOngoingCycle;
import com.atlassian.servicedesk.api.sla.metrics.TimeMetric;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class ServiceDeskData {

    /** The app's version, e.g. 4.20.0. */
    public String version;
    public List<Desk> serviceDesks = new ArrayList<>();
    public List<QueueData> queues = new ArrayList<>();
    public List<RequestTypeData> requestTypes = new ArrayList<>();
    public List<TimeMetricData> timeMetrics = new ArrayList<>();
    public List<RequestData> requests = new ArrayList<>();
    public List<OrganizationData> organizations = new ArrayList<>();

    static Issue issue(String key) {
        return key == null ? null : ComponentAccessor.getIssueManager().getIssueObject(key);
    }

    static Instant instant(String text) {
        return text == null ? null : LocalDateTime.parse(text, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                .atZone(ZoneId.systemDefault()).toInstant();
    }

    /** A service desk of a project (key). */
    public static class Desk implements ServiceDesk {
        public int id;
        public String project;

        @Override
        public int getId() {
            return id;
        }

        @Override
        public long getProjectId() {
            return project().getId();
        }

        Project project() {
            return ComponentAccessor.getProjectManager().getProjectByCurrentKey(project);
        }
    }

    /** A queue of a service desk: its JQL, the fields it shows and the issues (keys) in it. */
    public static class QueueData implements Queue {
        public int id;
        public int serviceDeskId;
        public String name;
        public String jql;
        public List<String> fields = new ArrayList<>();
        public List<String> issues = new ArrayList<>();

        @Override
        public int getId() {
            return id;
        }

        @Override
        public int getServiceDeskId() {
            return serviceDeskId;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Optional<Integer> getIssueCount() {
            return Optional.of((int) issues.stream().filter(k -> issue(k) != null).count());
        }

        @Override
        public List<String> getFields() {
            return fields;
        }

        @Override
        public String getJql() {
            return jql;
        }
    }

    /** A request type of a service desk, creating issues of an issue type, in its groups. */
    public static class RequestTypeData implements RequestType {
        public int id;
        public int serviceDeskId;
        public long issueTypeId;
        public String name;
        public String description;
        public List<Group> groups = new ArrayList<>();

        @Override
        public int getId() {
            return id;
        }

        @Override
        public long getIssueTypeId() {
            return issueTypeId;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public List<RequestTypeGroup> getGroups() {
            return new ArrayList<>(groups);
        }
    }

    public static class Group implements RequestTypeGroup {
        public int id;
        public String name;

        @Override
        public int getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }
    }

    /** A time metric (SLA) of a service desk, kept in a custom field. */
    public static class TimeMetricData implements TimeMetric {
        public int id;
        public int serviceDeskId;
        public String name;
        public Long customFieldId;

        @Override
        public int getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Long getCustomFieldId() {
            return customFieldId;
        }
    }

    /** A customer request: its issue (key) and request type, participants, status history, SLAs and approvals. */
    public static class RequestData implements CustomerRequest {
        public String issue;
        public int requestTypeId;
        public List<String> participants = new ArrayList<>();
        public List<StatusChange> statuses = new ArrayList<>();
        public List<SlaData> slas = new ArrayList<>();
        public List<ApprovalData> approvals = new ArrayList<>();
        transient ServiceDeskData owner;

        @Override
        public int getServiceDeskId() {
            return owner.requestTypes.stream().filter(t -> t.id == requestTypeId).findFirst().map(t -> t.serviceDeskId).orElse(0);
        }

        @Override
        public int getRequestTypeId() {
            return requestTypeId;
        }

        @Override
        public Issue getIssue() {
            return issue(issue);
        }
    }

    public static class StatusChange implements CustomerRequest.CustomerRequestStatus {
        public String status;
        public String date;

        @Override
        public String status() {
            return status;
        }

        @Override
        public Instant statusInstant() {
            return instant(date);
        }
    }

    /** The SLA of a request for one time metric: its completed cycles and the one running, if any. */
    public static class SlaData implements SlaInformation {
        public int metricId;
        public List<CompletedCycle> completedCycles = new ArrayList<>();
        public OngoingCycle ongoingCycle;

        @Override
        public int getId() {
            return metricId;
        }

        @Override
        public List<SlaInformationCompletedCycle> getCompletedCycles() {
            return new ArrayList<>(completedCycles);
        }

        @Override
        public Optional<SlaInformationOngoingCycle> getOngoingCycle() {
            return Optional.ofNullable(ongoingCycle);
        }
    }

    /** What both kinds of cycle share: the start, the goal, and the time left of the goal. */
    public abstract static class Cycle {
        public String start;
        public long goalMinutes;

        public abstract Duration getElapsedTime();

        public Duration getGoalDuration() {
            return Duration.ofMinutes(goalMinutes);
        }

        public Duration getRemainingTime() {
            return getGoalDuration().minus(getElapsedTime());
        }

        public Instant getStartTime() {
            return instant(start);
        }
    }

    /** A cycle from start to stop against a goal; breached when it took longer than the goal. */
    public static class CompletedCycle extends Cycle implements SlaInformationCompletedCycle {
        public String stop;

        @Override
        public boolean getBreached() {
            return getRemainingTime().isNegative();
        }

        @Override
        public Duration getElapsedTime() {
            return Duration.between(instant(start), instant(stop));
        }

        @Override
        public Instant getStopTime() {
            return instant(stop);
        }
    }

    /** The running cycle: the time counted so far against the goal; once breached, it breached at start + goal. */
    public static class OngoingCycle extends Cycle implements SlaInformationOngoingCycle {
        public long elapsedMinutes;
        public boolean paused;
        public boolean withinCalendarHours = true;

        @Override
        public boolean getBreached() {
            return elapsedMinutes > goalMinutes;
        }

        @Override
        public Optional<Instant> getBreachTime() {
            return getBreached() ? Optional.of(instant(start).plus(getGoalDuration())) : Optional.empty();
        }

        @Override
        public Duration getElapsedTime() {
            return Duration.ofMinutes(elapsedMinutes);
        }

        @Override
        public boolean getPaused() {
            return paused;
        }

        @Override
        public boolean getWithinCalendarHours() {
            return withinCalendarHours;
        }
    }

    /** An approval of a request, with its decision (none while open) and its approvers. */
    public static class ApprovalData implements Approval {
        public int id;
        public String name;
        public ApprovalDecisionType decision;
        public List<ApproverData> approvers = new ArrayList<>();
        transient RequestData request;

        @Override
        public int getId() {
            return id;
        }

        @Override
        public long getIssueId() {
            return request.getIssue().getId();
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Optional<ApprovalDecision> getDecision() {
            return decision == null ? Optional.empty() : Optional.of(new Decision(decision));
        }
    }

    public static class Decision implements ApprovalDecision {
        private final ApprovalDecisionType type;

        Decision(ApprovalDecisionType type) {
            this.type = type;
        }

        @Override
        public ApprovalDecisionType getDecision() {
            return type;
        }
    }

    /** An approver (user name) and their decision, none while they have not decided. */
    public static class ApproverData implements Approver {
        public String user;
        public ApprovalDecisionType decision;

        @Override
        public ApplicationUser getApproverUser() {
            return ComponentAccessor.getUserManager().getUserByName(user);
        }

        @Override
        public Optional<ApprovalDecisionType> getApproverDecision() {
            return Optional.ofNullable(decision);
        }
    }

    /** A customer organization: the service desks it is added to and its users (names). */
    public static class OrganizationData implements CustomerOrganization {
        public int id;
        public String name;
        public List<Integer> serviceDesks = new ArrayList<>();
        public List<String> users = new ArrayList<>();

        @Override
        public int getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }
    }
}
