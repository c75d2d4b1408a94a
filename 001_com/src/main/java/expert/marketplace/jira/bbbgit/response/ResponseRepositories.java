package expert.marketplace.jira.bbbgit.response;

import expert.marketplace.jira.bbbgit.model.Repository;

/**
 * JSON structure to accommodate Git repositories list related responses from BBB Git API.
 *
 */
public class ResponseRepositories extends Response {
    /**
     * Returned through Arrays.asList, so the list cannot grow or shrink.
     */
    public Repository[] repositories;
}
