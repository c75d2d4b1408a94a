package expert.marketplace.jira.bbbgit.model;

/**
 * JSON structure to accommodate a commit's File object from BBB Git API.
 *
 */
public class File {
    /**
     * Fields are matched to JSON keys by name; missing counts default to 0.
     */
    public String path;
	
    public int linesAdded;
    public int linesChanged;
    public int linesDeleted;
	
    public boolean added;
    public boolean deleted;
}
