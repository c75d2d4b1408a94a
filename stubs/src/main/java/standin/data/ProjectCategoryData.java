// Stand-in for the host (not the real API): a project category of the data file.
package standin.data;

import com.atlassian.jira.project.ProjectCategory;

public class ProjectCategoryData implements ProjectCategory {

    public Long id;
    public String name;
    public String description;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
