// Stand-in for the host (not the real API): the host's web layer. It serves a request of the
// logged-in user to the plug-ins' web modules as the host does: /plugins/servlet/... to servlet
// modules, /rest/<path>/<version>/... to rest modules, /secure/<alias>[!command].jspa to webwork1
// actions, with the request of the moment set and the plug-in's class loader as context; each user
// keeps one HTTP session. It also shows web items by their conditions.
package standin.web;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.ExecutingHttpRequest;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.w3c.dom.Element;

import standin.Host;
import standin.HostPlugin;
import standin.RestServer;

/**
 * Routes each request by prefix to servlet, rest or action handling, with ExecutingHttpRequest set
 * for the call and restored afterwards. request() attaches the user's session cookie and a
 * MockHttpSession kept per user name. Servlets are built and initialised once per module element
 * and cached. modules() and module() look only at enabled plug-ins.
 */
public class Web {

    static final String SERVLETS = "/plugins/servlet";

    private final Host host;
    private final Map<String, MockHttpSession> sessions = new ConcurrentHashMap<>();
    private final Map<Element, HttpServlet> servlets = new ConcurrentHashMap<>();

    public Web(Host host) {
        this.host = host;
    }

    public MockHttpServletResponse get(String uri, String... params) throws Exception {
        return serve("GET", uri, params);
    }

    /** A form post: the parameters are given as name, value, name, value... */
    public MockHttpServletResponse post(String uri, String... params) throws Exception {
        return serve("POST", uri, params);
    }

    public MockHttpServletResponse serve(String method, String uri, String... params) throws Exception {
        MockHttpServletRequest request = request(method, uri, params);
        MockHttpServletResponse response = new MockHttpServletResponse();
        HttpServletRequest previous = ExecutingHttpRequest.get();
        ExecutingHttpRequest.set(request);
        try {
            String path = request.getRequestURI();
            if (path.startsWith(SERVLETS + "/")) {
                servlet(path.substring(SERVLETS.length()), request, response);
            } else if (path.startsWith("/rest/")) {
                Rest.serve(host, path.substring("/rest".length()), request, response);
            } else if (path.startsWith("/secure/") && path.endsWith(".jspa")) {
                Actions.serve(host, path.substring(path.lastIndexOf('/') + 1, path.length() - ".jspa".length()), request, response);
            } else {
                response.sendError(404, "Nothing at " + path);
            }
        } finally {
            ExecutingHttpRequest.set(previous);
        }
        return response;
    }

