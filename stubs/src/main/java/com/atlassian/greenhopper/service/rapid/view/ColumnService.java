// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.greenhopper.service.rapid.view;

import com.atlassian.greenhopper.model.rapid.Column;
import com.atlassian.greenhopper.model.rapid.ColumnProgress;
import com.atlassian.greenhopper.model.rapid.RapidView;
import com.atlassian.jira.issue.status.Status;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ColumnService {

    List<Column> getVisibleColumns(RapidView rapidView);

    List<Column> getValidColumns(RapidView rapidView);

    Map<Column, Integer> getColumnPositions(RapidView rapidView);

    Map<Status, Column> getColumnsByStatus(RapidView rapidView);

    ColumnProgressMap getProgressStatuses(RapidView rapidView);

    interface ColumnProgressMap {

        Map<ColumnProgress, Set<Status>> getProgressToStatuses();
    }
}
