// Stand-in for the host (not the real API): the host's part for workflow-condition and
// workflow-validator modules. The module's factory turns the submitted form into the arguments
// the workflow keeps and gives the parameters of its "input-parameters", "edit-parameters" and
// "view" templates; on a transition of an issue the host makes the module's condition-class or
// validator-class with injection and calls it with the issue and the kept arguments.
package standin.web;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.workflow.AbstractWorkflowPluginFactory;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.jira.component.ComponentAccessor;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.memory.MemoryPropertySet;
import com.opensymphony.workflow.Condition;
import com.opensymphony.workflow.Validator;
import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

import standin.Host;
import standin.HostPlugin;

public final class Workflows {

    private Workflows() {
    }

    /** The arguments kept for the submitted form (each field given as a String[] of its values). */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> descriptorParams(Host host, String moduleKey, Map<String, Object> form) throws Exception {
        Web.Module module = Web.module(host, moduleKey);
        Object factory = factory(module);
        return module.run(() -> new HashMap<>((Map<String, Object>) factory.getClass()
                .getMethod("getDescriptorParams", Map.class).invoke(factory, form)));
    }

    /** Renders the module's template ("input-parameters", "edit-parameters" or "view") for the kept arguments. */
    public static String render(Host host, String moduleKey, String resource, Map<String, ?> args) throws Exception {
        Web.Module module = Web.module(host, moduleKey);
        AbstractDescriptor descriptor = descriptor(module, args);
        for (Element element : HostPlugin.children(module.element, "resource")) {
            if (element.getAttribute("name").equals(resource)) {
                return module.run(() -> {
                    Map<String, Object> context = factory(module).getVelocityParams(resource, descriptor);
                    StringWriter out = new StringWriter();
                    ComponentAccessor.getComponent(TemplateRenderer.class).render(element.getAttribute("location"), context, out);
                    return out.toString();
                });
            }
        }
        throw new IllegalArgumentException("No resource " + resource + " in " + moduleKey);
    }

    public static boolean passesCondition(Host host, String moduleKey, Issue issue, Map<String, ?> args) throws Exception {
        Web.Module module = Web.module(host, moduleKey);
        return module.run(() -> ((Condition) create(module, "condition-class")).passesCondition(transientVars(issue), new HashMap<>(args), propertySet()));
    }

    /** Runs the validator; it refuses the transition by throwing InvalidInputException. */
    public static void validate(Host host, String moduleKey, Issue issue, Map<String, ?> args) throws Exception {
        Web.Module module = Web.module(host, moduleKey);
        module.run(() -> {
            ((Validator) create(module, "validator-class")).validate(transientVars(issue), new HashMap<>(args), propertySet());
            return null;
        });
    }

    private static AbstractWorkflowPluginFactory factory(Web.Module module) {
        return (AbstractWorkflowPluginFactory) module.plugin.getModuleDescriptor(module.element.getAttribute("key")).getModule();
    }

    private static AbstractDescriptor descriptor(Web.Module module, Map<String, ?> args) {
        if (module.element.getTagName().equals("workflow-validator")) {
            ValidatorDescriptor descriptor = new ValidatorDescriptor();
            descriptor.getArgs().putAll(args);
            return descriptor;
        }
        ConditionDescriptor descriptor = new ConditionDescriptor();
        descriptor.getArgs().putAll(args);
        return descriptor;
    }

    private static Object create(Web.Module module, String tag) throws Exception {
        return module.plugin.create(module.load(HostPlugin.children(module.element, tag).get(0).getTextContent().trim()));
    }

    private static Map<String, Object> transientVars(Issue issue) {
        Map<String, Object> vars = new HashMap<>();
        vars.put("issue", issue);
        return vars;
    }

    private static PropertySet propertySet() throws WorkflowException {
        MemoryPropertySet propertySet = new MemoryPropertySet();
        propertySet.init(new HashMap<>(), new HashMap<>());
        return propertySet;
    }
}
