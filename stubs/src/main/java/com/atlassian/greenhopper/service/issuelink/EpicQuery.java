// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.greenhopper.service.issuelink;

public class EpicQuery {

    private EpicQuery() {
    }

    /** The empty query: no restriction. */
    public static EpicQuery noQuery() {
        return new EpicQuery();
    }
}
