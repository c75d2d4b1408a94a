// Stand-in for the host (not the real API): a custom field definition of the data file, with its options.
package standin.data;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;

import java.util.ArrayList;
import java.util.List;

public class CustomFieldData implements CustomField {

    /** The number N of the field id customfield_N. */
    public Long id;
    public String name;
    public String description;
    /** Key of the custom field type, e.g. com.atlassian.jira.plugin.system.customfieldtypes:select. */
    public String type;
    /** Keys of the projects the field applies to; empty means all projects. */
    public List<String> projects = new ArrayList<>();
    /** Ids of the issue types the field applies to; empty means all issue types. */
    public List<String> issueTypes = new ArrayList<>();
    public boolean enabled = true;
    public boolean editable = true;
    /** Options of select fields (children are the second level of cascading selects). */
    public List<OptionData> options = new ArrayList<>();

    /** The type object given when the field was created at run time. */
    transient CustomFieldType<?, ?> fieldType;

    @Override
    public String getId() {
        return "customfield_" + id;
    }

    @Override
    public Long getIdAsLong() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getFieldName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public boolean isGlobal() {
        return isAllProjects() && isAllIssueTypes();
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean isEditable() {
        return editable;
    }

    @Override
    public boolean isAllIssueTypes() {
        return issueTypes.isEmpty();
    }

    @Override
    public boolean isAllProjects() {
        return projects.isEmpty();
    }

    @Override
    public CustomFieldType<?, ?> getCustomFieldType() {
        if (fieldType != null) {
            return fieldType;
        }
        CustomFieldManager manager = ComponentAccessor.getCustomFieldManager();
        return manager == null || type == null ? null : manager.getCustomFieldType(type);
    }

    @Override
    public List<FieldConfigScheme> getConfigurationSchemes() {
        FieldConfig config = () -> this;
        FieldConfigScheme scheme = () -> config;
        List<FieldConfigScheme> schemes = new ArrayList<>();
        schemes.add(scheme);
        return schemes;
    }

    @Override
    public boolean hasValue(Issue issue) {
        return issue != null && issue.getCustomFieldValue(this) != null;
    }

    @Override
    public String toString() {
        return getId();
    }
}
