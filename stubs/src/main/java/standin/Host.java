// Stand-in for the host (not the real API): starts the host's components from a data file, loads
// plug-ins, sends them the host's start signals and stops them again.
package standin;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.event.api.EventListener;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import com.atlassian.jira.web.ExecutingHttpRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.mock.web.MockHttpServletRequest;

import javax.sql.DataSource;

import standin.ao.HsqlActiveObjects;
import standin.data.Data;

public class Host implements PluginAccessor {

    private static final Logger LOG = LoggerFactory.getLogger(Host.class);

    private final Data data;
    private final DataSource database = HsqlActiveObjects.dataSource("jdbc:hsqldb:mem:jira" + System.identityHashCode(this), "SA", "");
    private final Events events = new Events();
    private final Map<String, HostPlugin> plugins = new LinkedHashMap<>();
    private final Map<String, Plugin> apps = new LinkedHashMap<>();
    private final List<Object> components = new ArrayList<>();
    private boolean started;
    private RestServer rest;
    private standin.web.Web web;

    public Host(Data data) {
        this.data = data;
    }

    public Data getData() {
        return data;
    }

    /** Registers a host component; one registered before start is kept instead of the host's own. */
    public <T> void register(Class<T> type, T component) {
        ComponentAccessor.register(type, component);
    }

    /** Starts the host's components. */
    public void start() {
        registerDefault(EventPublisher.class, events);
        registerDefault(PluginAccessor.class, this);
        registerDefault(PluginLicenseManager.class, new NoLicenceManager());
        registerDefault(com.atlassian.templaterenderer.TemplateRenderer.class, new VelocityTemplateRenderer());
        registerDefault(com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItemService.class, new ManagedItems());
        standin.data.UserComponents.register(data);
        standin.data.ProjectComponents.register(data);
        try {
            rest = new RestServer();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        ((standin.data.HostSettings) ComponentAccessor.getApplicationProperties()).setBaseUrl(rest.getBaseUrl());
        rest.route("/rest/api/2/serverInfo", call -> Map.of("baseUrl", rest.getBaseUrl(),
                "versionNumbers", ComponentAccessor.getComponent(com.atlassian.jira.util.BuildUtilsInfo.class).getVersionNumbers(),
                "serverTitle", "Jira (stand-in)"));
        standin.issues.IssueComponents.register(this);
        standin.fields.FieldTypes.register(this);
        standin.agile.AgileApp.register(this);
        standin.servicedesk.ServiceDeskApp.register(this);
        standin.apps.OutsideApps.register(this);
        started = true;
    }

    private <T> void registerDefault(Class<T> type, T component) {
        if (ComponentAccessor.getComponent(type) == null) {
            ComponentAccessor.register(type, component);
        }
    }

    /**
     * Loads a plug-in (a jar or a folder of classes) into its own class loader, whose parent is the
     * host's or, when given, the loader of the plug-in it builds on. Creates its components.
     */
    public HostPlugin load(Path location, HostPlugin base) throws Exception {
        if (!started) {
            start();
        }
        ClassLoader parent = base == null ? Host.class.getClassLoader() : base.getClassLoader();
        HostPlugin plugin = new HostPlugin(this, location, parent);
        plugins.put(plugin.getKey(), plugin);
        plugin.run(() -> {
            for (Object component : plugin.createComponents()) {
                components.add(component);
                if (Arrays.stream(component.getClass().getMethods()).anyMatch(m -> m.isAnnotationPresent(EventListener.class))) {
                    events.register(component);
                }
                if (component instanceof InitializingBean) {
                    try {
                        ((InitializingBean) component).afterPropertiesSet();
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        });
        return plugin;
    }

    /** Enables every loaded plug-in, then tells the components that the host has started. */
    public void enableAll() {
        for (HostPlugin plugin : plugins.values()) {
            plugin.setEnabled(true);
            plugin.run(() -> events.publish(new PluginEnabledEvent(plugin)));
        }
        for (HostPlugin plugin : plugins.values()) {
            plugin.run(() -> {
                for (Object component : components) {
                    if (component instanceof LifecycleAware && component.getClass().getClassLoader() == plugin.getClassLoader()) {
                        try {
                            ((LifecycleAware) component).onStart();
                        } catch (RuntimeException | Error e) {
                            LOG.error("Start of " + plugin.getKey() + " failed", e);
                        }
                    }
                }
            });
        }
    }

    public RestServer getRestServer() {
        return rest;
    }

    /**
     * Runs an action as the host runs a web request of the logged-in user: the request of the moment
     * carries the user's session cookie.
     */
    public <T> T inRequest(java.util.concurrent.Callable<T> action) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/");
        request.setServerName("localhost");
        com.atlassian.jira.user.ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        if (user != null) {
            request.setCookies(new javax.servlet.http.Cookie(RestServer.SESSION_COOKIE, rest.login(user.getUsername())));
        }
        HttpServletRequest previous = ExecutingHttpRequest.get();
        ExecutingHttpRequest.set(request);
        try {
            return action.call();
        } finally {
            ExecutingHttpRequest.set(previous);
        }
    }

    /** Stops the plug-ins, last loaded first. */
    public void stop() {
        List<HostPlugin> list = new ArrayList<>(plugins.values());
        java.util.Collections.reverse(list);
        for (HostPlugin plugin : list) {
            plugin.run(() -> {
                for (Object component : components) {
                    if (component.getClass().getClassLoader() != plugin.getClassLoader()) {
                        continue;
                    }
                    if (component instanceof LifecycleAware) {
                        ((LifecycleAware) component).onStop();
                    }
                    if (component instanceof DisposableBean) {
                        try {
                            ((DisposableBean) component).destroy();
                        } catch (Exception e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
            });
            plugin.setEnabled(false);
        }
        rest.stop();
    }

    ActiveObjects createActiveObjects(HostPlugin plugin) {
        return new HsqlActiveObjects(database, HsqlActiveObjects.tagFor(plugin.getKey()), plugin.getEntities());
    }

    /** A public component of a loaded plug-in that provides the type, or null. */
    Object getPublicComponent(Class<?> type) {
        for (HostPlugin plugin : plugins.values()) {
            for (HostPlugin.Module module : plugin.publicComponents()) {
                if (module.provides(type)) {
                    return module.getModule();
                }
            }
        }
        return null;
    }

    /** Adds an app of the host's (a replacement of an outside app), installed and enabled. */
    public void addApp(Plugin app) {
        apps.put(app.getKey(), app);
    }

    public DataSource getDatabase() {
        return database;
    }

    @Override
    public Plugin getPlugin(String key) {
        return plugins.containsKey(key) ? plugins.get(key) : apps.get(key);
    }

    /** The plug-ins loaded from jars or folders, in load order. */
    public java.util.Collection<HostPlugin> getLoadedPlugins() {
        return plugins.values();
    }

    /** The host's web layer, which serves requests to the plug-ins' web modules. */
    public synchronized standin.web.Web getWeb() {
        if (web == null) {
            web = new standin.web.Web(this);
        }
        return web;
    }

    /** A plug-in loaded from a jar or a folder, or null. */
    public HostPlugin getLoadedPlugin(String key) {
        return plugins.get(key);
    }

    @Override
    public Plugin getEnabledPlugin(String pluginKey) {
        HostPlugin plugin = plugins.get(pluginKey);
        return plugin != null && plugin.isEnabled() ? plugin : apps.get(pluginKey);
    }

    @Override
    public boolean isPluginEnabled(String key) {
        return getEnabledPlugin(key) != null;
    }

    public Events getEvents() {
        return events;
    }
}
