/*
 * Reads Git data for Jira issues, commits and projects from the Git plug-in's REST endpoints, and
 * turns the JSON bodies into the model and response classes with Gson. Each public method builds a
 * path, sends it through executeGETMethod and parses the body. For most endpoints it then checks
 * the envelope's success flag and throws SQLException with the title and value when the flag is
 * false. One shared instance holds the JSON content-type header sent with every request. Null
 * issue keys or commit ids return empty results without any HTTP call.
 */
package expert.marketplace.jira.bbbgit.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.norlafen.jira.jdbc.http.RESTClient;

import expert.marketplace.jira.bbbgit.model.Commit;
import expert.marketplace.jira.bbbgit.model.Repository;
import expert.marketplace.jira.bbbgit.model.Tag;
import expert.marketplace.jira.bbbgit.response.ResponseBranches;
import expert.marketplace.jira.bbbgit.response.ResponseCommits;
import expert.marketplace.jira.bbbgit.response.ResponseIssues;
import expert.marketplace.jira.bbbgit.response.ResponseRepositories;
import expert.marketplace.jira.bbbgit.response.ResponseTags;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BBB Git plug-in REST client to provide interface methods to access to Repositories related data.
 *
 */
public class BBBRESTClient {

    private final static Logger log = LoggerFactory.getLogger(BBBRESTClient.class);

    /**
     * Sent with every GET. It is only filled in the constructor.
     */
    private Map<String, String> customHeaders = new HashMap<>();

    private static BBBRESTClient instance = null;

    private BBBRESTClient() throws SQLException {
        // getInstance relies on this assignment, not on the value of new, to obtain the shared
        // instance.
        instance = this;

        customHeaders.put("Content-Type", "application/json");
    }


    public static BBBRESTClient getInstance() throws SQLException {
        if (instance == null) {
            new BBBRESTClient();
        }

        return instance;
    }


    private String executeGETMethod(Connection conn, String path) throws SQLException {
        try {
            return RESTClient.getInstance().executeGetMethod(conn, path, true, customHeaders);
        } catch (SQLException ex) {
            // Only 404 is rewritten so the message names the missing path. The error code is kept
            // so callers can still test for it, and other SQLExceptions pass through unchanged.
            if (ex.getErrorCode() == 404) {
                throw new SQLException("BBB Git path not found: " + path, null, ex.getErrorCode());
            } else {
                throw ex;
            }
        }
    }


    /**
     * The body is parsed as the repositories envelope and its repositories are returned, with no
     * success check.
     */
    public List<Repository> getRepositories(Connection conn) throws SQLException {
        List<Repository> repositories = new ArrayList<>();

        final Gson gson = new GsonBuilder().create();

        final String json = executeGETMethod(conn, "/rest/gitplugin/1.0/repository");
        ResponseRepositories response = gson.fromJson(json, ResponseRepositories.class);

        repositories.addAll(Arrays.asList(response.repositories));

        return repositories;
    }


    public List<Commit> getCommitsbyIssue(Connection conn, String issueKey, boolean showFiles) throws SQLException {
        if (issueKey == null) {
            return new ArrayList<>();
        }

        final Gson gson = new GsonBuilder().create();

        // issueKey and showFiles are put into the path unencoded. For example, key ABC-1 with
        // showFiles true gives /rest/gitplugin/1.0/issues/ABC-1/commits?showFiles=true.
        final String json = executeGETMethod(conn, "/rest/gitplugin/1.0/issues/" + issueKey + "/commits?showFiles=" + showFiles);
        ResponseCommits response = gson.fromJson(json, ResponseCommits.class);

        if (response.success) {
            // Returns the list Gson built, which is null if the body had no commits field.
            return response.commits;
        } else {
            throw new SQLException(response.title + ": " + response.value);
        }
    }


    public List<String> getIssuesByCommit(Connection conn, long repoId, String commitId) throws SQLException {
        if (commitId == null) {
            return new ArrayList<>();
        }

        final Gson gson = new GsonBuilder().create();

        final String json = executeGETMethod(conn, "/rest/gitplugin/1.0/repository/" + repoId + "/commits/" + commitId + "/issues");
        ResponseIssues response = gson.fromJson(json, ResponseIssues.class);

        if (response.success) {
            // Arrays.asList gives a fixed-size view backed by the parsed array, so adding to it
            // throws UnsupportedOperationException.
            return Arrays.asList(response.issueKeys);
        } else {
            throw new SQLException(response.title + ": " + response.value);
        }
    }


    public List<String> getBranchesByIssue(Connection conn, String issueKey) throws SQLException {
        if (issueKey == null) {
            return new ArrayList<>();
        }

        final Gson gson = new GsonBuilder().create();

        final String json = executeGETMethod(conn, "/rest/gitplugin/1.0/issues/branches?key=" + issueKey);
        ResponseBranches response = gson.fromJson(json, ResponseBranches.class);

        if (response.success) {
            return Arrays.asList(response.branches);
        } else {
            throw new SQLException(response.title + ": " + response.value);
        }
    }


    public List<Repository> getProjectReposirtories(Connection conn, String projectKey) throws SQLException {
        final Gson gson = new GsonBuilder().create();

        // A null projectKey leaves the filter empty, so the request goes to the same unfiltered
        // path as getRepositories. Here, unlike there, the success flag is checked.
        String filter = "";
        if (projectKey != null) {
            filter = "?projectKey=" + projectKey;
        }

        final String json = executeGETMethod(conn, "/rest/gitplugin/1.0/repository" + filter);
        ResponseRepositories response = gson.fromJson(json, ResponseRepositories.class);

        if (response.success) {
            return Arrays.asList(response.repositories);
        } else {
            throw new SQLException(response.title + ": " + response.value);
        }
    }


    public ResponseTags getTagsByIssue(Connection conn, String issueKey, int tagsPerRepository) throws SQLException {
        if (issueKey == null) {
            // For a null key, a ready-made empty response is returned that reports the tags
            // feature as disabled and no more tags.
            final ResponseTags resp = new ResponseTags();
            resp.hasMore = false;
            resp.isTagsFeatureEnabled = false;
            resp.tags = new Tag[0];
            return resp;
        }

        final Gson gson = new GsonBuilder().create();

        final String json = executeGETMethod(conn, "/rest/gitplugin/1.0/issuegitdetails/issue/" + issueKey + "/tag?tagsPerRepository=" + tagsPerRepository);
        // There is no success check here: ResponseTags does not extend Response, so the parsed
        // object is returned as is.
        return gson.fromJson(json, ResponseTags.class);
    }
}
