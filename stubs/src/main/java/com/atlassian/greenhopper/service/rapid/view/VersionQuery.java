// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.greenhopper.service.rapid.view;

public class VersionQuery {

    private VersionQuery() {
    }

    /** The empty query: no restriction. */
    public static VersionQuery noQuery() {
        return new VersionQuery();
    }
}
