// Stand-in for the host (not the real API): the agile app's services (boards, sprints, epics, board issues, board
// queries, versions, columns, managed fields and issue types), answering from the data file. A user sees a board
// when they may browse one of its projects.
package standin.agile;

import com.atlassian.greenhopper.api.customfield.ManagedCustomFieldsService;
import com.atlassian.greenhopper.api.issuetype.ManagedIssueTypesService;
import com.atlassian.greenhopper.model.Epic;
import com.atlassian.greenhopper.model.rapid.Column;
import com.atlassian.greenhopper.model.rapid.ColumnProgress;
import com.atlassian.greenhopper.model.rapid.RapidView;
import com.atlassian.greenhopper.service.Page;
import com.atlassian.greenhopper.service.PageRequests;
import com.atlassian.greenhopper.service.ServiceOutcome;
import com.atlassian.greenhopper.service.issue.RapidViewIssue;
import com.atlassian.greenhopper.service.issue.RapidViewIssueService;
import com.atlassian.greenhopper.service.issuelink.EpicQuery;
import com.atlassian.greenhopper.service.issuelink.EpicService;
import com.atlassian.greenhopper.service.rapid.RapidViewQueryService;
import com.atlassian.greenhopper.service.rapid.view.ColumnService;
import com.atlassian.greenhopper.service.rapid.view.RapidViewQuery;
import com.atlassian.greenhopper.service.rapid.view.RapidViewService;
import com.atlassian.greenhopper.service.rapid.view.RapidViewVersionService;
import com.atlassian.greenhopper.service.rapid.view.VersionQuery;
import com.atlassian.greenhopper.service.sprint.Sprint;
import com.atlassian.greenhopper.service.sprint.SprintQuery;
import com.atlassian.greenhopper.service.sprint.SprintService;
import com.atlassian.jira.bc.ServiceOutcomeImpl;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.query.Query;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import standin.agile.AgileData.Board;
import standin.agile.AgileData.ColumnData;
import standin.agile.AgileData.EpicData;
import standin.agile.AgileData.Progress;
import standin.agile.AgileData.SprintData;
import standin.agile.AgileData.SprintState;
import standin.data.Data;
import standin.data.FilterData;
import standin.data.JqlQuery;
import standin.data.ProjectComponents;

