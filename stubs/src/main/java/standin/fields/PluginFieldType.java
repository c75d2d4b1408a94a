// Stand-in for the host (not the real API): a custom field type given by a plug-in's customfield-type
// module. The type object is the module's class, made by its plug-in with constructor injection; the
// host gives its views the velocity parameters and renders them with the template renderer.
package standin.fields;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.CustomFieldTypeModuleDescriptor;
import com.atlassian.jira.issue.customfields.impl.AbstractSingleFieldType;
import com.atlassian.jira.issue.customfields.impl.CalculatedCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigItemType;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.w3c.dom.Element;

import standin.HostPlugin;

public class PluginFieldType implements CustomFieldType<Object, Object> {

    private final HostPlugin plugin;
    private final HostPlugin.Module module;

    PluginFieldType(HostPlugin plugin, HostPlugin.Module module) {
        this.plugin = plugin;
        this.module = module;
    }

    @Override
    public String getKey() {
        return plugin.getKey() + ":" + module.getElement().getAttribute("key");
    }

    @Override
    public String getName() {
        return module.getElement().getAttribute("name");
    }

    @Override
    public String getDescription() {
        Element description = child("description", null);
        return description == null ? null : description.getTextContent().trim();
    }

    @Override
    public CustomFieldTypeModuleDescriptor getDescriptor() {
        return new CustomFieldTypeModuleDescriptor() {
            @Override
            public boolean isViewTemplateExists() {
                return child("resource", "view") != null;
            }

            @Override
            public boolean isColumnViewTemplateExists() {
                return child("resource", "column-view") != null;
            }
        };
    }

    /** The plug-in's type object. */
    public Object getType() {
        return module.getModule();
    }

    /**
     * The field's view for an issue: the host's parameters (customField, issue, value) and those of
     * the type, rendered from the module's velocity resource of that name ("view", "column-view").
     */
    public String render(String view, CustomField field, Issue issue) {
        Element resource = child("resource", view);
        if (resource == null) {
            return null;
        }
        return inPlugin(() -> {
            Object type = getType();
            Map<String, Object> params = new HashMap<>();
            params.put("customField", field);
            params.put("issue", issue);
            Object value = type instanceof CalculatedCFType
                    ? ((CalculatedCFType<?, ?>) type).getValueFromIssue(field, issue)
                    : issue.getCustomFieldValue(field);
            if (value != null) {
                params.put("value", value);
            }
            if (type instanceof AbstractSingleFieldType) {
                // The third argument is null here, where the host passes the field's layout item,
                // so a type that reads that argument gets null in this stub.
                params.putAll(((AbstractSingleFieldType<?>) type).getVelocityParameters(issue, field, null));
            }
            StringWriter out = new StringWriter();
            try {
                ComponentAccessor.getComponent(TemplateRenderer.class).render(resource.getAttribute("location"), params, out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return out.toString();
        });
    }

    /** The field's configuration screen: the view of each configuration item of the type. */
    public String renderConfiguration(CustomField field) {
        return inPlugin(() -> {
            StringBuilder html = new StringBuilder();
            Object type = getType();
            // Only calculated types get their configuration items shown, and only from the first
            // configuration scheme's config; the host shows the configuration items of any custom
            // field type, so here every other type gets an empty screen.
            if (type instanceof CalculatedCFType) {
                FieldConfig config = field.getConfigurationSchemes().get(0).getOneAndOnlyConfig();
                for (FieldConfigItemType item : ((CalculatedCFType<?, ?>) type).getConfigurationItemTypes()) {
                    html.append(item.getViewHtml(config, null));
                }
            }
            return html.toString();
        });
    }

    private String inPlugin(java.util.function.Supplier<String> action) {
        AtomicReference<String> result = new AtomicReference<>();
        plugin.run(() -> result.set(action.get()));
        return result.get();
    }

    private Element child(String tag, String name) {
        for (Element element : HostPlugin.children(module.getElement(), tag)) {
            if (name == null || name.equals(element.getAttribute("name"))) {
                return element;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return getKey();
    }
}
