package expert.marketplace.jira.bbbgit.response;

/**
 * Common JSON structure of responses from BBB Git API.
 *
 */
public class Response {
    /**
     * success reads false when absent, so callers then throw using title and value.
     */
    public boolean success;
    public String title;
    public String value;
}