public class AgileServices implements RapidViewService, EpicService, SprintService, RapidViewIssueService,
        RapidViewQueryService, RapidViewVersionService, ColumnService, ManagedCustomFieldsService, ManagedIssueTypesService {

    private final Data data;

    public AgileServices(Data data) {
        this.data = data;
    }

    private AgileData agile() {
        return data.agile;
    }

    /** The issue with the key, looked up in the host at call time; null if none. */
    static Issue issue(String key) {
        return key == null ? null : ComponentAccessor.getIssueManager().getIssueObject(key);
    }

    // -- boards --

    boolean canSee(ApplicationUser user, Board board) {
        // A user sees the board if they may browse at least one of its projects, so a board
        // listing no projects is seen by nobody; the app itself decides by who may see the board's
        // saved filter.
        for (String key : board.projects) {
            if (ProjectComponents.canBrowse(ComponentAccessor.getProjectManager().getProjectByCurrentKey(key), user)) {
                return true;
            }
        }
        return false;
    }

    List<Board> boards(ApplicationUser user) {
        return agile().boards.stream().filter(b -> canSee(user, b)).collect(Collectors.toList());
    }

    Board board(ApplicationUser user, Long id) {
        return boards(user).stream().filter(b -> b.id.equals(id)).findFirst().orElse(null);
    }

    @Override
    public ServiceOutcome<RapidView> getRapidView(ApplicationUser user, Long rapidViewId) {
        return outcome(board(user, rapidViewId), "No board with id " + rapidViewId + " that the user may see.");
    }

    @Override
    public ServiceOutcome<List<RapidView>> getRapidViews(ApplicationUser user) {
        return outcome(new ArrayList<>(boards(user)), null);
    }

    @Override
    public ServiceOutcome<Page<RapidView>> getRapidViews(ApplicationUser user, PageRequests pageRequest, RapidViewQuery query) {
        Project project = query == null ? null : query.getProject();
        // Only the query's project narrows the list here, and any other part of the query is
        // ignored; the user's visibility and the page request still apply.
        List<RapidView> boards = boards(user).stream().filter(b -> project == null || b.projects.contains(project.getKey()))
                .collect(Collectors.toList());
        return outcome(page(boards, pageRequest), null);
    }

    // -- epics: those whose issue is in one of the board's projects --

    List<EpicData> epics(Board board) {
        return agile().epics.stream().filter(e -> board.projects.contains(projectKey(e.issue)) && issue(e.issue) != null)
                .collect(Collectors.toList());
    }

    private static String projectKey(String issueKey) {
        return issueKey.substring(0, issueKey.lastIndexOf('-'));
    }

    EpicData epic(ApplicationUser user, Long epicId) {
        for (EpicData epic : agile().epics) {
            if (epicId.equals(epic.getId()) && boards(user).stream().anyMatch(b -> b.projects.contains(projectKey(epic.issue)))) {
                return epic;
            }
        }
        return null;
    }

    @Override
    public ServiceOutcome<Epic> getEpic(ApplicationUser user, Long epicId) {
        return outcome(epic(user, epicId), "No epic with id " + epicId + ".");
    }

    @Override
    public ServiceOutcome<Page<Epic>> getEpics(ApplicationUser user, RapidView rapidView, PageRequests pageRequest, EpicQuery query) {
        // The user and the epic query are not used. Every epic of the board's projects whose issue
        // exists comes back, done or not, while the app filters by the query.
        return outcome(page(new ArrayList<>(epics((Board) rapidView)), pageRequest), null);
    }

    // -- sprints --

    List<SprintData> sprints(Board board) {
        return agile().sprints.stream().filter(s -> s.boardId.equals(board.id))
                .sorted(Comparator.comparing(SprintData::getSequence)).collect(Collectors.toList());
    }

    SprintData sprint(ApplicationUser user, Long sprintId) {
        for (SprintData sprint : agile().sprints) {
            if (sprint.id.equals(sprintId) && board(user, sprint.boardId) != null) {
                return sprint;
            }
        }
        return null;
    }

    @Override
    public ServiceOutcome<Sprint> getSprint(ApplicationUser user, Long sprintId) {
        return outcome(sprint(user, sprintId), "No sprint with id " + sprintId + ".");
    }

    @Override
    public ServiceOutcome<Page<Sprint>> getSprints(ApplicationUser user, RapidView rapidView, PageRequests pageRequest, SprintQuery query) {
        // The sprint query is ignored, so sprints of every state come back, ordered by sequence,
        // or by id where the data file gives no sequence; the app narrows them by the query's
        // states.
        return outcome(page(new ArrayList<>(sprints((Board) rapidView)), pageRequest), null);
    }

    // -- board issues --

    /** The board's issues (keys) that are in no active or future sprint of the board. */
    List<String> backlog(Board board) {
        Set<String> planned = new LinkedHashSet<>();
        sprints(board).stream().filter(s -> s.state != SprintState.CLOSED).forEach(s -> planned.addAll(s.issues));
        return board.issues.stream().filter(k -> !planned.contains(k)).collect(Collectors.toList());
    }

    private RapidViewIssue boardIssue(Board board, Issue issue) {
        String key = issue.getKey();
        EpicData epic = agile().epics.stream().filter(e -> e.issues.contains(key)).findFirst().orElse(null);
        Sprint open = null;
        List<Sprint> closed = new ArrayList<>();
        for (SprintData sprint : agile().sprints) {
            if ((board == null || sprint.boardId.equals(board.id)) && sprint.issues.contains(key)) {
                if (sprint.state == SprintState.CLOSED) {
                    closed.add(sprint);
                } else {
                    open = sprint;
                }
            }
        }
        return new BoardIssue(issue, epic, open, closed);
    }

    private ServiceOutcome<Page<RapidViewIssue>> boardIssues(Board board, List<String> keys, PageRequests pageRequest) {
        List<RapidViewIssue> issues = new ArrayList<>();
        for (String key : keys) {
            Issue issue = issue(key);
            if (issue != null) {
                issues.add(boardIssue(board, issue));
            }
        }
        return outcome(page(issues, pageRequest), null);
    }

    @Override
    public ServiceOutcome<RapidViewIssue> getIssueById(ApplicationUser user, Long issueId) {
        Issue issue = issueId == null ? null : ComponentAccessor.getIssueManager().getIssueObject(issueId);
        // With no board, the sprints of every board count, and the user's permissions are not
        // checked.
        return outcome(issue == null ? null : boardIssue(null, issue), "No issue with id " + issueId + ".");
    }

    @Override
    public ServiceOutcome<Page<RapidViewIssue>> getIssuesForRapidView(ApplicationUser user, RapidView rapidView, PageRequests pageRequest, Query query) {
        Board board = (Board) rapidView;
        // The issues come from the board's list in the data file; neither the board's filter nor
        // the query is run, as the app would.
        return boardIssues(board, board.issues, pageRequest);
    }

    @Override
    public ServiceOutcome<Page<RapidViewIssue>> getIssuesForBacklog(ApplicationUser user, RapidView rapidView, PageRequests pageRequest, Query query) {
        Board board = (Board) rapidView;
        return boardIssues(board, backlog(board), pageRequest);
    }

    @Override
    public ServiceOutcome<Page<RapidViewIssue>> getIssuesForEpic(ApplicationUser user, RapidView rapidView, Epic epic, PageRequests pageRequest, Query query) {
        Board board = (Board) rapidView;
        List<String> keys = ((EpicData) epic).issues.stream().filter(board.issues::contains).collect(Collectors.toList());
        return boardIssues(board, keys, pageRequest);
    }

    @Override
    public ServiceOutcome<Page<RapidViewIssue>> getIssuesForSprintInBoardContext(ApplicationUser user, RapidView rapidView, Sprint sprint,
            PageRequests pageRequest, Query query) {
        Board board = (Board) rapidView;
        List<String> keys = ((SprintData) sprint).issues.stream().filter(board.issues::contains).collect(Collectors.toList());
        return boardIssues(board, keys, pageRequest);
    }

    // -- board queries --

    @Override
    public ServiceOutcome<Query> getBacklogQuery(ApplicationUser user, RapidView rapidView) {
        FilterData filter = data.savedFilters.stream().filter(f -> f.id.equals(rapidView.getSavedFilterId())).findFirst().orElse(null);
        return outcome(filter == null ? null : new JqlQuery(filter.jql), "The board's filter is missing.");
    }

    @Override
    public ServiceOutcome<Query> getEpicQuery(ApplicationUser user, Epic epic) {
        return outcome(new JqlQuery("\"Epic Link\" = " + epic.getKey()), null);
    }

    // -- versions: the unarchived versions of the board's projects --

    @Override
    public ServiceOutcome<Page<Version>> getVersionsForRapidView(ApplicationUser user, RapidView rapidView, PageRequests pageRequest, VersionQuery query) {
        // The version query and the user are ignored: the unarchived versions of each project on
        // the board are paged in the board's project order.
        return outcome(page(versions((Board) rapidView), pageRequest), null);
    }

    List<Version> versions(Board board) {
        List<Version> versions = new ArrayList<>();
        for (String key : board.projects) {
            Project project = ComponentAccessor.getProjectManager().getProjectByCurrentKey(key);
            if (project != null) {
                ComponentAccessor.getVersionManager().getVersions(project.getId()).stream().filter(v -> !v.isArchived()).forEach(versions::add);
            }
        }
        return versions;
    }

    // -- columns --

    @Override
    public List<Column> getVisibleColumns(RapidView rapidView) {
        return ((Board) rapidView).columns.stream().filter(c -> !c.hidden).collect(Collectors.toList());
    }

    /** The columns that show at least one status. */
    @Override
    public List<Column> getValidColumns(RapidView rapidView) {
        return ((Board) rapidView).columns.stream().filter(c -> !c.statuses.isEmpty()).collect(Collectors.toList());
    }

    @Override
    public Map<Column, Integer> getColumnPositions(RapidView rapidView) {
        Map<Column, Integer> positions = new LinkedHashMap<>();
        List<ColumnData> columns = ((Board) rapidView).columns;
        for (int i = 0; i < columns.size(); i++) {
            positions.put(columns.get(i), i);
        }
        return positions;
    }

    @Override
    public Map<Status, Column> getColumnsByStatus(RapidView rapidView) {
        Map<Status, Column> columns = new LinkedHashMap<>();
        StatusManager statuses = ComponentAccessor.getComponent(StatusManager.class);
        for (ColumnData column : ((Board) rapidView).columns) {
            for (String id : column.statuses) {
                Status status = statuses.getStatus(id);
                if (status != null) {
                    columns.put(status, column);
                }
            }
        }
        return columns;
    }

    /** The board's statuses by the progress their status category stands for. */
    @Override
    public ColumnProgressMap getProgressStatuses(RapidView rapidView) {
        Map<ColumnProgress, Set<Status>> progress = new LinkedHashMap<>();
        for (Status status : getColumnsByStatus(rapidView).keySet()) {
            String category = status.getStatusCategory() == null ? "new" : status.getStatusCategory().getKey();
            Progress step = "done".equals(category) ? Progress.DONE : "indeterminate".equals(category) ? Progress.IN_PROGRESS : Progress.TO_DO;
            progress.computeIfAbsent(step, p -> new LinkedHashSet<>()).add(status);
        }
        return () -> progress;
    }

    // -- managed custom fields and issue types --

    private com.atlassian.jira.bc.ServiceOutcome<CustomField> field(String name) {
        Long id = agile().managedCustomFields.get(name);
        CustomField field = id == null ? null : ComponentAccessor.getCustomFieldManager().getCustomFieldObject(id);
        return hostOutcome(field, "The app has no " + name + ".");
    }

    private com.atlassian.jira.bc.ServiceOutcome<IssueType> issueType(String name) {
        String id = agile().managedIssueTypes.get(name);
        IssueType type = id == null ? null : ComponentAccessor.getComponent(IssueTypeManager.class).getIssueType(id);
        return hostOutcome(type, "The app has no " + name + ".");
    }

    @Override
    public com.atlassian.jira.bc.ServiceOutcome<CustomField> getEpicColorCustomField() {
        return field("EpicColorCustomField");
    }

    @Override
    public com.atlassian.jira.bc.ServiceOutcome<CustomField> getEpicLinkCustomField() {
        return field("EpicLinkCustomField");
    }

    @Override
    public com.atlassian.jira.bc.ServiceOutcome<CustomField> getEpicNameCustomField() {
        return field("EpicNameCustomField");
    }

    @Override
    public com.atlassian.jira.bc.ServiceOutcome<CustomField> getEpicStatusCustomField() {
        return field("EpicStatusCustomField");
    }

    @Override
    public com.atlassian.jira.bc.ServiceOutcome<CustomField> getRankCustomField() {
        return field("RankCustomField");
    }

    @Override
    public com.atlassian.jira.bc.ServiceOutcome<CustomField> getSprintCustomField() {
        return field("SprintCustomField");
    }

    @Override
    public com.atlassian.jira.bc.ServiceOutcome<CustomField> getStoryPointsCustomField() {
        return field("StoryPointsCustomField");
    }

    @Override
    public com.atlassian.jira.bc.ServiceOutcome<IssueType> getEpicIssueType() {
        return issueType("EpicIssueType");
    }

    @Override
    public com.atlassian.jira.bc.ServiceOutcome<IssueType> getStoryIssueType() {
        return issueType("StoryIssueType");
    }

    // -- outcomes and pages --

    private static <T> com.atlassian.jira.bc.ServiceOutcome<T> hostOutcome(T value, String error) {
        SimpleErrorCollection errors = new SimpleErrorCollection();
        if (value == null) {
            errors.addErrorMessage(error);
        }
        return new ServiceOutcomeImpl<>(errors, value);
    }

    /** A valid outcome of the value, or an invalid one with the error when the value is null. */
    static <T> ServiceOutcome<T> outcome(T value, String error) {
        return new ServiceOutcome<T>() {
            @Override
            public boolean isValid() {
                return value != null;
            }

            @Override
            public T getValue() {
                return value;
            }

            @Override
            public String toString() {
                return value != null ? String.valueOf(value) : error;
            }
        };
    }

    static <T> Page<T> page(List<T> all, PageRequests request) {
        int start = Math.min(request.getStart(), all.size());
        int end = request.getLimit() == null ? all.size() : Math.min(all.size(), start + request.getLimit());
        List<T> values = new ArrayList<>(all.subList(start, end));
        return () -> values;
    }

    private static class BoardIssue implements RapidViewIssue {
        private final Issue issue;
        private final Epic epic;
        private final Sprint sprint;
        private final List<Sprint> closedSprints;

        BoardIssue(Issue issue, Epic epic, Sprint sprint, List<Sprint> closedSprints) {
            this.issue = issue;
            this.epic = epic;
            this.sprint = sprint;
            this.closedSprints = closedSprints;
        }

        @Override
        public Issue getIssue() {
            return issue;
        }

        @Override
        public Epic getEpic() {
            return epic;
        }

        @Override
        public Sprint getSprint() {
            return sprint;
        }

        @Override
        public List<Sprint> getClosedSprints() {
            return closedSprints;
        }
    }
}
