// Stand-in for the host (not the real API): the agile app's data in the data file (boards with their columns,
// sprints, epics, managed fields and issue types); the app is installed when the data file has it.
package standin.agile;

import com.atlassian.greenhopper.model.Epic;
import com.atlassian.greenhopper.model.rapid.Column;
import com.atlassian.greenhopper.model.rapid.ColumnProgress;
import com.atlassian.greenhopper.model.rapid.RapidView;
import com.atlassian.greenhopper.service.sprint.Sprint;
import com.atlassian.jira.issue.Issue;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class AgileData {

    /** The app's version. */
    public String version;
    /** The largest page that the app's REST API answers, whatever the caller asks for. */
    public int pageLimit = 50;
    public List<Board> boards = new ArrayList<>();
    public List<SprintData> sprints = new ArrayList<>();
    public List<EpicData> epics = new ArrayList<>();
    /** The custom fields the app manages, by name (EpicLinkCustomField, StoryPointsCustomField...): custom field ids. */
    public Map<String, Long> managedCustomFields = new LinkedHashMap<>();
    /** The issue types the app manages, by name (EpicIssueType, StoryIssueType): issue type ids. */
    public Map<String, String> managedIssueTypes = new LinkedHashMap<>();

    public enum BoardType { SCRUM, KANBAN }

    public enum CardColorStrategy { NONE, ISSUE_TYPE, PRIORITY, ASSIGNEE, CUSTOM }

    public enum SwimlaneStrategy { NONE, CUSTOM, PARENT_CHILD, ASSIGNEE, ASSIGNEE_UNASSIGNED_FIRST, EPIC, PROJECT }

    public enum SprintState { FUTURE, ACTIVE, CLOSED }

    /** Where a status stands on a board, from its status category. */
    public enum Progress implements ColumnProgress { TO_DO, IN_PROGRESS, DONE }

    /** A board: its saved filter, projects and issues (keys), and its columns in board order. */
    public static class Board implements RapidView {
        public Long id;
        public String name;
        public BoardType type = BoardType.SCRUM;
        public Long filterId;
        public boolean showDaysInColumn;
        public CardColorStrategy cardColorStrategy = CardColorStrategy.ISSUE_TYPE;
        public SwimlaneStrategy swimlaneStrategy = SwimlaneStrategy.NONE;
        public List<String> projects = new ArrayList<>();
        public List<String> issues = new ArrayList<>();
        public List<ColumnData> columns = new ArrayList<>();

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Enum<?> getType() {
            return type;
        }

        @Override
        public Long getSavedFilterId() {
            return filterId;
        }

        /** Scrum boards plan sprints, kanban boards do not. */
        @Override
        public boolean isSprintSupportEnabled() {
            return type == BoardType.SCRUM;
        }

        @Override
        public boolean showDaysInColumn() {
            return showDaysInColumn;
        }

        @Override
        public Enum<?> getCardColorStrategy() {
            return cardColorStrategy;
        }

        @Override
        public Enum<?> getSwimlaneStrategy() {
            return swimlaneStrategy;
        }
    }

    /** A board column: the statuses (ids) it shows, its limits, and whether the board shows it. */
    public static class ColumnData implements Column {
        public Long id;
        public String name;
        public Long min;
        public Long max;
        public boolean hidden;
        public List<String> statuses = new ArrayList<>();

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Long getMin() {
            return min;
        }

        @Override
        public Long getMax() {
            return max;
        }
    }

    /** A sprint of a board with its issues (keys); dates as yyyy-MM-dd HH:mm:ss in the host's time zone. */
    public static class SprintData implements Sprint {
        public Long id;
        public Long boardId;
        public String name;
        public Long sequence;
        public SprintState state = SprintState.FUTURE;
        public String startDate;
        public String endDate;
        public String completeDate;
        public List<String> issues = new ArrayList<>();

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public Long getRapidViewId() {
            return boardId;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Long getSequence() {
            return sequence != null ? sequence : id;
        }

        @Override
        public Enum<?> getState() {
            return state;
        }

        @Override
        public boolean isActive() {
            return state == SprintState.ACTIVE;
        }

        @Override
        public boolean isFuture() {
            return state == SprintState.FUTURE;
        }

        @Override
        public boolean isClosed() {
            return state == SprintState.CLOSED;
        }

        @Override
        public DateTime getStartDate() {
            return dateTime(startDate);
        }

        @Override
        public DateTime getEndDate() {
            return dateTime(endDate);
        }

        @Override
        public DateTime getCompleteDate() {
            return dateTime(completeDate);
        }
    }

    /** An epic: the epic issue (key), its epic name and state, and the issues (keys) in it. */
    public static class EpicData implements Epic {
        public String issue;
        public String name;
        public boolean done;
        public List<String> issues = new ArrayList<>();

        @Override
        public Long getId() {
            Issue epic = AgileServices.issue(issue);
            return epic == null ? null : epic.getId();
        }

        @Override
        public String getKey() {
            return issue;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getSummary() {
            Issue epic = AgileServices.issue(issue);
            return epic == null ? null : epic.getSummary();
        }

        @Override
        public boolean isDone() {
            return done;
        }
    }

    static DateTime dateTime(String text) {
        if (text == null) {
            return null;
        }
        LocalDateTime time = LocalDateTime.parse(text, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        return new DateTime(time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
    }
}
