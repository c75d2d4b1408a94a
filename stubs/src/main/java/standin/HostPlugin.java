// Stand-in for the host (not the real API): one loaded plug-in. It reads the plug-in's
// atlassian-plugin.xml, creates its components and modules with constructor injection and hands
// them out as module descriptors.
package standin;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginInformation;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HostPlugin implements Plugin {

    private final Host host;
    private final PluginClassLoader classLoader;
    private final Element root;
    private final String key;
    private final String version;
    private final Map<String, Module> modules = new LinkedHashMap<>();
    private final List<Class<?>> entities = new ArrayList<>();
    private ActiveObjects activeObjects;
    private boolean enabled;

    HostPlugin(Host host, Path location, ClassLoader parent) throws Exception {
        this.host = host;
        this.classLoader = new PluginClassLoader(location, parent);
        {
            java.net.URL descriptor = classLoader.findResource("atlassian-plugin.xml");
            if (descriptor == null) {
                throw new IllegalArgumentException("No atlassian-plugin.xml in " + location);
            }
            try (InputStream in = descriptor.openStream()) {
                Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
                root = doc.getDocumentElement();
            }
        }
        key = root.getAttribute("key");
        Element info = child(root, "plugin-info");
        Element versionElement = info == null ? null : child(info, "version");
        version = versionElement == null ? null : versionElement.getTextContent().trim();
        for (Element element : children(root)) {
            String moduleKey = element.getAttribute("key");
            if (element.getTagName().equals("ao")) {
                for (Element entity : children(element)) {
                    // Every child of the ao element is loaded as an entity class here, while the
                    // ActiveObjects module takes entity classes only from its entity elements.
                    entities.add(classLoader.loadClass(entity.getTextContent().trim()));
                }
            } else if (!moduleKey.isEmpty() && !element.getTagName().equals("component-import")) {
                modules.put(moduleKey, new Module(element));
            }
        }
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public ModuleDescriptor<?> getModuleDescriptor(String moduleKey) {
        return modules.get(moduleKey);
    }

    @Override
    public PluginInformation getPluginInformation() {
        return () -> version;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    public Element getDescriptor() {
        return root;
    }

    public boolean isEnabled() {
        return enabled;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public List<Class<?>> getEntities() {
        return entities;
    }

    /** The components, created in the order the descriptor declares them. */
    List<Object> createComponents() {
        List<Object> created = new ArrayList<>();
        for (Module module : modules.values()) {
            if (module.element.getTagName().equals("component")) {
                created.add(module.getModule());
            }
        }
        return created;
    }

    /** Creates an object of the plug-in with constructor injection. */
    public <T> T create(Class<T> type) {
        Constructor<?> constructor = java.util.Arrays.stream(type.getConstructors())
                .max(Comparator.comparingInt(Constructor::getParameterCount))
                .orElseThrow(() -> new IllegalStateException("No public constructor in " + type.getName()));
        Object[] args = new Object[constructor.getParameterCount()];
        for (int i = 0; i < args.length; i++) {
            args[i] = resolve(constructor.getParameterTypes()[i], type);
        }
        try {
            return type.cast(call(() -> constructor.newInstance(args)));
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Creating " + type.getName() + " failed", e.getCause());
        } catch (Exception e) {
            throw new IllegalStateException("Creating " + type.getName() + " failed", e);
        }
    }

    private Object resolve(Class<?> type, Class<?> forType) {
        if (type == ActiveObjects.class) {
            if (activeObjects == null) {
                activeObjects = host.createActiveObjects(this);
            }
            return activeObjects;
        }
        for (Module module : modules.values()) {
            if (module.element.getTagName().equals("component") && module.provides(type)) {
                return module.getModule();
            }
        }
        Object component = ComponentAccessor.getComponent(type);
        if (component == null) {
            component = host.getPublicComponent(type);
        }
        if (component == null) {
            throw new IllegalStateException("Nothing provides " + type.getName() + " to " + forType.getName());
        }
        return component;
    }

    /** Calls an action of the plug-in with its class loader as the thread's context class loader. */
    public <T> T call(Callable<T> action) throws Exception {
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(classLoader);
        try {
            return action.call();
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }

    /** Runs an action of the plug-in as call does. */
    public void run(Runnable action) {
        try {
            call(Executors.callable(action));
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    List<Module> publicComponents() {
        List<Module> list = new ArrayList<>();
        for (Module module : modules.values()) {
            if (module.element.getTagName().equals("component") && "true".equals(module.element.getAttribute("public"))) {
                list.add(module);
            }
        }
        return list;
    }

    static Element child(Element parent, String tag) {
        List<Element> list = children(parent, tag);
        return list.isEmpty() ? null : list.get(0);
    }

    static List<Element> children(Element parent) {
        return children(parent, null);
    }

    /** The child elements of a descriptor element with that tag (all of them for null). */
    public static List<Element> children(Element parent, String tag) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE && (tag == null || ((Element) nodes.item(i)).getTagName().equals(tag))) {
                list.add((Element) nodes.item(i));
            }
        }
        return list;
    }

    /** A module of the plug-in: a component, or a module kind the host hands out. */
    public class Module implements ModuleDescriptor<Object> {
        private final Element element;
        private Object instance;
        private boolean creating;

        Module(Element element) {
            this.element = element;
        }

        public Element getElement() {
            return element;
        }

        public Class<?> getModuleClass() {
            try {
                return classLoader.loadClass(element.getAttribute("class"));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        boolean provides(Class<?> type) {
            if (type.isAssignableFrom(getModuleClass())) {
                return true;
            }
            for (Element child : children(element, "interface")) {
                if (child.getTextContent().trim().equals(type.getName())) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public synchronized Object getModule() {
            if (instance == null) {
                if (creating) {
                    throw new IllegalStateException("Circular dependency on " + element.getAttribute("key"));
                }
                creating = true;
                try {
                    instance = create(getModuleClass());
                } finally {
                    creating = false;
                }
            }
            return instance;
        }
    }
}
