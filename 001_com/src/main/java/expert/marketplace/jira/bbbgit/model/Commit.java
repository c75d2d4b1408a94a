package expert.marketplace.jira.bbbgit.model;

/**
 * JSON structure to accommodate Commit object from BBB Git API.
 *
 */
public class Commit {
    /**
     * Gson binds these fields by their JSON key names, so renaming one breaks parsing.
     */
    public String author;
    public String commitId;
    public String date;
    public String message;
    public Repository repository;

    public File[] files;
}
