// Stand-in for the host (not the real API): a custom field type of the data file (key, name, description).
package standin.data;

import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.CustomFieldTypeModuleDescriptor;

public class CustomFieldTypeData implements CustomFieldType<Object, Object> {

    public String key;
    public String name;
    public String description;
    /** Whether the type renders a view and a column view. */
    public boolean viewTemplate = true;
    public boolean columnViewTemplate = true;

    @Override
    public String getKey() {
        return key;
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
    public CustomFieldTypeModuleDescriptor getDescriptor() {
        return new CustomFieldTypeModuleDescriptor() {
            @Override
            public boolean isViewTemplateExists() {
                return viewTemplate;
            }

            @Override
            public boolean isColumnViewTemplateExists() {
                return columnViewTemplate;
            }
        };
    }

    @Override
    public String toString() {
        return key;
    }
}
