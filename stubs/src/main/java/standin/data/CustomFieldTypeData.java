// Stand-in for the host (not the real API): a custom field type of the data file (key, name, description).
package standin.data;

import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.CustomFieldTypeModuleDescriptor;
import com.atlassian.jira.issue.customfields.impl.CascadingSelectCFType;
import com.atlassian.jira.issue.customfields.impl.DateCFType;
import com.atlassian.jira.issue.customfields.impl.DateTimeCFType;
import com.atlassian.jira.issue.customfields.impl.LabelsCFType;
import com.atlassian.jira.issue.customfields.impl.MultiGroupCFType;
import com.atlassian.jira.issue.customfields.impl.MultiSelectCFType;
import com.atlassian.jira.issue.customfields.impl.MultiUserCFType;
import com.atlassian.jira.issue.customfields.impl.NumberCFType;
import com.atlassian.jira.issue.customfields.impl.ProjectCFType;
import com.atlassian.jira.issue.customfields.impl.UserCFType;
import com.atlassian.jira.issue.customfields.impl.VersionCFType;

import java.lang.reflect.Proxy;
import java.util.Map;

public class CustomFieldTypeData implements CustomFieldType<Object, Object> {

    private static final String SYSTEM = "com.atlassian.jira.plugin.system.customfieldtypes:";
    /** The host's classes of its system field types, by type key. */
    private static final Map<String, Class<?>> SYSTEM_CLASSES = Map.ofEntries(
            Map.entry(SYSTEM + "float", NumberCFType.class), Map.entry(SYSTEM + "datepicker", DateCFType.class),
            Map.entry(SYSTEM + "datetime", DateTimeCFType.class), Map.entry(SYSTEM + "multiselect", MultiSelectCFType.class),
            Map.entry(SYSTEM + "cascadingselect", CascadingSelectCFType.class), Map.entry(SYSTEM + "labels", LabelsCFType.class),
            Map.entry(SYSTEM + "userpicker", UserCFType.class), Map.entry(SYSTEM + "multiuserpicker", MultiUserCFType.class),
            Map.entry(SYSTEM + "multigrouppicker", MultiGroupCFType.class), Map.entry(SYSTEM + "project", ProjectCFType.class),
            Map.entry(SYSTEM + "version", VersionCFType.class));

    public String key;
    public String name;
    public String description;
    /** Whether the type renders a view and a column view. */
    public boolean viewTemplate = true;
    public boolean columnViewTemplate = true;

    /** This type as the host hands it out: for a system type key, also an instance of the host's class of that type. */
    CustomFieldType<?, ?> typed() {
        Class<?> systemClass = SYSTEM_CLASSES.get(key);
        return systemClass == null ? this : (CustomFieldType<?, ?>) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {CustomFieldType.class, systemClass}, (proxy, method, args) -> method.invoke(this, args));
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
