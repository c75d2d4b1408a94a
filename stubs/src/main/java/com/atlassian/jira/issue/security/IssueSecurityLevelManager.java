// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.issue.security;

import java.util.List;

public interface IssueSecurityLevelManager {

    IssueSecurityLevel getSecurityLevel(Long id);

    List<IssueSecurityLevel> getAllIssueSecurityLevels();
}
