package expert.marketplace.jira.bbbgit.response;

/**
 * JSON structure to accommodate Git branches list related responses from BBB Git API.
 *
 */
public class ResponseBranches extends Response {
    /**
     * Left null when the JSON has no branches key.
     */
    public String[] branches;
}
