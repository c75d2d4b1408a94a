// Stand-in for the host (not the real API): a global permission and whom the data file grants it to.
package standin.data;

import com.atlassian.jira.permission.GlobalPermissionType;

import java.util.ArrayList;
import java.util.List;

public class GlobalPermissionData implements GlobalPermissionType {

    public String key;
    public String name;
    public String description;
    /** Groups granted the permission. */
    public List<String> groups = new ArrayList<>();
    /** User names granted the permission. */
    public List<String> users = new ArrayList<>();

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getNameI18nKey() {
        return "standin.globalpermission." + key + ".name";
    }

    @Override
    public String getDescriptionI18nKey() {
        return "standin.globalpermission." + key + ".description";
    }
}
