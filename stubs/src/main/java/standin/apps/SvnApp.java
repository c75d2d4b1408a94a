// Stand-in for the host (not the real API): a small replacement of the Subversion app: its SQL module
// answers from the data file's svn repositories and commits; its licence module always refuses.
package standin.apps;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.Host;
import standin.issues.IssueData;

public final class SvnApp {

    public static final String KEY = "com.norlafen.jira.subversion-plus";

    /** The app's data: repositories and their commits. */
    public static class SvnData {
        public List<Repository> repositories = new ArrayList<>();
        public List<Commit> commits = new ArrayList<>();
    }

    public static class Repository {
        public long id;
        public String name;
        /** The error that stops the app from reading the repository, or null. */
        public String error;
    }

    public static class Commit {
        public long repositoryId;
        public long revision;
        public String author;
        public String timestamp;
        /** The commit message; the issue keys it names link the commit to those issues. */
        public String comment;
        public List<Item> items = new ArrayList<>();
    }

    /** A changed path: action A, M, D or R. */
    public static class Item {
        public String action;
        public String item;
    }

    private SvnApp() {
    }

    static void register(Host host) {
        if (host.getData().svn == null) {
            return;
        }
        host.addApp(new OutsideApps.App(KEY, "8.8.0", Map.of("sql4jiraAPI", new Api(host), "marketexpert-svnalm-api", new Licence())));
    }

    /** Module sql4jiraAPI: each method gives the rows of one table, in its column order. */
    public static class Api {
        private final Host host;

        Api(Host host) {
            this.host = host;
        }

        /** ID, NAME, COMMITS, ERROR. */
        public List<Object[]> getRepositories(Connection conn, Object[] cols) {
            List<Object[]> rows = new ArrayList<>();
            for (Repository r : host.getData().svn.repositories) {
                long commits = host.getData().svn.commits.stream().filter(c -> c.repositoryId == r.id).count();
                rows.add(new Object[] {r.id, r.name, commits, r.error});
            }
            return rows;
        }

        /** REPOSITORYID, REVISION, AUTHOR, TIMESTAMP, COMMENT, ISSUEID: a row per commit and issue it names. */
        public List<Object[]> getCommitsWithIssues(Connection conn, Object[] cols) {
            List<Object[]> rows = new ArrayList<>();
            for (Commit c : host.getData().svn.commits) {
                for (String key : OutsideApps.issueKeys(c.comment)) {
                    IssueData issue = OutsideApps.issue(host, key);
                    if (issue != null) {
                        rows.add(new Object[] {c.repositoryId, c.revision, c.author, Timestamp.valueOf(OutsideApps.time(c.timestamp)), c.comment, issue.id});
                    }
                }
            }
            return rows;
        }

        /** REPOSITORYID, REVISION, ACTION, ITEM of the commits that name an issue. */
        public List<Object[]> getCommitItems(Connection conn, Object[] cols) {
            List<Object[]> rows = new ArrayList<>();
            for (Commit c : host.getData().svn.commits) {
                if (OutsideApps.issueKeys(c.comment).stream().anyMatch(k -> OutsideApps.issue(host, k) != null)) {
                    for (Item i : c.items) {
                        rows.add(new Object[] {c.repositoryId, c.revision, i.action, i.item});
                    }
                }
            }
            return rows;
        }
    }

    /** Module marketexpert-svnalm-api: the app's own licence, which the marketplace never grants here. */
    public static class Licence {
        public String getLicenseError() {
            return "No license (valid or invalid) can be found.";
        }
    }
}
