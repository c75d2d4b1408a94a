// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.component;

import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.issue.vote.VoteManager;
import com.atlassian.jira.issue.watchers.WatcherManager;
import com.atlassian.jira.issue.worklog.WorklogManager;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.plugin.ComponentClassManager;
import com.atlassian.jira.project.ProjectFactory;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.PluginAccessor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ComponentAccessor {

    private static final Map<Class<?>, Object> COMPONENTS = new ConcurrentHashMap<>();

    /**
     * Jira itself fills its components from the host's container and has no register method; in
     * this stub a caller puts each one in the map, and passing a null component removes that
     * type's entry.
     */
    public static <T> void register(Class<T> type, T component) {
        if (component == null) {
            COMPONENTS.remove(type);
        } else {
            COMPONENTS.put(type, component);
        }
    }

    public static <T> T getComponent(Class<T> type) {
        if (type == null) {
            return null;
        }
        return type.cast(COMPONENTS.get(type));
    }

    /**
     * Jira looks this type up among services that plug-ins publish through OSGi, while this stub
     * first runs checkWired on the type's name and then reads the same map as getComponent, so a
     * null type gives null.
     */
    public static <T> T getOSGiComponentInstanceOfType(Class<T> type) {
        if (type != null) {
            checkWired(type.getName());
        }
        return getComponent(type);
    }

    // Stand-in: the API packages of the host's apps, by the plug-in key of the app that brings them.
    private static final Map<String, String> APP_PACKAGES = new ConcurrentHashMap<>();

    /** Stand-in: types under the package come with the host's app of this plug-in key. */
    public static void registerAppPackage(String packageName, String pluginKey) {
        // The added dot makes matches stop at a package boundary: after registering a.b, the class
        // a.b.C matches but a.bc.D does not.
        APP_PACKAGES.put(packageName + ".", pluginKey);
    }

    /** Stand-in: fails as a plug-in's class loading fails for a type of an app that the host has not installed. */
    public static void checkWired(String className) {
        for (Map.Entry<String, String> app : APP_PACKAGES.entrySet()) {
            // Once packages are registered but no PluginAccessor is, any class under them throws,
            // because the app check then fails for each entry.
            if (className.startsWith(app.getKey()) && (getPluginAccessor() == null || getPluginAccessor().getPlugin(app.getValue()) == null)) {
                throw new NoClassDefFoundError(className.replace('.', '/'));
            }
        }
    }

    public static ApplicationProperties getApplicationProperties() {
        return getComponent(ApplicationProperties.class);
    }

    public static AttachmentManager getAttachmentManager() {
        return getComponent(AttachmentManager.class);
    }

    public static AvatarService getAvatarService() {
        return getComponent(AvatarService.class);
    }

    public static ChangeHistoryManager getChangeHistoryManager() {
        return getComponent(ChangeHistoryManager.class);
    }

    public static CommentManager getCommentManager() {
        return getComponent(CommentManager.class);
    }

    public static ComponentClassManager getComponentClassManager() {
        return getComponent(ComponentClassManager.class);
    }

    public static ConstantsManager getConstantsManager() {
        return getComponent(ConstantsManager.class);
    }

    public static CustomFieldManager getCustomFieldManager() {
        return getComponent(CustomFieldManager.class);
    }

    public static FieldManager getFieldManager() {
        return getComponent(FieldManager.class);
    }

    public static GlobalPermissionManager getGlobalPermissionManager() {
        return getComponent(GlobalPermissionManager.class);
    }

    public static GroupManager getGroupManager() {
        return getComponent(GroupManager.class);
    }

    public static IssueFactory getIssueFactory() {
        return getComponent(IssueFactory.class);
    }

    public static IssueLinkManager getIssueLinkManager() {
        return getComponent(IssueLinkManager.class);
    }

    public static IssueManager getIssueManager() {
        return getComponent(IssueManager.class);
    }

    public static IssueSecurityLevelManager getIssueSecurityLevelManager() {
        return getComponent(IssueSecurityLevelManager.class);
    }

    public static IssueService getIssueService() {
        return getComponent(IssueService.class);
    }

    public static IssueTypeSchemeManager getIssueTypeSchemeManager() {
        return getComponent(IssueTypeSchemeManager.class);
    }

    public static JiraAuthenticationContext getJiraAuthenticationContext() {
        return getComponent(JiraAuthenticationContext.class);
    }

    public static OfBizDelegator getOfBizDelegator() {
        return getComponent(OfBizDelegator.class);
    }

    public static OptionsManager getOptionsManager() {
        return getComponent(OptionsManager.class);
    }

    public static PermissionManager getPermissionManager() {
        return getComponent(PermissionManager.class);
    }

    public static PluginAccessor getPluginAccessor() {
        return getComponent(PluginAccessor.class);
    }

    public static ProjectComponentManager getProjectComponentManager() {
        return getComponent(ProjectComponentManager.class);
    }

    public static ProjectFactory getProjectFactory() {
        return getComponent(ProjectFactory.class);
    }

    public static ProjectManager getProjectManager() {
        return getComponent(ProjectManager.class);
    }

    public static UserManager getUserManager() {
        return getComponent(UserManager.class);
    }

    public static UserPropertyManager getUserPropertyManager() {
        return getComponent(UserPropertyManager.class);
    }

    public static VersionManager getVersionManager() {
        return getComponent(VersionManager.class);
    }

    public static VoteManager getVoteManager() {
        return getComponent(VoteManager.class);
    }

    public static WatcherManager getWatcherManager() {
        return getComponent(WatcherManager.class);
    }

    public static WorklogManager getWorklogManager() {
        return getComponent(WorklogManager.class);
    }
}
