// Stand-in for the host (not the real API): a remote link (a link to a page outside the host) of an issue.
package standin.issues;

import com.atlassian.jira.issue.link.RemoteIssueLink;

/**
 * Each getter returns its public field as stored; getIssueId instead reads the id of the transient
 * owner issue, so it works only after owner has been set.
 */
public class RemoteLinkData implements RemoteIssueLink {

    public Long id;
    public String globalId;
    public String title;
    public String summary;
    public String url;
    public String relationship;
    public String iconUrl;
    public String iconTitle;
    public String applicationName;
    public String applicationType;
    public String statusIconLink;
    public String statusIconUrl;
    public String statusIconTitle;
    public Boolean resolved;

    transient IssueData owner;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public Long getIssueId() {
        return owner.id;
    }

    @Override
    public String getGlobalId() {
        return globalId;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getSummary() {
        return summary;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getRelationship() {
        return relationship;
    }

    @Override
    public String getIconUrl() {
        return iconUrl;
    }

    @Override
    public String getIconTitle() {
        return iconTitle;
    }

    @Override
    public String getApplicationName() {
        return applicationName;
    }

    @Override
    public String getApplicationType() {
        return applicationType;
    }

    @Override
    public String getStatusIconLink() {
        return statusIconLink;
    }

    @Override
    public String getStatusIconUrl() {
        return statusIconUrl;
    }

    @Override
    public String getStatusIconTitle() {
        return statusIconTitle;
    }

    @Override
    public Boolean isResolved() {
        return resolved;
    }
}
