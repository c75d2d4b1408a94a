// Stand-in for the host (not the real API): an issue status of the data file.
package standin.data;

import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.status.category.StatusCategory;

public class StatusData implements Status {

    public String id;
    public String name;
    public String description;
    public Long sequence;
    /** Id of an entry of the root list statusCategories. */
    public Long categoryId;

    transient Data data;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public Long getSequence() {
        return sequence;
    }

    @Override
    public StatusCategory getStatusCategory() {
        return ProjectComponents.statusCategory(data, categoryId);
    }

    @Override
    public String toString() {
        return name;
    }
}
