// Stand-in for the host (not the real API): the host's part for jql-function modules. A function
// call name(arg, ...) in a JQL query goes to the module whose <fname> is that name; the host asks
// it to validate the call and for the values the clause matches, as the logged-in user.
package standin.web;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;

import java.util.List;

import standin.Host;
import standin.HostPlugin;

public final class JqlFunctions {

    private JqlFunctions() {
    }

    public static MessageSet validate(Host host, String name, String... args) throws Exception {
        Web.Module module = module(host, name);
        ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        return module.run(() -> function(module).validate(user, operand(args), new TerminalClause() { }));
    }

    public static List<QueryLiteral> values(Host host, String name, String... args) throws Exception {
        Web.Module module = module(host, name);
        ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        return module.run(() -> function(module).getValues(() -> user, operand(args), new TerminalClause() { }));
    }

    private static FunctionOperand operand(String... args) {
        List<String> list = List.of(args);
        return () -> list;
    }

    private static AbstractJqlFunction function(Web.Module module) {
        return (AbstractJqlFunction) module.plugin.getModuleDescriptor(module.element.getAttribute("key")).getModule();
    }

    private static Web.Module module(Host host, String name) {
        for (Web.Module module : Web.modules(host, "jql-function")) {
            for (org.w3c.dom.Element fname : HostPlugin.children(module.element, "fname")) {
                if (fname.getTextContent().trim().equalsIgnoreCase(name)) {
                    return module;
                }
            }
        }
        throw new IllegalArgumentException("No JQL function " + name);
    }
}
