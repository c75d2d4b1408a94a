// Stand-in for the host (not the real API): the agile app's REST API /rest/agile/1.0 (boards, their backlog, issues,
// epics, versions and sprints, and sprints with their issues) for the user of the call, from the data file. Pages
// start at startAt and hold at most maxResults entries, never more than the app's page limit.
package standin.agile;

import com.atlassian.greenhopper.model.Epic;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.joda.time.DateTime;

import standin.RestServer.Call;
import standin.RestServer.RestError;
import standin.agile.AgileData.Board;
import standin.agile.AgileData.EpicData;
import standin.agile.AgileData.SprintData;

class AgileRest {

    static final String PREFIX = "/rest/agile/1.0";

    private final AgileServices services;
    private final AgileData agile;
    private final String baseUrl;

    AgileRest(AgileServices services, AgileData agile, String baseUrl) {
        this.services = services;
        this.agile = agile;
        this.baseUrl = baseUrl;
    }

    Object answer(Call call) throws RestError {
        ApplicationUser user = ComponentAccessor.getUserManager().getUserByName(call.user);
        String[] path = call.path.replaceAll("^/+|/+$", "").split("/");
        if (path[0].equals("board") && path.length == 1) {
            String name = call.query.get("name");
            String type = call.query.get("type");
            return values(call, services.boards(user).stream()
                    .filter(b -> name == null || b.name.toLowerCase().contains(name.toLowerCase()))
                    .filter(b -> type == null || b.type.name().equalsIgnoreCase(type))
                    .collect(Collectors.toList()), this::board);
        }
        if (path[0].equals("board")) {
            Board board = services.board(user, number(path[1]));
            if (board == null) {
                throw new RestError(404, "The board does not exist or you do not have permission to see it.");
            }
            String part = path.length > 2 ? path[2] : "";
            if (path.length == 2) {
                return board(board);
            } else if (part.equals("backlog") && path.length == 3) {
                return issues(call, services.backlog(board));
            } else if (part.equals("issue") && path.length == 3) {
                return issues(call, board.issues);
            } else if (part.equals("epic") && path.length == 3) {
                String done = call.query.get("done");
                return values(call, services.epics(board).stream().filter(e -> done == null || String.valueOf(e.done).equals(done))
                        .collect(Collectors.toList()), this::epic);
            } else if (part.equals("epic")) {
                // The real API also answers /board/{id}/epic/none/issue with the board's issues
                // that are in no epic; here "none" matches no epic id, so that call gets a 404.
                EpicData epic = services.epics(board).stream().filter(e -> String.valueOf(e.getId()).equals(path[3])).findFirst()
                        .orElseThrow(() -> new RestError(404, "No epic " + path[3] + " on the board."));
                if (path.length == 4) {
                    return epic(epic);
                } else if (path.length == 5 && path[4].equals("issue")) {
                    return issues(call, epic.issues.stream().filter(board.issues::contains).collect(Collectors.toList()));
                }
            } else if (part.equals("version") && path.length == 3) {
                String released = call.query.get("released");
                List<Version> versions = new ArrayList<>();
                for (String key : board.projects) {
                    Project project = ComponentAccessor.getProjectManager().getProjectByCurrentKey(key);
                    if (project != null) {
                        versions.addAll(ComponentAccessor.getVersionManager().getVersions(project.getId()));
                    }
                }
                return values(call, versions.stream().filter(v -> released == null || String.valueOf(v.isReleased()).equals(released))
                        .collect(Collectors.toList()), this::version);
            } else if (part.equals("sprint") && path.length == 3) {
                // The real API refuses sprint lists for a board without sprint support, such as a
                // kanban board, with a 400 error; this stub lists whatever sprints the data file
                // gives the board, whatever its type.
                List<String> states = call.query.containsKey("state") ? Arrays.asList(call.query.get("state").toLowerCase().split(",")) : null;
                return values(call, services.sprints(board).stream().filter(s -> states == null || states.contains(s.state.name().toLowerCase()))
                        .collect(Collectors.toList()), this::sprint);
            } else if (part.equals("sprint") && path.length == 5 && path[4].equals("issue")) {
                SprintData sprint = services.sprints(board).stream().filter(s -> s.id.toString().equals(path[3])).findFirst()
                        .orElseThrow(() -> new RestError(404, "No sprint " + path[3] + " on the board."));
                return issues(call, sprint.issues.stream().filter(board.issues::contains).collect(Collectors.toList()));
            }
        }
        if (path[0].equals("sprint") && path.length >= 2) {
            SprintData sprint = services.sprint(user, number(path[1]));
            if (sprint == null) {
                throw new RestError(404, "The sprint does not exist or you do not have permission to see it.");
            }
            if (path.length == 2) {
                return sprint(sprint);
            } else if (path.length == 3 && path[2].equals("issue")) {
                return issues(call, sprint.issues);
            }
        }
        throw new RestError(404, "No resource at " + PREFIX + call.path);
    }

