// Stand-in for the host (not the real API): registers the host's issue components (search, issues and
// everything hanging off them, time tracking) with the host.
package standin.issues;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.link.RemoteIssueLinkService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.issue.worklog.TimeTrackingConfiguration;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.label.LabelManager;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.search.SearchRequestFactory;
import com.atlassian.jira.issue.vote.VoteManager;
import com.atlassian.jira.issue.watchers.WatcherManager;
import com.atlassian.jira.issue.worklog.WorklogManager;
import com.atlassian.jira.jql.util.JqlLocalDateSupport;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.JiraDurationUtils;

import standin.Host;

public final class IssueComponents {

    private IssueComponents() {
    }

    public static void register(Host host) {
        IssueManagers issues = new IssueManagers(host.getData());
        IssueChildren children = new IssueChildren(host.getData(), issues);
        TimeTracking timeTracking = new TimeTracking(host.getData());

        ComponentAccessor.register(IssueManager.class, issues);
        ComponentAccessor.register(IssueService.class, issues);
        ComponentAccessor.register(IssueFactory.class, issues);
        ComponentAccessor.register(SearchService.class, issues);
        ComponentAccessor.register(SearchRequestFactory.class, issues);
        ComponentAccessor.register(JqlLocalDateSupport.class, issues);
        ComponentAccessor.register(CustomFieldValuePersister.class, issues);
        ComponentAccessor.register(CommentManager.class, children);
        ComponentAccessor.register(WorklogManager.class, children);
        ComponentAccessor.register(AttachmentManager.class, children);
        ComponentAccessor.register(VoteManager.class, children);
        ComponentAccessor.register(WatcherManager.class, children);
        ComponentAccessor.register(LabelManager.class, children);
        ComponentAccessor.register(IssueLinkManager.class, children);
        ComponentAccessor.register(RemoteIssueLinkService.class, children);
        ComponentAccessor.register(ChangeHistoryManager.class, children);
        ComponentAccessor.register(OfBizDelegator.class, children);
        ComponentAccessor.register(JiraDurationUtils.class, timeTracking);
        ComponentAccessor.register(TimeTrackingConfiguration.class, timeTracking);
        issues.link();
    }

    /** A user of the data file by name (users belong to UserComponents: resolved at call time). */
    static ApplicationUser user(String name) {
        UserManager users = ComponentAccessor.getUserManager();
        return users == null || name == null ? null : users.getUserByName(name);
    }
}
