// Stand-in for the host (not the real API): the host's part for webwork1 actions. A request of
// /secure/<alias>[!command].jspa makes the action of that alias with constructor injection, sets
// its String properties from the request parameters, runs do<Command> (or execute without a
// command), then sends the action's redirect or renders the view named by the result with $action
// and $req. An action that requires the admin or sysadmin role is refused to other users.
package standin.web;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.w3c.dom.Element;

import standin.Host;
import standin.HostPlugin;

/**
 * The role check runs before the action class is loaded; an unknown alias gives 404 and a result
 * with no view of that name gives 500. Only public setters taking one String receive parameters,
 * each given the parameter's first value, and an exception thrown by the action method is rethrown
 * unwrapped.
 */
final class Actions {

    private Actions() {
    }

    static void serve(Host host, String name, MockHttpServletRequest request, MockHttpServletResponse response) throws Exception {
        String alias = name.contains("!") ? name.substring(0, name.indexOf('!')) : name;
        String command = name.contains("!") ? name.substring(name.indexOf('!') + 1) : null;
        for (Web.Module webwork : Web.modules(host, "webwork1")) {
            for (Element actions : HostPlugin.children(webwork.element, "actions")) {
                for (Element action : HostPlugin.children(actions, "action")) {
                    if (action.getAttribute("alias").equals(alias)) {
                        if (!allowed(action.getAttribute("roles-required"))) {
                            response.sendError(403, "You do not have the permissions for " + alias);
                            return;
                        }
                        webwork.run(() -> {
                            run(webwork, action, command, request, response);
                            return null;
                        });
                        return;
                    }
                }
            }
        }
        response.sendError(404, "No action " + alias);
    }

    private static boolean allowed(String role) {
        GlobalPermissionKey key = "admin".equals(role) ? GlobalPermissionKey.ADMINISTER
                : "sysadmin".equals(role) ? GlobalPermissionKey.SYSTEM_ADMIN : null;
        return key == null || ComponentAccessor.getGlobalPermissionManager().hasPermission(key,
                ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser());
    }

    private static void run(Web.Module webwork, Element element, String command, MockHttpServletRequest request,
            MockHttpServletResponse response) throws Exception {
        Class<?> type = webwork.load(element.getAttribute("name"));
        JiraWebActionSupport action = (JiraWebActionSupport) webwork.plugin.create(type);
        for (String param : request.getParameterMap().keySet()) {
            try {
                type.getMethod("set" + capital(param), String.class).invoke(action, request.getParameter(param));
            } catch (NoSuchMethodException e) {
                // a parameter the action has no property for
            }
        }
        String result;
        try {
            Method method = type.getMethod(command == null ? "execute" : "do" + capital(command));
            result = (String) method.invoke(action);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
        if (action.getRedirectUrl() != null && "none".equals(result)) {
            response.sendRedirect(action.getRedirectUrl());
            return;
        }
        for (Element view : HostPlugin.children(element, "view")) {
            if (view.getAttribute("name").equals(result)) {
                Map<String, Object> context = new HashMap<>();
                context.put("action", action);
                context.put("req", request);
                response.setContentType("text/html;charset=UTF-8");
                ComponentAccessor.getComponent(TemplateRenderer.class).render(view.getTextContent().trim(), context, response.getWriter());
                return;
            }
        }
        response.sendError(500, "No view " + result + " for " + element.getAttribute("alias"));
    }

    private static String capital(String s) {
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
