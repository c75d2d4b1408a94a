// Stand-in for the host (not the real API): the managed configuration items of custom fields. Every
// field has an item, unmanaged until an update stores another state for it.
package standin;

import com.atlassian.jira.config.managedconfiguration.ConfigurationItemAccessLevel;
import com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItem;
import com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItemService;
import com.atlassian.jira.issue.fields.CustomField;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ManagedItems implements ManagedConfigurationItemService {

    private final Map<String, ManagedConfigurationItem> items = new ConcurrentHashMap<>();

    @Override
    public ManagedConfigurationItem getManagedCustomField(CustomField customField) {
        String id = customField.getId();
        ManagedConfigurationItem item = items.get(id);
        return item != null ? item : new ManagedConfigurationItem() {
            @Override
            public String getItemId() {
                return id;
            }

            @Override
            public boolean isManaged() {
                return false;
            }

            @Override
            public ConfigurationItemAccessLevel getConfigurationItemAccessLevel() {
                return null;
            }
        };
    }

    @Override
    public void updateManagedConfigurationItem(ManagedConfigurationItem item) {
        items.put(item.getItemId(), item);
    }

    @Override
    public void removeManagedConfigurationItem(ManagedConfigurationItem item) {
        items.remove(item.getItemId());
    }

    public boolean isLocked(CustomField customField) {
        ManagedConfigurationItem item = items.get(customField.getId());
        return item != null && item.isManaged() && item.getConfigurationItemAccessLevel() == ConfigurationItemAccessLevel.LOCKED;
    }
}
