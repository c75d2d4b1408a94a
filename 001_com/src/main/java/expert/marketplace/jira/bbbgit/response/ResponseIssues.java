package expert.marketplace.jira.bbbgit.response;

/**
 * JSON structure to accommodate Jira issues list related responses from BBB Git API.
 *
 */
public class ResponseIssues extends Response {
    /**
     * Wrapped with Arrays.asList, so callers get a fixed-size list.
     */
    public String[] issueKeys;
}