    private static Long number(String text) throws RestError {
        try {
            return Long.valueOf(text);
        } catch (NumberFormatException e) {
            throw new RestError(400, "Not a number: " + text);
        }
    }

    /** The page of the list that the call asks for. */
    private <T> List<T> page(Call call, List<T> all, Map<String, Object> answer) throws RestError {
        int startAt = call.query.containsKey("startAt") ? number(call.query.get("startAt")).intValue() : 0;
        int maxResults = call.query.containsKey("maxResults") ? number(call.query.get("maxResults")).intValue() : agile.pageLimit;
        maxResults = Math.max(0, Math.min(maxResults, agile.pageLimit));
        int from = Math.min(Math.max(0, startAt), all.size());
        int to = Math.min(all.size(), from + maxResults);
        answer.put("maxResults", maxResults);
        answer.put("startAt", startAt);
        answer.put("total", all.size());
        answer.put("isLast", to >= all.size());
        return all.subList(from, to);
    }

    private <T> Map<String, Object> values(Call call, List<T> all, Function<T, Object> json) throws RestError {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("values", page(call, all, answer).stream().map(json).collect(Collectors.toList()));
        return answer;
    }

    /**
     * Unlike the real API, which filters by its jql parameter and returns each issue with its
     * fields, every issue list here ignores jql, fields and expand and gives only id, key and self
     * for each issue.
     */
    private Map<String, Object> issues(Call call, List<String> keys) throws RestError {
        List<Issue> issues = new ArrayList<>();
        for (String key : keys) {
            Issue issue = AgileServices.issue(key);
            if (issue != null) {
                issues.add(issue);
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        List<Map<String, Object>> page = new ArrayList<>();
        for (Issue issue : page(call, issues, answer)) {
            page.add(json("id", String.valueOf(issue.getId()), "key", issue.getKey(), "self", baseUrl + "/rest/agile/1.0/issue/" + issue.getId()));
        }
        answer.put("issues", page);
        return answer;
    }

    private Object board(Board board) {
        return json("id", board.id, "self", baseUrl + PREFIX + "/board/" + board.id, "name", board.name, "type", board.type.name().toLowerCase());
    }

    private Object epic(Epic epic) {
        return json("id", epic.getId(), "key", epic.getKey(), "self", baseUrl + PREFIX + "/epic/" + epic.getId(),
                "name", epic.getName(), "summary", epic.getSummary(), "done", epic.isDone());
    }

    private Object version(Version version) {
        return json("id", version.getId(), "projectId", version.getProjectId(), "self", baseUrl + "/rest/api/2/version/" + version.getId(),
                "name", version.getName(), "description", version.getDescription(), "archived", version.isArchived(),
                "released", version.isReleased(), "releaseDate", time(version.getReleaseDate()));
    }

    private Object sprint(SprintData sprint) {
        return json("id", sprint.id, "self", baseUrl + PREFIX + "/sprint/" + sprint.id, "state", sprint.state.name().toLowerCase(),
                "name", sprint.name, "startDate", time(sprint.getStartDate()), "endDate", time(sprint.getEndDate()),
                "completeDate", time(sprint.getCompleteDate()), "originBoardId", sprint.boardId);
    }

    private static String time(DateTime time) {
        return time == null ? null : time(time.toDate());
    }

    private static String time(Date time) {
        return time == null ? null : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(time);
    }

    /** An object of the pairs (name, value...), leaving out null values. */
    private static Map<String, Object> json(Object... pairs) {
        Map<String, Object> json = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] != null) {
                json.put((String) pairs[i], pairs[i + 1]);
            }
        }
        return json;
    }
}
