// Stand-in for the host (not the real API): hands out the scheme manager of each scheme type.
package standin.data;

import com.atlassian.jira.scheme.SchemeManager;
import com.atlassian.jira.scheme.SchemeManagerFactory;

import java.util.LinkedHashMap;
import java.util.Map;

public class SchemeManagerFactoryImpl implements SchemeManagerFactory {

    public static final String PERMISSION_SCHEME = "PermissionScheme";
    public static final String NOTIFICATION_SCHEME = "NotificationScheme";
    public static final String ISSUE_SECURITY_SCHEME = "IssueSecurityScheme";
    public static final String WORKFLOW_SCHEME = "WorkflowScheme";

    private final Map<String, SchemeManagerImpl> managers = new LinkedHashMap<>();

    public SchemeManagerFactoryImpl(Data data) {
        for (String type : new String[]{PERMISSION_SCHEME, NOTIFICATION_SCHEME, ISSUE_SECURITY_SCHEME, WORKFLOW_SCHEME}) {
            managers.put(type, new SchemeManagerImpl(data, type));
        }
    }

    @Override
    public SchemeManager getSchemeManager(String type) {
        return manager(type);
    }

    public SchemeManagerImpl manager(String type) {
        SchemeManagerImpl manager = managers.get(type);
        if (manager == null) {
            throw new IllegalArgumentException("No scheme manager for type " + type);
        }
        return manager;
    }
}
