// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.issue.search;

public class SearchException extends Exception {

    public SearchException(String message) {
        super(message);
    }
}
