package expert.marketplace.jira.bbbgit.model;

/**
 * JSON structure to accommodate Git repository object from BBB Git API.
 *
 */
public class Repository {
	/**
	 * Gson binds every field by name, so renaming any field silently stops it being filled; absent
	 * booleans read false and absent numbers read 0.
	 */
	public int id;
	
	public String displayName;
	public String name;
	public String origin;
	public String root;
    public String mainBranch;

    public boolean disabled;

    public boolean enableFetches;
    public boolean sendCommitEmails;
    public int maxMinsToCommitEmail;

    public boolean global;
    public boolean hosted;
    public long initDate;

    public boolean revisionIndexing;
    public int revisionCacheSize;

    public boolean gitViewerEnabled;

    public boolean disableSslVerification;
    public boolean smartCommitsEnabled;
    public boolean commitsValidationRequired;
    public String tagsFilter;
    public boolean showAllTags;

    public boolean supportsExternalApi;
    public boolean sourcesDiffViewEnabled; // Is production of the commit source diff allowed?
    public boolean limitGitData;
}
