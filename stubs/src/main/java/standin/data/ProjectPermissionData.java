// Stand-in for the host (not the real API): a project permission of the data file.
package standin.data;

import com.atlassian.jira.permission.ProjectPermission;

public class ProjectPermissionData implements ProjectPermission {

    public String key;
    /** PROJECTS, ISSUES, VOTERS_AND_WATCHERS, COMMENTS, ATTACHMENTS, TIME_TRACKING or OTHER. */
    public String category;
    public String name;
    public String description;

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getCategory() {
        return category;
    }

    @Override
    public String getNameI18nKey() {
        return "standin.projectpermission." + key + ".name";
    }

    @Override
    public String getDescriptionI18nKey() {
        return "standin.projectpermission." + key + ".description";
    }
}
