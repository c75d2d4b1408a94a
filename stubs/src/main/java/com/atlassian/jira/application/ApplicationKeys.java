// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.application;

import com.atlassian.application.api.ApplicationKey;

public class ApplicationKeys {

    public static final ApplicationKey CORE = new ApplicationKey("jira-core");
    public static final ApplicationKey SOFTWARE = new ApplicationKey("jira-software");
    public static final ApplicationKey SERVICE_DESK = new ApplicationKey("jira-servicedesk");
}
