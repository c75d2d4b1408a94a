// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.greenhopper.service.sprint;

public class SprintQuery {

    private SprintQuery() {
    }

    /** The empty query: no restriction. */
    public static SprintQuery noQuery() {
        return new SprintQuery();
    }
}
