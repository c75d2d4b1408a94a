/*
 * Holds one Git tag as parsed from the plug-in's JSON, with its commit, repository and committer
 * details. Field names must match the JSON keys.
 */
package expert.marketplace.jira.bbbgit.model;

/**
 * Git tag object from BBB Git API.
 *
 */
public class Tag {
    public String name;
    public String commitId;
    public int repoId;
    public String repoName;
    public boolean isGitViewerEnabled;
    public String creationDateFormatted;
    public String message;
    public String committerName;
    public String committerEmail;
}
