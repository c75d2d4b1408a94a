// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.servicedesk.api.sla.info;

import java.util.List;
import java.util.Optional;

public interface SlaInformation {

    /** The time metric's id; called by reflection. */
    int getId();

    List<SlaInformationCompletedCycle> getCompletedCycles();

    Optional<SlaInformationOngoingCycle> getOngoingCycle();
}
