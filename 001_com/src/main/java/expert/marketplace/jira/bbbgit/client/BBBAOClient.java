/*
 * Looks up another Jira plug-in by key, takes the object behind its repository DAO module
 * descriptor, and calls that object's methods by name through reflection. Each public call repeats
 * the whole lookup, and nothing is cached between calls.
 */
package expert.marketplace.jira.bbbgit.client;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;

import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.List;

/**
 * BBB Git plug-in helper class to access repositories. The repository DAO is taken from the plug-in's
 * module descriptor and its methods are invoked using reflection.
 *
 */
public class BBBAOClient {

    public final static String PLUGIN_KEY = "com.xiplink.jira.git.jira_git_plugin";

    private static Plugin getPlugin() throws Exception {
        final Plugin plugin = ComponentAccessor.getPluginAccessor().getPlugin(PLUGIN_KEY);

        if (plugin == null) {
            throw new Exception ("Big Brass Band's Git integration for Jira plug-in not found.");
        }

        return plugin;
    }

    private static Object getBBBRepositoriesAPI() throws Exception {
        final Plugin plugin = getPlugin();

        // A plug-in that exists but lacks this module is caught here and turned into an exception,
        // rather than failing on getModule below.
        final ModuleDescriptor<?> module = plugin.getModuleDescriptor("gitRepositoryDao");
        if (module == null) {
            throw new Exception ("BBB Git's module not found.");
        }

        return module.getModule();
    }

    @SuppressWarnings("unchecked")
    public static List<Object> getRepositories() throws Exception {
        final Object bbbAPI = getBBBRepositoriesAPI();

        // getMethod finds only public methods, so getAll must be public on the runtime class. The
        // unchecked cast assumes the result is a List.
        final Method getRepositories = bbbAPI.getClass().getMethod("getAll");

        return (List<Object>)getRepositories.invoke(bbbAPI);
    }

    public static Object getRepositoryById(final int id) throws SQLException {
        Object bbbAPI;
        try {
            bbbAPI = getBBBRepositoriesAPI();
        } catch (Exception e) {
            // Any lookup failure, including a missing plug-in or module, is reported as
            // SQLException, which carries only the original message.
            throw new SQLException (e.getMessage());
        }

        final Method getRepository;
        try {
            // The lookup uses primitive int, so the target method must take int rather than
            // Integer. The id is autoboxed for invoke.
            getRepository = bbbAPI.getClass().getMethod("getById", int.class);
            return getRepository.invoke(bbbAPI, id);
        } catch (Exception e) {
            throw new SQLException (e.getMessage());
        }
    }
}
