// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.servicedesk.api.util.paging;

import java.util.List;

public interface PagedResponse<T> {

    List<T> getResults();

    boolean hasNextPage();
}
