// Stand-in for the host (not the real API): an issue status of the data file.
package standin.data;

import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.status.category.StatusCategory;

public class StatusData extends ConstantData implements Status {

    public Long sequence;
    /** Id of an entry of the root list statusCategories. */
    public Long categoryId;

    transient Data data;

    @Override
    public Long getSequence() {
        return sequence;
    }

    @Override
    public StatusCategory getStatusCategory() {
        return ProjectComponents.statusCategory(data, categoryId);
    }
}
