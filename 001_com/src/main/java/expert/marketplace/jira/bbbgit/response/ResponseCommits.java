package expert.marketplace.jira.bbbgit.response;

import expert.marketplace.jira.bbbgit.model.Commit;

import java.util.List;

/**
 * JSON structure to accommodate Git commits list related responses from BBB Git API.
 *
 */
public class ResponseCommits extends Response {
    /**
     * A List, unlike the sibling arrays, so it is returned to callers directly.
     */
    public List<Commit> commits;
}
