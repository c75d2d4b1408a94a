// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.servicedesk.api.sla.info;

import java.time.Duration;
import java.time.Instant;

public interface SlaInformationCompletedCycle {

    boolean getBreached();

    Duration getElapsedTime();

    Duration getGoalDuration();

    Duration getRemainingTime();

    Instant getStartTime();

    Instant getStopTime();
}
