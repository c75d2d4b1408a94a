package expert.marketplace.jira.bbbgit.response;

import expert.marketplace.jira.bbbgit.model.Tag;

/**
 * JSON structure to accommodate Git tags list related responses from BBB Git API.
 *
 */
public class ResponseTags {
    /**
     * Has no success field, so server errors cannot be detected from it.
     */
    public boolean isTagsFeatureEnabled;
    public boolean hasMore;
    public Tag[] tags;
}
