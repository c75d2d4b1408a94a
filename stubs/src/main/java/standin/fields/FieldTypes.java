// Stand-in for the host (not the real API): the host's part for custom field type modules. When a
// plug-in is enabled, each of its customfield-type modules becomes a type of the custom field
// manager; the host shows a field's view for an issue and the field's configuration screen.
package standin.fields;

import com.atlassian.event.api.EventListener;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.plugin.event.events.PluginEnabledEvent;

import org.w3c.dom.Element;

import standin.Host;
import standin.HostPlugin;
import standin.data.FieldManagers;

public final class FieldTypes {

    private FieldTypes() {
    }

    public static void register(Host host) {
        // What the host hands to field types besides the value persister; no type here keeps settings through it.
        if (ComponentAccessor.getComponent(GenericConfigManager.class) == null) {
            ComponentAccessor.register(GenericConfigManager.class, new GenericConfigManager() { });
        }
        host.getEvents().register(new FieldTypes());
    }

    @EventListener
    public void onPluginEnabled(PluginEnabledEvent event) {
        if (!(event.getPlugin() instanceof HostPlugin)) {
            return;
        }
        HostPlugin plugin = (HostPlugin) event.getPlugin();
        for (Element element : HostPlugin.children(plugin.getDescriptor(), "customfield-type")) {
            HostPlugin.Module module = (HostPlugin.Module) plugin.getModuleDescriptor(element.getAttribute("key"));
            ((FieldManagers) ComponentAccessor.getCustomFieldManager()).registerCustomFieldType(new PluginFieldType(plugin, module));
        }
    }

    /** The field's view for the issue, as the issue's page shows it; null when no plug-in gives its type. */
    public static String viewHtml(CustomField field, Issue issue) {
        CustomFieldType<?, ?> type = field.getCustomFieldType();
        return type instanceof PluginFieldType ? ((PluginFieldType) type).render("view", field, issue) : null;
    }

    /** The field's configuration screen (the views of its type's configuration items). */
    public static String configurationHtml(CustomField field) {
        CustomFieldType<?, ?> type = field.getCustomFieldType();
        return type instanceof PluginFieldType ? ((PluginFieldType) type).renderConfiguration(field) : null;
    }
}