    /** A request of the logged-in user (session cookie and HTTP session), as a browser sends it. */
    private MockHttpServletRequest request(String method, String uri, String... params) {
        String[] parts = uri.split("\\?", 2);
        MockHttpServletRequest request = new MockHttpServletRequest(method, parts[0]);
        request.setServerName("localhost");
        if (parts.length > 1) {
            request.setQueryString(parts[1]);
            for (String pair : parts[1].split("&")) {
                String[] kv = pair.split("=", 2);
                request.addParameter(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
            }
        }
        for (int i = 0; i + 1 < params.length; i += 2) {
            request.addParameter(params[i], params[i + 1]);
        }
        if ("POST".equals(method)) {
            request.setContentType("application/x-www-form-urlencoded");
        }
        ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        if (user != null) {
            request.setCookies(new Cookie(RestServer.SESSION_COOKIE, host.getRestServer().login(user.getUsername())));
            request.setSession(sessions.computeIfAbsent(user.getUsername(), name -> new MockHttpSession()));
        }
        return request;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** Serves the path below /plugins/servlet with the servlet module whose url-pattern matches it. */
    private void servlet(String path, MockHttpServletRequest request, MockHttpServletResponse response) throws Exception {
        for (Module module : modules(host, "servlet")) {
            for (Element pattern : HostPlugin.children(module.element, "url-pattern")) {
                String text = pattern.getTextContent().trim();
                String prefix = text.endsWith("/*") ? text.substring(0, text.length() - 2) : text;
                if (path.equals(prefix) || text.endsWith("/*") && path.startsWith(prefix + "/")) {
                    request.setServletPath(SERVLETS + prefix);
                    request.setPathInfo(path.length() > prefix.length() ? path.substring(prefix.length()) : null);
                    HttpServlet servlet = servlets.computeIfAbsent(module.element, e -> init(module));
                    module.run(() -> {
                        servlet.service(request, response);
                        return null;
                    });
                    return;
                }
            }
        }
        response.sendError(404, "No servlet at " + path);
    }

    /** The servlet of the module, made with injection and given its config. */
    private static HttpServlet init(Module module) {
        try {
            return module.run(() -> {
                HttpServlet servlet = (HttpServlet) module.plugin.getModuleDescriptor(module.element.getAttribute("key")).getModule();
                MockServletConfig config = new MockServletConfig(new MockServletContext(), module.element.getAttribute("key"));
                for (Element param : HostPlugin.children(module.element, "init-param")) {
                    config.addInitParameter(HostPlugin.children(param, "param-name").get(0).getTextContent().trim(),
                            HostPlugin.children(param, "param-value").get(0).getTextContent().trim());
                }
                servlet.init(config);
                return servlet;
            });
        } catch (Exception e) {
            throw new IllegalStateException("Servlet " + module.element.getAttribute("key") + " failed to start", e);
        }
    }

    /** Whether the web item of the plug-in is shown to the logged-in user: all its conditions hold. */
    public boolean isShown(String pluginKey, String itemKey) throws Exception {
        HostPlugin plugin = host.getLoadedPlugin(pluginKey);
        Module item = new Module(plugin, ((HostPlugin.Module) plugin.getModuleDescriptor(itemKey)).getElement());
        // Only direct condition children are read, so a nested conditions group, which the plug-in
        // framework evaluates as AND or OR, is ignored here.
        for (Element element : HostPlugin.children(item.element, "condition")) {
            Map<String, String> params = new HashMap<>();
            for (Element param : HostPlugin.children(element, "param")) {
                params.put(param.getAttribute("name"), param.getAttribute("value"));
            }
            boolean shown = item.run(() -> {
                AbstractWebCondition condition = (AbstractWebCondition) plugin.create(plugin.getClassLoader().loadClass(element.getAttribute("class")));
                condition.init(params);
                Map<String, Object> context = new HashMap<>();
                context.put("helper", new JiraHelper() { });
                return condition.shouldDisplay(context);
            });
            if (shown == "true".equals(element.getAttribute("invert"))) {
                return false;
            }
        }
        return true;
    }

    /** A module element of a plug-in. */
    static final class Module {
        final HostPlugin plugin;
        final Element element;

        Module(HostPlugin plugin, Element element) {
            this.plugin = plugin;
            this.element = element;
        }

        /** Runs with the plug-in's class loader as the thread's context class loader. */
        <T> T run(java.util.concurrent.Callable<T> action) throws Exception {
            return plugin.call(action);
        }

        Class<?> load(String name) throws ClassNotFoundException {
            return plugin.getClassLoader().loadClass(name);
        }
    }

    /** The modules of one kind in the enabled plug-ins. */
    static List<Module> modules(Host host, String tag) {
        List<Module> list = new ArrayList<>();
        for (HostPlugin plugin : host.getLoadedPlugins()) {
            if (plugin.isEnabled()) {
                for (Element element : HostPlugin.children(plugin.getDescriptor(), tag)) {
                    list.add(new Module(plugin, element));
                }
            }
        }
        return list;
    }

    /** The module of that key in the enabled plug-ins. */
    static Module module(Host host, String key) {
        for (HostPlugin plugin : host.getLoadedPlugins()) {
            if (plugin.isEnabled() && plugin.getModuleDescriptor(key) != null) {
                return new Module(plugin, ((HostPlugin.Module) plugin.getModuleDescriptor(key)).getElement());
            }
        }
        throw new IllegalArgumentException("No module " + key);
    }
}
