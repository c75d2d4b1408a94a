// Stand-in for the host (not the real API): custom field definitions and types, select options and the
// navigable fields, from the data file; custom fields created at run time live in memory.
package standin.data;

import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.issuetype.IssueType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FieldManagers implements CustomFieldManager, OptionsManager, FieldManager {

    /** Ids of custom fields start here, as on a fresh host. */
    private static final long FIRST_ID = 10000L;

    private final Data data;
    /** Types by key: those of the data file and those registered by the host (e.g. from plug-in modules). */
    private final Map<String, CustomFieldType<?, ?>> types = new LinkedHashMap<>();

    public FieldManagers(Data data) {
        this.data = data;
        for (CustomFieldTypeData type : data.customFieldTypes) {
            types.put(type.key, type.typed());
        }
    }

    /** Lets the host add a custom field type (a plug-in's customfield-type module), replacing one of the same key. */
    public synchronized void registerCustomFieldType(CustomFieldType<?, ?> type) {
        types.put(type.getKey(), type);
    }

    // -- custom fields --

    @Override
    public synchronized CustomField createCustomField(String name, String description, CustomFieldType<?, ?> fieldType,
            Object searcher, List<JiraContextNode> contexts, List<IssueType> issueTypes) {
        // The searcher and the contexts are ignored here, unlike Jira, which keeps the searcher
        // with the field and limits it to the given contexts; the id is one more than the highest
        // id in the data file (at least 10000) and not taken from a database sequence.
        CustomFieldData field = new CustomFieldData();
        long id = FIRST_ID - 1;
        for (CustomFieldData existing : data.customFields) {
            if (existing.id != null) {
                id = Math.max(id, existing.id);
            }
        }
        field.id = id + 1;
        field.name = name;
        field.description = description;
        field.fieldType = fieldType;
        field.type = fieldType == null ? null : fieldType.getKey();
        if (issueTypes != null) {
            for (IssueType issueType : issueTypes) {
                if (issueType != null) {
                    field.issueTypes.add(issueType.getId());
                }
            }
        }
        // The stand-in's contexts name no project (GlobalIssueContext is the only one), so the field is on all projects.
        data.customFields.add(field);
        return field;
    }

    @Override
    public synchronized void updateCustomField(Long id, String name, String description, Object searcher) {
        // The searcher argument is ignored in this stub, and an id that matches no field changes
        // nothing.
        CustomFieldData field = field(id);
        if (field != null) {
            field.name = name;
            field.description = description;
        }
    }

    @Override
    public synchronized void removeCustomField(CustomField customField) throws RemoveException {
        CustomFieldData field = customField == null ? null : field(customField.getIdAsLong());
        if (field == null) {
            throw new RemoveException();
        }
        data.customFields.remove(field);
    }

    @Override
    public synchronized CustomField getCustomFieldObject(Long id) {
        return field(id);
    }

    @Override
    public synchronized CustomField getCustomFieldObjectByName(String name) {
        for (CustomFieldData field : data.customFields) {
            if (field.name != null && field.name.equals(name)) {
                return field;
            }
        }
        return null;
    }

    @Override
    public synchronized Collection<CustomField> getCustomFieldObjectsByName(String name) {
        List<CustomField> fields = new ArrayList<>();
        for (CustomFieldData field : data.customFields) {
            if (field.name != null && field.name.equals(name)) {
                fields.add(field);
            }
        }
        return fields;
    }

    @Override
    public synchronized List<CustomField> getCustomFieldObjects() {
        return new ArrayList<>(data.customFields);
    }

    @Override
    public synchronized List<CustomField> getGlobalCustomFieldObjects() {
        List<CustomField> fields = new ArrayList<>();
        for (CustomFieldData field : data.customFields) {
            if (field.isGlobal()) {
                fields.add(field);
            }
        }
        return fields;
    }

    @Override
    public synchronized CustomFieldType<?, ?> getCustomFieldType(String key) {
        return key == null ? null : types.get(key);
    }

    @Override
    public synchronized List<CustomFieldType<?, ?>> getCustomFieldTypes() {
        return new ArrayList<>(types.values());
    }

    private CustomFieldData field(Long id) {
        for (CustomFieldData field : data.customFields) {
            if (id != null && id.equals(field.id)) {
                return field;
            }
        }
        return null;
    }

    // -- options --

    @Override
    public synchronized Options getOptions(FieldConfig fieldConfig) {
        // This stub gives the field's options whatever configuration is passed, whereas Jira keeps
        // a separate option list for each field configuration (context).
        OptionList list = new OptionList();
        CustomField customField = fieldConfig == null ? null : fieldConfig.getCustomField();
        CustomFieldData field = customField == null ? null : field(customField.getIdAsLong());
        if (field != null) {
            list.addAll(field.options);
        }
        return list;
    }

    /** The options of one field configuration, in the data file's order. */
    public static class OptionList extends ArrayList<Option> implements Options {
    }

    // -- navigable fields --

    @Override
    public synchronized Set<NavigableField> getAllAvailableNavigableFields() {
        Set<NavigableField> fields = new LinkedHashSet<>(data.systemFields);
        fields.addAll(data.customFields);
        return fields;
    }
}
