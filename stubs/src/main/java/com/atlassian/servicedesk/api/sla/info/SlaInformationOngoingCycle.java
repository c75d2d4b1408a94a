// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.servicedesk.api.sla.info;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;

public interface SlaInformationOngoingCycle {

    boolean getBreached();

    Optional<Instant> getBreachTime();

    Duration getElapsedTime();

    Duration getGoalDuration();

    Duration getRemainingTime();

    Instant getStartTime();

    boolean getPaused();

    boolean getWithinCalendarHours();
}
