// Stand-in for the host (not the real API): issue types, statuses, status categories, priorities, resolutions
// and issue link types, from the data file.
package standin.data;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.bc.ServiceOutcomeImpl;
import com.atlassian.jira.bc.issue.link.IssueLinkTypeService;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.config.PriorityManager;
import com.atlassian.jira.config.ResolutionManager;
import com.atlassian.jira.config.StatusCategoryManager;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.status.category.StatusCategory;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.SimpleErrorCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Answers issue types, statuses, status categories, priorities, resolutions and link types by
 * scanning the data's lists in order and returning the first match or null. Ids are compared
 * through ProjectComponents.sameId, names ignoring case, and category keys exactly. Lists come
 * back as new copies, and the default priority is looked up from defaultPriorityId.
 * getIssueLinkTypes ignores its user argument and always succeeds with an empty error collection.
 */
public class ConstantManagers implements ConstantsManager, IssueTypeManager, StatusManager, StatusCategoryManager,
        PriorityManager, ResolutionManager, IssueLinkTypeService {

    private final Data data;

    public ConstantManagers(Data data) {
        this.data = data;
    }

    @Override
    public IssueType getIssueType(String id) {
        for (IssueTypeData type : data.issueTypes) {
            if (ProjectComponents.sameId(id, type.id)) {
                return type;
            }
        }
        return null;
    }

    @Override
    public Collection<IssueType> getIssueTypes() {
        return new ArrayList<>(data.issueTypes);
    }

    @Override
    public Status getStatus(String id) {
        for (StatusData status : data.statuses) {
            if (ProjectComponents.sameId(id, status.id)) {
                return status;
            }
        }
        return null;
    }

    @Override
    public Collection<Status> getStatuses() {
        return new ArrayList<>(data.statuses);
    }

    @Override
    public StatusCategory getStatusCategory(Long id) {
        return ProjectComponents.statusCategory(data, id);
    }

    @Override
    public StatusCategory getStatusCategoryByKey(String key) {
        for (StatusCategoryData category : data.statusCategories) {
            if (category.key != null && category.key.equals(key)) {
                return category;
            }
        }
        return null;
    }

    @Override
    public StatusCategory getStatusCategoryByName(String name) {
        for (StatusCategoryData category : data.statusCategories) {
            if (category.name != null && category.name.equalsIgnoreCase(name)) {
                return category;
            }
        }
        return null;
    }

    @Override
    public List<StatusCategory> getStatusCategories() {
        return new ArrayList<>(data.statusCategories);
    }

    @Override
    public Priority getPriority(String id) {
        for (PriorityData priority : data.priorities) {
            if (ProjectComponents.sameId(id, priority.id)) {
                return priority;
            }
        }
        return null;
    }

    @Override
    public List<Priority> getPriorities() {
        return new ArrayList<>(data.priorities);
    }

    @Override
    public Priority getDefaultPriority() {
        return data.defaultPriorityId == null ? null : getPriority(data.defaultPriorityId);
    }

    @Override
    public Resolution getResolution(String id) {
        for (ResolutionData resolution : data.resolutions) {
            if (ProjectComponents.sameId(id, resolution.id)) {
                return resolution;
            }
        }
        return null;
    }

    @Override
    public Resolution getResolutionByName(String name) {
        for (ResolutionData resolution : data.resolutions) {
            if (resolution.name != null && resolution.name.equalsIgnoreCase(name)) {
                return resolution;
            }
        }
        return null;
    }

    @Override
    public List<Resolution> getResolutions() {
        return new ArrayList<>(data.resolutions);
    }

    @Override
    public ServiceOutcome<Collection<IssueLinkType>> getIssueLinkTypes(ApplicationUser user) {
        return new ServiceOutcomeImpl<>(new SimpleErrorCollection(), new ArrayList<>(data.issueLinkTypes));
    }
}
