// Stand-in for the host (not the real API): a status category of the data file.
package standin.data;

import com.atlassian.jira.issue.status.category.StatusCategory;

public class StatusCategoryData implements StatusCategory {

    public Long id;
    public String key;
    public String name;
    public String primaryAlias;
    public String colorName;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getPrimaryAlias() {
        return primaryAlias;
    }

    @Override
    public String getColorName() {
        return colorName;
    }

    @Override
    public String toString() {
        return name;
    }
}
