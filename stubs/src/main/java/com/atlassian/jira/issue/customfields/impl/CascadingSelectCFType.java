// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.issue.customfields.impl;

public interface CascadingSelectCFType {

    /** Key of the parent option in a cascading select value map (the child option is under "1"). */
    String PARENT_KEY = null;
}
