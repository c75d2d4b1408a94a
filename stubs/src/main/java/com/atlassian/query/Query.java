// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.query;

public interface Query {
    String getQueryString();
}
