// Stand-in for the host (not the real API): registers the small replacements of the outside apps
// (Subversion, git and test management) with the host; an app is installed when the data file has its data.
package standin.apps;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginInformation;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.Host;
import standin.issues.IssueData;

public final class OutsideApps {

    private static final Pattern ISSUE_KEY = Pattern.compile("\\b[A-Z][A-Z0-9_]*-\\d+\\b");

    private OutsideApps() {
    }

    public static void register(Host host) {
        SvnApp.register(host);
        GitApp.register(host);
        ZephyrApp.register(host);
    }

    /** An outside app as the host's plug-in accessor hands it out: its key, version and modules by key. */
    static final class App implements Plugin {
        private final String key;
        private final String version;
        private final Map<String, Object> modules;

        App(String key, String version, Map<String, Object> modules) {
            this.key = key;
            this.version = version;
            this.modules = modules;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public ModuleDescriptor<?> getModuleDescriptor(String moduleKey) {
            Object module = modules.get(moduleKey);
            return module == null ? null : () -> module;
        }

        @Override
        public PluginInformation getPluginInformation() {
            return () -> version;
        }
    }

    /** A time of the data file (yyyy-MM-ddTHH:mm:ss or yyyy-MM-dd HH:mm:ss) in the host's time zone. */
    static LocalDateTime time(String text) {
        return LocalDateTime.parse(text.replace(' ', 'T'));
    }

    static long millis(String text) {
        return time(text).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** The issue keys a commit message names, in order of mention. */
    static List<String> issueKeys(String message) {
        List<String> keys = new ArrayList<>();
        Matcher m = ISSUE_KEY.matcher(message == null ? "" : message);
        while (m.find()) {
            if (!keys.contains(m.group())) {
                keys.add(m.group());
            }
        }
        return keys;
    }

    /** The issue of the host's data with the key, or null. */
    static IssueData issue(Host host, String key) {
        for (IssueData issue : host.getData().issues) {
            if (issue.key.equals(key)) {
                return issue;
            }
        }
        return null;
    }
}
