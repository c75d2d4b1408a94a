// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.greenhopper.service.sprint;

import org.joda.time.DateTime;

public interface Sprint {

    Long getId();

    Long getRapidViewId();

    String getName();

    Long getSequence();

    Enum<?> getState();

    boolean isActive();

    boolean isFuture();

    boolean isClosed();

    DateTime getStartDate();

    DateTime getEndDate();

    DateTime getCompleteDate();
}
