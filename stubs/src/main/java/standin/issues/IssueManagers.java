// Stand-in for the host (not the real API): the issues of the data file, looked up by id or key and
// searched with JQL (see Jql), as the user may browse them.
package standin.issues;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.DocumentIssueImpl;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.CascadingSelectCFType;
import com.atlassian.jira.issue.customfields.impl.DateCFType;
import com.atlassian.jira.issue.customfields.impl.DateTimeCFType;
import com.atlassian.jira.issue.customfields.impl.LabelsCFType;
import com.atlassian.jira.issue.customfields.impl.MultiGroupCFType;
import com.atlassian.jira.issue.customfields.impl.MultiUserCFType;
import com.atlassian.jira.issue.customfields.impl.ProjectCFType;
import com.atlassian.jira.issue.customfields.impl.UserCFType;
import com.atlassian.jira.issue.customfields.impl.VersionCFType;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestFactory;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.util.JqlLocalDateSupport;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

import standin.data.Data;
import standin.data.FilterData;
import standin.data.JqlQuery;

public class IssueManagers implements IssueManager, IssueService, IssueFactory, SearchService, SearchRequestFactory,
        JqlLocalDateSupport, CustomFieldValuePersister {

    private static final ProjectPermissionKey BROWSE_PROJECTS = new ProjectPermissionKey("BROWSE_PROJECTS");

    private final Data data;

    public IssueManagers(Data data) {
        this.data = data;
    }

    /** Sets the back references that the data file leaves implicit and makes each issue's Issue. */
    void link() {
        for (IssueData issue : data.issues) {
            issue.comments.forEach(c -> c.owner = issue);
            issue.worklogs.forEach(w -> w.owner = issue);
            issue.attachments.forEach(a -> a.owner = issue);
            issue.remoteLinks.forEach(r -> r.owner = issue);
            Document document = new Document();
            document.add(new Field("issue_id", String.valueOf(issue.id), Field.Store.YES, Field.Index.NOT_ANALYZED));
            issue.issue = new DocumentIssueImpl(document, ComponentAccessor.getConstantsManager(),
                    ComponentAccessor.getFieldManager(), this, this, ComponentAccessor.getAttachmentManager(),
                    ComponentAccessor.getProjectFactory(), this);
        }
    }

    /** The issue of the data file with the id, or null. */
    public IssueData data(Long id) {
        for (IssueData issue : data.issues) {
            if (id != null && id.equals(issue.id)) {
                return issue;
            }
        }
        return null;
    }

    /** The issue with the key, or the one that had it before it moved; null if none. */
    public IssueData data(String key) {
        IssueData moved = null;
        for (IssueData issue : data.issues) {
            if (issue.key != null && issue.key.equalsIgnoreCase(key)) {
                return issue;
            }
            if (key != null && issue.oldKeys.stream().anyMatch(key::equalsIgnoreCase)) {
                moved = issue;
            }
        }
        return moved;
    }

    /** The issue as the host hands it out. */
    public Issue issueOf(IssueData issue) {
        return issue.issue;
    }

    List<IssueData> all() {
        return data.issues;
    }

    /** The sub-tasks of an issue. */
    public List<Issue> subTasks(IssueData parent) {
        List<Issue> subTasks = new ArrayList<>();
        for (IssueData issue : data.issues) {
            if (parent.key.equalsIgnoreCase(issue.parent)) {
                subTasks.add(issue.issue);
            }
        }
        return subTasks;
    }

    /**
     * The value of a custom field: text, number, option, or a list of them; null without a value. Fields of the
     * host's system types give theirs in the host's form: a date or date-time as a Timestamp, a cascading select
     * as a map of its parent option (under PARENT_KEY) and its child (under "1"), labels as a set of labels,
     * users, groups, a project and versions as the host's objects, found by name, key or id.
     */
    public Object customFieldValue(IssueData issue, CustomField field) {
        Object value = field == null ? null : issue.customFieldValues.get(String.valueOf(field.getIdAsLong()));
        CustomFieldType<?, ?> type = value == null ? null : field.getCustomFieldType();
        if (type instanceof DateCFType || type instanceof DateTimeCFType) {
            return IssueData.time((String) value);
        } else if (type instanceof CascadingSelectCFType) {
            Map<String, Object> options = new LinkedHashMap<>();
            List<?> ids = (List<?>) value;
            options.put(CascadingSelectCFType.PARENT_KEY, optionOrValue(field, ids.get(0)));
            if (ids.size() > 1) {
                options.put("1", ((Option) options.get(CascadingSelectCFType.PARENT_KEY)).getChildOptions().stream()
                        .filter(child -> child.getOptionId() == ((Number) ids.get(1)).longValue()).findFirst().orElse(null));
            }
            return options;
        } else if (type instanceof LabelsCFType) {
            return IssueChildren.labels((List<?>) value);
        } else if (type instanceof UserCFType) {
            return ComponentAccessor.getUserManager().getUserByName((String) value);
        } else if (type instanceof ProjectCFType) {
            return ComponentAccessor.getProjectManager().getProjectByCurrentKey((String) value);
        } else if (type instanceof MultiUserCFType || type instanceof MultiGroupCFType || type instanceof VersionCFType) {
            List<Object> objects = new ArrayList<>();
            for (Object one : (List<?>) value) {
                objects.add(type instanceof MultiUserCFType ? ComponentAccessor.getUserManager().getUserByName((String) one)
                        : type instanceof MultiGroupCFType ? ComponentAccessor.getGroupManager().getGroup((String) one)
                        : ComponentAccessor.getVersionManager().getVersion(((Number) one).longValue()));
            }
            return objects;
        }
        if (value instanceof List) {
            List<Object> values = new ArrayList<>();
            for (Object one : (List<?>) value) {
                values.add(optionOrValue(field, one));
            }
            return values;
        }
        return optionOrValue(field, value);
    }

    /** Select fields keep option ids: they come back as the field's options. */
    private static Object optionOrValue(CustomField field, Object value) {
        if (value instanceof Number && !field.getConfigurationSchemes().isEmpty()) {
            for (Option option : ComponentAccessor.getOptionsManager()
                    .getOptions(field.getConfigurationSchemes().get(0).getOneAndOnlyConfig())) {
                if (option.getOptionId() == ((Number) value).longValue()) {
                    return option;
                }
            }
        }
        return value;
    }

    boolean canBrowse(IssueData issue, ApplicationUser user) {
        PermissionManager permissions = ComponentAccessor.getPermissionManager();
        // Without a registered PermissionManager, every existing issue counts as browsable here;
        // on the host a permission manager is always there to ask.
        return issue != null && (permissions == null || permissions.hasPermission(BROWSE_PROJECTS, issue.issue, user));
    }

    // -- issues --

    @Override
    public Issue findMovedIssue(String oldIssueKey) {
        IssueData issue = data(oldIssueKey);
        return issue == null || issue.key.equalsIgnoreCase(oldIssueKey) ? null : issue.issue;
    }

    /** Any issue by id, whoever asks (as on the host, the manager checks no permission). */
    @Override
    public Issue getIssueObject(Long id) {
        IssueData issue = data(id);
        return issue == null ? null : issue.issue;
    }

    /** Any issue by key (also a key it had before it moved), whoever asks. */
    @Override
    public Issue getIssueObject(String key) {
        IssueData issue = data(key);
        return issue == null ? null : issue.issue;
    }

    @Override
    public IssueResult getIssue(ApplicationUser user, Long issueId) {
        return result(user, data(issueId), "The issue with id '" + issueId + "' does not exist.");
    }

    @Override
    public IssueResult getIssue(ApplicationUser user, String issueKey) {
        return result(user, data(issueKey), "The issue with key '" + issueKey + "' does not exist.");
    }

    private IssueResult result(ApplicationUser user, IssueData issue, String notFound) {
        SimpleErrorCollection errors = new SimpleErrorCollection();
        if (!canBrowse(issue, user)) {
            errors.addErrorMessage(notFound);
            return new IssueResult(null, errors);
        }
        return new IssueResult(issue.issue, errors);
    }

    // -- search --

    @Override
    public ParseResult parseQuery(ApplicationUser searcher, String query) {
        return new ParseResult(new JqlQuery(query), validateQuery(searcher, new JqlQuery(query), null));
    }

    @Override
    public MessageSet validateQuery(ApplicationUser searcher, Query query, Long searchRequestId) {
        // Only the JQL syntax is checked here, and the searcher and search request id are ignored,
        // while the host also reports fields, values and functions that are unknown or that the
        // searcher may not see.
        MessageSet errors = new MessageSetImpl();
        try {
            Jql.parse(query == null ? null : query.getQueryString());
        } catch (IllegalArgumentException e) {
            errors.addErrorMessage(e.getMessage());
        }
        return errors;
    }

    @Override
    public SearchRequest createFromQuery(SearchRequest oldSearchRequest, ApplicationUser searchUser, Query query) {
        FilterData request = new FilterData();
        if (oldSearchRequest != null) {
            request.id = oldSearchRequest.getId();
            request.name = oldSearchRequest.getName();
            request.description = oldSearchRequest.getDescription();
            request.owner = oldSearchRequest.getOwnerUserName();
        }
        request.jql = query == null ? null : query.getQueryString();
        return request;
    }

    /** The issues the user may browse that meet every clause, in the data file's order. */
    @Override
    public SearchResults search(ApplicationUser searcher, Query query, PagerFilter pager) throws SearchException {
        List<Jql.Clause> clauses;
        try {
            clauses = Jql.parse(query == null ? null : query.getQueryString());
        } catch (IllegalArgumentException e) {
            throw new SearchException(e.getMessage());
        }
        List<Issue> found = new ArrayList<>();
        for (IssueData issue : data.issues) {
            // Only the pager's maximum is applied here and its start is ignored, so no results are
            // skipped, while the host skips the first getStart() results.
            if (found.size() < pager.getMax() && canBrowse(issue, searcher)
                    && clauses.stream().allMatch(clause -> matches(clause, issue, searcher))) {
                found.add(issue.issue);
            }
        }
        return new Results(found);
    }

    private static boolean matches(Jql.Clause clause, IssueData issue, ApplicationUser searcher) {
        List<String> candidates = candidates(clause.field, issue);
        if (clause.values == null) {
            return candidates.isEmpty() != clause.negated;
        }
        boolean any = false;
        for (String value : clause.values) {
            String wanted = Jql.CURRENT_USER.equals(value) ? (searcher == null ? null : searcher.getUsername()) : value;
            any |= candidates.stream().anyMatch(c -> c.equalsIgnoreCase(wanted));
        }
        // As on the host, a negated clause never matches an issue without a value for the field.
        return clause.negated ? !candidates.isEmpty() && !any : any;
    }

    /** The texts that name the issue's value of the field (ids, keys, names). */
    private static List<String> candidates(String field, IssueData data) {
        Issue issue = data.issue;
        List<Object> names = new ArrayList<>();
        switch (field) {
            case "project":
                Project project = issue.getProjectObject();
                names.addAll(Arrays.asList(project.getId(), project.getKey(), project.getName()));
                break;
            case "status":
                names.addAll(Arrays.asList(issue.getStatus().getId(), issue.getStatus().getName()));
                break;
            case "statuscategory":
                names.addAll(Arrays.asList(issue.getStatus().getStatusCategory().getId(),
                        issue.getStatus().getStatusCategory().getKey(), issue.getStatus().getStatusCategory().getName()));
                break;
            case "assignee":
            case "reporter":
                ApplicationUser user = field.equals("assignee") ? issue.getAssignee() : issue.getReporter();
                if (user != null) {
                    names.addAll(Arrays.asList(user.getUsername(), user.getKey()));
                }
                break;
            case "issuetype":
            case "type":
                names.addAll(Arrays.asList(issue.getIssueType().getId(), issue.getIssueType().getName()));
                break;
            case "priority":
                if (issue.getPriority() != null) {
                    names.addAll(Arrays.asList(issue.getPriority().getId(), issue.getPriority().getName()));
                }
                break;
            case "resolution":
                if (issue.getResolution() != null) {
                    names.addAll(Arrays.asList(issue.getResolution().getId(), issue.getResolution().getName()));
                }
                break;
            case "parent":
                if (issue.getParentObject() != null) {
                    names.addAll(Arrays.asList(issue.getParentObject().getId(), issue.getParentObject().getKey()));
                }
                break;
            // Any field without its own case here, custom fields included, is matched against the
            // issue's id, key and old keys rather than against its own value, unlike the host,
            // which compares each field with that field's value.
            default:
                names.addAll(Arrays.asList(issue.getId(), issue.getKey()));
                names.addAll(data.oldKeys);
        }
        List<String> texts = new ArrayList<>();
        names.forEach(name -> texts.add(String.valueOf(name)));
        return texts;
    }

    /** Search results: the host's own search results answer getResults(). */
    public static class Results implements SearchResults {

        private final List<Issue> issues;

        Results(List<Issue> issues) {
            this.issues = issues;
        }

        public List<Issue> getResults() {
            return issues;
        }
    }
}
