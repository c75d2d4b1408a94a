// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.greenhopper.model;

public interface Epic {

    Long getId();

    String getKey();

    String getName();

    String getSummary();

    boolean isDone();
}
