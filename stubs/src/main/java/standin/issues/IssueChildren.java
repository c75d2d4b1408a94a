// Stand-in for the host (not the real API): what hangs off the issues of the data file: comments, worklogs,
// attachments, votes, watchers, labels, links, remote links and the change history.
package standin.issues;

import com.atlassian.jira.bc.issue.link.RemoteIssueLinkService;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.label.LabelManager;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.LinkCollection;
import com.atlassian.jira.issue.vote.VoteManager;
import com.atlassian.jira.issue.watchers.WatcherManager;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.issue.worklog.WorklogManager;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.SimpleErrorCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.ofbiz.core.entity.GenericValue;

import standin.data.Data;
import standin.data.LinkTypeData;

public class IssueChildren implements CommentManager, WorklogManager, AttachmentManager, VoteManager, WatcherManager,
        LabelManager, IssueLinkManager, RemoteIssueLinkService, ChangeHistoryManager, OfBizDelegator {

    private final Data data;
    private final IssueManagers issues;

    public IssueChildren(Data data, IssueManagers issues) {
        this.data = data;
        this.issues = issues;
    }

    private IssueData of(Issue issue) {
        IssueData found = issue == null ? null : issues.data(issue.getId());
        if (found == null) {
            throw new IllegalArgumentException("No issue " + issue);
        }
        return found;
    }

    // -- comments, worklogs, attachments --

    @Override
    public Comment getCommentById(Long id) {
        return issues.all().stream().flatMap(i -> i.comments.stream()).filter(c -> Objects.equals(id, c.id))
                .findFirst().orElse(null);
    }

    @Override
    public List<Comment> getComments(Issue issue) {
        return new ArrayList<>(of(issue).comments);
    }

    @Override
    public Worklog getById(Long id) {
        return issues.all().stream().flatMap(i -> i.worklogs.stream()).filter(w -> Objects.equals(id, w.id))
                .findFirst().orElse(null);
    }

    @Override
    public List<Worklog> getByIssue(Issue issue) {
        return new ArrayList<>(of(issue).worklogs);
    }

    @Override
    public List<Worklog> getWorklogsUpdatedSince(long since) {
        List<Worklog> found = new ArrayList<>();
        issues.all().forEach(i -> i.worklogs.stream().filter(w -> w.getUpdated().getTime() >= since).forEach(found::add));
        return found;
    }

    /** As on the host, an unknown attachment is an error, not null. */
    @Override
    public Attachment getAttachment(Long id) {
        return issues.all().stream().flatMap(i -> i.attachments.stream()).filter(a -> Objects.equals(id, a.id))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("No attachment with id " + id));
    }

    @Override
    public List<Attachment> getAttachments(Issue issue) {
        return new ArrayList<>(of(issue).attachments);
    }

    // -- votes, watchers, labels --

    @Override
    public List<String> getVoterUsernames(Issue issue) {
        return new ArrayList<>(of(issue).voters);
    }

    @Override
    public List<String> getCurrentWatcherUsernames(Issue issue) {
        return new ArrayList<>(of(issue).watchers);
    }

    @Override
    public Set<Label> getLabels(Long issueId) {
        IssueData issue = issues.data(issueId);
        return issue == null ? new LinkedHashSet<>() : labels(issue.labels);
    }

    /** The labels with these texts, in their order. */
    static Set<Label> labels(Collection<?> texts) {
        Set<Label> labels = new LinkedHashSet<>();
        // A label made here carries only its text, while the host's labels also carry their own id
        // and the ids of their issue and custom field.
        texts.forEach(text -> labels.add(() -> (String) text));
        return labels;
    }

    // -- links --

    @Override
    public boolean isLinkingEnabled() {
        return !"false".equals(data.applicationProperties.get("jira.option.issuelinking"));
    }

    /** The issue's links to and from issues the user may browse. */
    @Override
    public LinkCollection getLinkCollection(Issue issue, ApplicationUser user, boolean excludeSystemLinks) {
        // The excludeSystemLinks flag is ignored here, so links of every type are collected, while
        // the host leaves out system link types, such as the one that ties sub-tasks to their
        // parent, when the flag is true.
        IssueData from = of(issue);
        Map<IssueLinkType, List<Issue>> outward = new LinkedHashMap<>();
        Map<IssueLinkType, List<Issue>> inward = new LinkedHashMap<>();
        for (IssueData.LinkData link : from.links) {
            add(outward, link.type, issues.data(link.to), user);
        }
        for (IssueData other : issues.all()) {
            for (IssueData.LinkData link : other.links) {
                if (from.key.equalsIgnoreCase(link.to)) {
                    add(inward, link.type, other, user);
                }
            }
        }
        return new LinkCollection() {
            @Override
            public Set<IssueLinkType> getLinkTypes() {
                Set<IssueLinkType> types = new LinkedHashSet<>(outward.keySet());
                types.addAll(inward.keySet());
                return types;
            }

            @Override
            public List<Issue> getOutwardIssues(String linkTypeName) {
                return named(outward, linkTypeName);
            }

            @Override
            public List<Issue> getInwardIssues(String linkTypeName) {
                return named(inward, linkTypeName);
            }
        };
    }

    private void add(Map<IssueLinkType, List<Issue>> links, Long typeId, IssueData to, ApplicationUser user) {
        for (LinkTypeData type : data.issueLinkTypes) {
            if (type.id.equals(typeId) && issues.canBrowse(to, user)) {
                links.computeIfAbsent(type, t -> new ArrayList<>()).add(to.issue);
            }
        }
    }

    private static List<Issue> named(Map<IssueLinkType, List<Issue>> links, String name) {
        return links.entrySet().stream().filter(e -> e.getKey().getName().equals(name)).map(Map.Entry::getValue)
                .findFirst().orElse(null);
    }

    @Override
    public RemoteIssueLinkResult getRemoteIssueLink(ApplicationUser user, Long remoteIssueLinkId) {
        SimpleErrorCollection errors = new SimpleErrorCollection();
        for (IssueData issue : issues.all()) {
            for (RemoteLinkData link : issue.remoteLinks) {
                if (link.id.equals(remoteIssueLinkId) && issues.canBrowse(issue, user)) {
                    return new RemoteIssueLinkResult(link, errors);
                }
            }
        }
        errors.addErrorMessage("No remote link with id " + remoteIssueLinkId);
        return new RemoteIssueLinkResult(null, errors);
    }

    @Override
    public RemoteIssueLinkListResult getRemoteIssueLinksForIssue(ApplicationUser user, Issue issue) {
        SimpleErrorCollection errors = new SimpleErrorCollection();
        IssueData found = issue == null ? null : issues.data(issue.getId());
        if (!issues.canBrowse(found, user)) {
            errors.addErrorMessage("No issue " + issue);
            return new RemoteIssueLinkListResult(null, errors);
        }
        return new RemoteIssueLinkListResult(new ArrayList<>(found.remoteLinks), errors);
    }

    // -- change history --

    /**
     * The change history as the host's ChangeGroupChangeItemView: one row per changed field, with the issue id,
     * change group and item ids, author (user key), time, field, field type, old and new value and string.
     * Order is by "name ASC|DESC" of these fields.
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<GenericValue> findByAnd(String entityName, Map<String, ?> fields, List<String> orderBy) {
        // Only this one view can be read here, and any other entity name throws, while the host's
        // delegator reads any entity of its database.
        if (!"ChangeGroupChangeItemView".equals(entityName)) {
            throw new IllegalArgumentException("stand-in: no entity " + entityName);
        }
        List<GenericValue> rows = new ArrayList<>();
        for (IssueData issue : issues.all()) {
            for (ChangeGroupData group : issue.changes) {
                ApplicationUser author = IssueComponents.user(group.author);
                for (ChangeGroupData.ChangeItemData item : group.items) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("issue", issue.id);
                    row.put("changegroupid", group.id);
                    row.put("changeitemid", item.id);
                    row.put("author", author == null ? group.author : author.getKey());
                    row.put("created", IssueData.time(group.created));
                    row.put("field", item.field);
                    row.put("fieldtype", item.fieldtype);
                    row.put("oldvalue", item.from);
                    row.put("oldstring", item.fromString);
                    row.put("newvalue", item.to);
                    row.put("newstring", item.toString);
                    if (fields.entrySet().stream().allMatch(f -> Objects.equals(String.valueOf(f.getValue()), String.valueOf(row.get(f.getKey()))))) {
                        rows.add(new GenericValue(row));
                    }
                }
            }
        }
        if (orderBy != null) {
            Comparator<GenericValue> order = (a, b) -> 0;
            for (String term : orderBy) {
                String[] parts = term.trim().split("\\s+");
                Comparator<GenericValue> one = Comparator.comparing(row -> (Comparable<Object>) row.get(parts[0]),
                        Comparator.nullsFirst(Comparator.naturalOrder()));
                order = order.thenComparing(parts.length > 1 && parts[1].equalsIgnoreCase("DESC") ? one.reversed() : one);
            }
            rows.sort(order);
        }
        return rows;
    }

    @Override
    public List<GenericValue> findByAnd(String entityName, Map<String, ?> fields) {
        return findByAnd(entityName, fields, null);
    }
}
