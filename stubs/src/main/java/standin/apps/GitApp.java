// Stand-in for the host (not the real API): a small replacement of the git app: its REST API
// /rest/gitplugin/1.0/... answers from the data file's git repositories, commits, branches and tags.
package standin.apps;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.Host;
import standin.RestServer;

public final class GitApp {

    public static final String KEY = "com.xiplink.jira.git.jira_git_plugin";

    /** The app's data. Issues are linked to commits, branches and tags by the keys that messages and names mention. */
    public static class GitData {
        public boolean tagsFeatureEnabled = true;
        /**
         * Repositories in the app's JSON shape (id, name, displayName, origin, mainBranch, flags...), with initDate as
         * yyyy-MM-ddTHH:mm:ss and projectKeys, the projects it is linked to (a global one is linked to every project).
         */
        public List<JsonObject> repositories = new ArrayList<>();
        public List<Commit> commits = new ArrayList<>();
        public List<Branch> branches = new ArrayList<>();
        public List<Tag> tags = new ArrayList<>();
    }

    public static class Commit {
        public long repositoryId;
        public String commitId;
        public String author;
        /** yyyy-MM-ddTHH:mm:ss */
        public String date;
        public String message;
        public List<FileChange> files = new ArrayList<>();
    }

    public static class FileChange {
        public String path;
        public int linesAdded;
        public int linesChanged;
        public int linesDeleted;
        public boolean added;
        public boolean deleted;
    }

    public static class Branch {
        public long repositoryId;
        public String name;
    }

    public static class Tag {
        public long repositoryId;
        public String name;
        public String commitId;
        public String date;
        public String message;
        public String committerName;
        public String committerEmail;
    }

    private GitApp() {
    }

    static void register(Host host) {
        if (host.getData().git == null) {
            return;
        }
        host.addApp(new OutsideApps.App(KEY, "4.0.0", Map.of()));
        host.getRestServer().route("/rest/gitplugin/1.0/", call -> answer(host.getData().git, call));
    }

    private static Object answer(GitData git, RestServer.Call call) throws RestServer.RestError {
        String[] path = call.path.split("/");
        if (call.path.equals("issues/branches")) {
            List<String> branches = new ArrayList<>();
            for (Branch b : git.branches) {
                if (OutsideApps.issueKeys(b.name).contains(call.query.get("key"))) {
                    branches.add(b.name);
                }
            }
            return ok("branches", branches);
        } else if (path.length == 3 && path[0].equals("issues") && path[2].equals("commits")) {
            List<Object> commits = new ArrayList<>();
            for (Commit c : git.commits) {
                if (OutsideApps.issueKeys(c.message).contains(path[1])) {
                    JsonObject repository = repository(git, c.repositoryId);
                    Map<String, Object> commit = new LinkedHashMap<>();
                    commit.put("author", c.author);
                    commit.put("commitId", c.commitId);
                    commit.put("date", c.date);
                    commit.put("message", c.message);
                    commit.put("repository", repository == null ? null : Map.of("id", c.repositoryId, "name", repository.get("name").getAsString()));
                    if (Boolean.parseBoolean(call.query.get("showFiles"))) {
                        commit.put("files", c.files);
                    }
                    commits.add(commit);
                }
            }
            return ok("commits", commits);
        } else if (path.length == 5 && path[0].equals("repository") && path[2].equals("commits") && path[4].equals("issues")) {
            long repositoryId = Long.parseLong(path[1]);
            if (repository(git, repositoryId) == null) {
                return error("Repository " + repositoryId + " does not exist");
            }
            for (Commit c : git.commits) {
                if (c.repositoryId == repositoryId && c.commitId.equals(path[3])) {
                    return ok("issueKeys", OutsideApps.issueKeys(c.message));
                }
            }
            return error("Commit " + path[3] + " does not exist in repository " + repositoryId);
        } else if (call.path.equals("repository")) {
            String projectKey = call.query.get("projectKey");
            List<JsonObject> repositories = new ArrayList<>();
            for (JsonObject r : git.repositories) {
                boolean linked = (r.has("global") && r.get("global").getAsBoolean())
                        || (r.has("projectKeys") && r.getAsJsonArray("projectKeys").contains(new JsonPrimitive(String.valueOf(projectKey))));
                if (projectKey == null || linked) {
                    JsonObject copy = r.deepCopy();
                    copy.remove("projectKeys");
                    copy.addProperty("initDate", OutsideApps.millis(r.get("initDate").getAsString()));
                    repositories.add(copy);
                }
            }
            return ok("repositories", repositories);
        } else if (path.length == 4 && path[0].equals("issuegitdetails") && path[1].equals("issue") && path[3].equals("tag")) {
            int perRepository = Integer.parseInt(call.query.get("tagsPerRepository"));
            Map<Long, Integer> counts = new LinkedHashMap<>();
            List<Object> tags = new ArrayList<>();
            boolean hasMore = false;
            SimpleDateFormat format = new SimpleDateFormat("MMMM dd, yyyy hh:mm:ss a Z");
            for (Tag t : git.tags) {
                boolean names = git.commits.stream().anyMatch(c -> c.repositoryId == t.repositoryId && c.commitId.equals(t.commitId)
                        && OutsideApps.issueKeys(c.message).contains(path[2]));
                if (!names) {
                    continue;
                }
                int count = counts.merge(t.repositoryId, 1, Integer::sum);
                if (count > perRepository) {
                    hasMore = true;
                    continue;
                }
                JsonObject repository = repository(git, t.repositoryId);
                Map<String, Object> tag = new LinkedHashMap<>();
                tag.put("name", t.name);
                tag.put("commitId", t.commitId);
                tag.put("repoId", t.repositoryId);
                tag.put("repoName", repository == null ? null : repository.get("name").getAsString());
                tag.put("isGitViewerEnabled", repository != null && repository.has("gitViewerEnabled") && repository.get("gitViewerEnabled").getAsBoolean());
                tag.put("creationDateFormatted", format.format(Timestamp.valueOf(OutsideApps.time(t.date))));
                tag.put("message", t.message);
                tag.put("committerName", t.committerName);
                tag.put("committerEmail", t.committerEmail);
                tags.add(tag);
            }
            return Map.of("isTagsFeatureEnabled", git.tagsFeatureEnabled, "hasMore", hasMore, "tags", tags);
        }
        throw new RestServer.RestError(404, "No resource at /rest/gitplugin/1.0/" + call.path);
    }

    private static JsonObject repository(GitData git, long id) {
        for (JsonObject r : git.repositories) {
            if (r.get("id").getAsLong() == id) {
                return r;
            }
        }
        return null;
    }

    private static Map<String, Object> ok(String name, Object value) {
        return Map.of("success", true, name, value);
    }

    /** The app answers a refusal with success false and a title and text. */
    private static Map<String, Object> error(String value) {
        return Map.of("success", false, "title", "Error", "value", value);
    }
}
