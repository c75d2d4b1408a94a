// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.issue.link;

public interface IssueLinkType {

    Long getId();

    String getName();

    String getInward();

    String getOutward();
}
