// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.web.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.ExecutingHttpRequest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import javax.servlet.http.HttpServletRequest;

public class JiraWebActionSupport {

    private final List<String> errorMessages = new ArrayList<>();
    private String redirectUrl;

    public String doDefault() throws Exception {
        return "input";
    }

    /** What the host runs for an action called without a command: validation, then doExecute. */
    public String execute() throws Exception {
        doValidation();
        return errorMessages.isEmpty() ? doExecute() : "error";
    }

    protected String doExecute() throws Exception {
        return "success";
    }

    protected void doValidation() {
    }

    public ApplicationUser getLoggedInUser() {
        return ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
    }

    public HttpServletRequest getHttpRequest() {
        return ExecutingHttpRequest.get();
    }

    public boolean hasPermission(int permissionsId) {
        GlobalPermissionKey key = permissionsId == 0
                ? GlobalPermissionKey.ADMINISTER
                : GlobalPermissionKey.of(String.valueOf(permissionsId));
        return ComponentAccessor.getGlobalPermissionManager().hasPermission(key, getLoggedInUser());
    }

    public void addErrorMessage(String message) {
        errorMessages.add(message);
    }

    public Collection<String> getErrorMessages() {
        return errorMessages;
    }

    /**
     * Unlike Jira, this stub sends no HTTP redirect: it only stores the URL, which getRedirectUrl
     * then returns.
     */
    public String getRedirect(String url) {
        redirectUrl = url;
        return "none";
    }

    /**
     * Jira treats inline-dialog requests specially here; this stub does nothing more than
     * getRedirect.
     */
    public String returnComplete(String url) {
        return getRedirect(url);
    }

    public String returnCompleteWithInlineRedirect(String url) {
        return getRedirect(url);
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }
}
